/*
 * Runnable that shows track info built only from the AudioItem: it dismisses dialog 3, resets and
 * prepares the track-info state, takes the title and description from the item, blanks artist,
 * album, year and the shoutcast field, refreshes the views and opens dialog 2.
 */
package com.ixlerel.dev17782.app715443;

final class TrackInfoFallback implements Runnable {
    final Shoutcastradio_1588376965_93d3e4da99 outer;
    final AudioItem item;

    TrackInfoFallback(
            Shoutcastradio_1588376965_93d3e4da99 activity,
            AudioItem audioItem
    ) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackInfo();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        // Set after the views are refreshed and before dialog 2 is shown.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
