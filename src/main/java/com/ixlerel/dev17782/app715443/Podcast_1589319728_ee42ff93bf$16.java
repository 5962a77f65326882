package com.ixlerel.dev17782.app715443;

final class Podcast_1589319728_ee42ff93bf$16 implements  AudioTaskCallback<TrackInfo> {

    Podcast_1589319728_ee42ff93bf$16(Podcast_1589319728_ee42ff93bf podcast_1589319728_ee42ff93bf, AudioItem audioitem) {
        this$0 = podcast_1589319728_ee42ff93bf;
        item = audioitem;
    }

    /**
     * Dialog 3 is removed and the track info fields are filled before dialog 2 is shown. This path
     * applies when a lookup result arrives.
     */
    @Override
    public final void onTaskComplete(TrackInfo trackinforesult) {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = item.title;
        if (trackinforesult != null) {
            this$0.trackInfoArtist = trackinforesult.artist;
            this$0.trackInfoAlbum = trackinforesult.album;
            this$0.trackInfoYear = trackinforesult.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfo();
        this$0.showDialog(2);
    }

    final Podcast_1589319728_ee42ff93bf this$0;
    final AudioItem item;
}
