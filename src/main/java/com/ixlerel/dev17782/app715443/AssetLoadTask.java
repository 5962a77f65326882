/*
 * Runs on MetadataTask's background thread: a MediaMetadataRetriever reads the asset's byte range
 * and readTags turns it into the TrackInfo handed to the callback, or null when the retriever
 * throws.
 */
package com.ixlerel.dev17782.app715443;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file bundled in the app's assets. The descriptor is closed when
 * done.
 */
public class AssetLoadTask extends MetadataTask<AssetFileDescriptor> {

    public AssetLoadTask(AudioTaskCallback<TrackInfo> callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; further arguments are ignored.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit the read to the asset itself, since an AssetFileDescriptor
            // points into the app's package file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever and descriptor are always
            // released; a close failure is only printed and does not change the result.
            try {
                retriever.release();
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
