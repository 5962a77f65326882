/*
 * Read-only view of the episode cache by key, with a listener type for status changes.
 */
package com.ixlerel.dev17782.app715443;

/**
 * Read access to the episode cache, as the list adapters get it.
 */
public interface CacheSnapshot {

    int getProgress(String key);

    CacheItem.Status getStatus(String key);

    /**
     * Receives the key and its new status when a cache entry changes state.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
