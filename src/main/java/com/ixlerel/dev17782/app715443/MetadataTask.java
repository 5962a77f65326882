/*
 * Shares the callback routing and tag reading of the track-info tasks: a subclass's doInBackground
 * fills a TrackInfo, usually through readTags, and onPostExecute sends it to the callback as
 * success or error.
 */
package com.ixlerel.dev17782.app715443;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Common type of the track-info tasks: each looks up a {@link TrackInfo} in the background and
 * hands it to its callback on the main thread. doInBackground returns null on failure, which the
 * callback gets as onShowErrorDialog. A cancelled task calls back nothing.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, TrackInfo> {
    final AudioTaskCallback<TrackInfo> callback;

    MetadataTask(AudioTaskCallback<TrackInfo> callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        if (callback == null) {
            return;
        }
        if (result != null) {
            callback.onTaskComplete(result);
        } else {
            callback.onShowErrorDialog(R.string.unable_to_get_track_info);
        }
    }

    /**
     * Title, artist, album and year of the retriever's data source. A source without any of them
     * gives {@link TrackInfo#empty()}.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.songTitle = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // tag turns missing values into empty strings, so the joined length is 0 only when all
        // four are empty; a source with only a year of "1999" keeps its own TrackInfo.
        if ((info.songTitle + info.artist + info.album + info.year).length() == 0) {
            return TrackInfo.empty();
        }
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Trimming means a tag of only spaces counts as missing.
        return value != null ? value.trim() : "";
    }
}
