/*
 * Reads the tags of one remote audio file in the background by pointing a MediaMetadataRetriever
 * at its URL; MetadataTask turns the result into a callback.
 */
package com.ixlerel.dev17782.app715443;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file (not a live stream) given by its URL.
 */
public class HttpMetadataTask extends MetadataTask<String> {

    public HttpMetadataTask(AudioTaskCallback<TrackInfo> callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure, including an empty parameter array, gives null, which
            // MetadataTask reports as an error.
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing to release
            }
        }
    }
}
