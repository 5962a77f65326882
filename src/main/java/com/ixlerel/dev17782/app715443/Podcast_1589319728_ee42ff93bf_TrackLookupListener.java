/*
 * Connects RemoteDownloadTask's lookup callback to one Podcast_1589319728_ee42ff93bf activity. A
 * result goes to showTrackInfo together with the AudioItem, and a failure may leave its page in
 * lastBadHtml.
 */
package com.ixlerel.dev17782.app715443;

/**
 * Track lookup callback for item. On success, item and the result are passed on to the outer
 * class.
 */
final class Podcast_1589319728_ee42ff93bf_TrackLookupListener implements RemoteDownloadTask.TrackLookupCallback {

    Podcast_1589319728_ee42ff93bf_TrackLookupListener(Podcast_1589319728_ee42ff93bf activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackFound(TrackInfo trackInfo) {
        outer.showTrackInfo(item, trackInfo);
    }

    /**
     * -1 and -3 are RemoteDownloadTask's codes that come with a page. For -2 the html is null, and
     * lastBadHtml keeps its previous value.
     */
    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml. Other codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = html;
        }
    }

    final Podcast_1589319728_ee42ff93bf outer;
    final AudioItem item;
}
