/*
 * A mutable record of one cached episode. The nested Status enum names both download and playback
 * states and turns them into display strings. A new record starts with an empty file name, status
 * NONE, not downloaded, and progress 0.
 */
package com.ixlerel.dev17782.app715443;

import android.content.Context;

/**
 * One record of the episode cache, keyed by the episode's source URI in an AudioCacheMap: the
 * name of the downloaded file (relative to the cache directory), whether that file is complete,
 * the item's status and its saved playback position in milliseconds.
 */
public class CacheItem {

    /**
     * Download states (QUEUED to DOWNLOADED, CANCELLED, ERROR, READY once on disk or deleted) and
     * the playback states the screens record (PLAYING, STREAMING, PAUSED, STOPPED). The names are
     * sent in broadcasts and stored in the cache file.
     */
    public enum Status {
        /**
         * Code converts between these constant names and text in broadcasts and the cache file, so
         * renaming a constant changes the stored and broadcast values.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED;

        /** The status as the screens show it; "" for NONE. */
        public String getLabel(Context context) {
            // NONE has no case of its own and falls to the default, so it shows as an empty
            // string.
            switch (this) {
                case READY: return context.getString(R.string.status_ready);
                case QUEUED: return context.getString(R.string.status_queued);
                case DOWNLOADING: return context.getString(R.string.status_downloading);
                case DOWNLOADED: return context.getString(R.string.status_downloaded);
                case CANCELLED: return context.getString(R.string.status_cancelled);
                case ERROR: return context.getString(R.string.status_error);
                case PLAYING: return context.getString(R.string.status_playing);
                case STREAMING: return context.getString(R.string.status_streaming);
                case PAUSED: return context.getString(R.string.status_paused);
                case STOPPED: return context.getString(R.string.status_stopped);
                default: return "";
            }
        }
    }

    /**
     * Starts as an empty string rather than null, so a new item has no file name but is never null
     * here.
     */
    public String fileName = "";
    public Status status = Status.NONE;
    /**
     * False until set; it is separate from status, so a DOWNLOADED status and this flag are kept
     * apart.
     */
    public boolean downloaded;
    public int progress;

    /**
     * A fresh item for a key that is not in the cache: no file, status NONE.
     */
    public static CacheItem empty() {
        // Each call returns a new instance, so callers can change the returned item without
        // affecting any other empty item.
        return new CacheItem();
    }
}
