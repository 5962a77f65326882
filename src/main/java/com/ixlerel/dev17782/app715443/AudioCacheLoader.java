/*
 * Handles each load request on the IntentService worker thread, one at a time; the name in
 * FILENAME is resolved in the app's private files directory. The result action starts as LOADED
 * and is replaced on a missing file or a read failure, so exactly one broadcast goes out per
 * request. readFile is shared with AudioCacheUpdater.
 */
package com.ixlerel.dev17782.app715443;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the private app file FILENAME (written by AudioCacheSaver) into a new cache map and
 * registers it under that name (AudioCacheService.registerMap), then broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FILENAME");
        String action = "com.ixlerel.dev17782.app715443.AudioCacheLoader.broadcast.LOADED";
        // A null or empty name counts as a missing file without touching the file system; a
        // directory of that name also counts as missing through isFile().
        File file = fileName != null && fileName.length() > 0 ? getFileStreamPath(fileName) : null;
        if (file == null || !file.isFile()) {
            action = "com.ixlerel.dev17782.app715443.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerMap(fileName, readFile(file));
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                action = "com.ixlerel.dev17782.app715443.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.ixlerel.dev17782.app715443.extra.FILENAME", fileName);
        // MERGE_AND_DELETE is only echoed back (false when absent); the loader itself does nothing
        // with it.
        result.putExtra("com.ixlerel.dev17782.app715443.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.ixlerel.dev17782.app715443.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    static AudioCacheMap readFile(File file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // The capacity is the service's current maximum; readFrom puts records through the
            // bounded map, so a file holding more records than that keeps only the newest, and the
            // dropped downloaded ones have their files deleted as the file is read.
            return AudioCacheMap.readFrom(in, AudioCacheService.getMaxSize());
        } finally {
            in.close();
        }
    }
}
