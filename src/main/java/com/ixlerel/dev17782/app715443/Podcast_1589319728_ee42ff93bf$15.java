package com.ixlerel.dev17782.app715443;

/**
 * Track lookup callback for item. On success, item and the result are passed on to the outer
 * class.
 */
final class Podcast_1589319728_ee42ff93bf$15 implements  RemoteDownloadTask.TrackLookupCallback {

    Podcast_1589319728_ee42ff93bf$15(Podcast_1589319728_ee42ff93bf podcast_1589319728_ee42ff93bf, AudioItem audioitem) {
        this$0 = podcast_1589319728_ee42ff93bf;
        item = audioitem;
    }

    @Override
    public final void onTrackFound(TrackInfo trackinfo) {
        this$0.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml. Other codes are
        // ignored.
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }

    final Podcast_1589319728_ee42ff93bf this$0;
    final AudioItem item;
}
