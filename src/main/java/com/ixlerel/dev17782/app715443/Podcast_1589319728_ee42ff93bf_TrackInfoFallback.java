/*
 * A Runnable that fills a Podcast_1589319728_ee42ff93bf activity's track info fields from one
 * AudioItem alone and then opens dialog 2.
 */
package com.ixlerel.dev17782.app715443;

final class Podcast_1589319728_ee42ff93bf_TrackInfoFallback implements Runnable {

    Podcast_1589319728_ee42ff93bf_TrackInfoFallback(Podcast_1589319728_ee42ff93bf activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    /**
     * Shows the track info dialog without a lookup result. Only the title and description come
     * from item, and every other field is cleared to an empty string.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackInfo();
        // These fields are set after clearTrackInfo and prepareTrackInfo have run.
        // refreshTrackInfoViews runs only once all six are set.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        // The flag is raised before dialog 2 opens.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Podcast_1589319728_ee42ff93bf outer;
    final AudioItem item;
}
