/*
 * Callback for a track lookup: a found result goes to the activity's onTrackInfoLoaded together
 * with the AudioItem, and an error keeps the returned HTML in lastBadHtml only for codes -3 and
 * -1.
 */
package com.ixlerel.dev17782.app715443;

final class TrackLookupListener implements RemoteDownloadTask.TrackLookupCallback {
    final Shoutcastradio_1588376965_93d3e4da99 outer;
    final AudioItem item;

    TrackLookupListener(
            Shoutcastradio_1588376965_93d3e4da99 activity,
            AudioItem audioItem
    ) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackFound(TrackInfo trackMetadata) {
        outer.onTrackInfoLoaded(item, trackMetadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Other error codes leave lastBadHtml unchanged.
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = html;
        }
    }
}
