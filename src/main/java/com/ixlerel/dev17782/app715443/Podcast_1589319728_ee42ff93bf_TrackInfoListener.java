/*
 * An AudioTaskCallback that turns a finished task into dialog 2 on a Podcast_1589319728_ee42ff93bf
 * activity. It writes the item's title and description and the result's artist, album and year
 * into the activity's fields.
 */
package com.ixlerel.dev17782.app715443;

final class Podcast_1589319728_ee42ff93bf_TrackInfoListener implements AudioTaskCallback<TrackInfo> {

    Podcast_1589319728_ee42ff93bf_TrackInfoListener(Podcast_1589319728_ee42ff93bf activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    /**
     * Dialog 3 is removed and the track info fields are filled before dialog 2 is shown. This path
     * applies when a lookup result arrives.
     */
    @Override
    public final void onTaskComplete(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year set to "" and only the
        // item's own text shown.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        // Here prepareTrackInfo runs after the fields are set and pushed to the views.
        // Podcast_1589319728_ee42ff93bf_TrackInfoFallback calls it before setting them.
        outer.prepareTrackInfo();
        outer.showDialog(2);
    }

    final Podcast_1589319728_ee42ff93bf outer;
    final AudioItem item;
}
