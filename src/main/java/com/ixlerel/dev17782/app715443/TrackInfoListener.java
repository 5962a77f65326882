/*
 * Callback run when a TrackInfo task finishes: it dismisses dialog 3, clears the activity's
 * track-info fields, fills the title and description from the AudioItem and artist, album and year
 * from the result, refreshes the views, marks track info as showing, prepares it and opens dialog
 * 2.
 */
package com.ixlerel.dev17782.app715443;

final class TrackInfoListener implements AudioTaskCallback<TrackInfo> {
    final Shoutcastradio_1588376965_93d3e4da99 outer;
    final AudioItem item;

    TrackInfoListener(
            Shoutcastradio_1588376965_93d3e4da99 activity,
            AudioItem audioItem
    ) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTaskComplete(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with blank artist, album and year and only the
        // item's own title and description.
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
        outer.prepareTrackInfo();
        outer.showDialog(2);
    }
}
