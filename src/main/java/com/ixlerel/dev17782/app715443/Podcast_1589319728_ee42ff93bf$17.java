package com.ixlerel.dev17782.app715443;

final class Podcast_1589319728_ee42ff93bf$17 implements  Runnable {

    Podcast_1589319728_ee42ff93bf$17(Podcast_1589319728_ee42ff93bf podcast_1589319728_ee42ff93bf, AudioItem audioitem) {
        this$0 = podcast_1589319728_ee42ff93bf;
        item = audioitem;
    }

    /**
     * Shows the track info dialog without a lookup result. Only the title and description come
     * from item, and every other field is cleared to an empty string.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.prepareTrackInfo();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Podcast_1589319728_ee42ff93bf this$0;
    final AudioItem item;
}
