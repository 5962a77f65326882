package com.ixlerel.dev17782.app715443;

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
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String fileName = "";
    public Status status = Status.NONE;
    public boolean downloaded;
    public int progress;

    /**
     * A fresh item for a key that is not in the cache: no file, status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
