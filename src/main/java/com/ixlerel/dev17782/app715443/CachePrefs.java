/*
 * Checks whether the external-storage episode cache can be used right now.
 */
package com.ixlerel.dev17782.app715443;

import android.os.Environment;

/**
 * Whether the episode cache can be used now.
 */
public final class CachePrefs {

    private CachePrefs() {
    }

    /**
     * The cache directory is on external storage, so downloads and deletions need it mounted
     * for reading and writing.
     */
    public static boolean isAvailable() {
        // Only the exact MEDIA_MOUNTED state passes; a read-only mount or an unmounted card gives
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
