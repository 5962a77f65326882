/*
 * Records one finished download in the named cache file. It prefers the map still registered under
 * that name, so in-memory changes are kept; otherwise it reads the file with
 * AudioCacheLoader.readFile, or starts an empty map at the service's maximum size when there is no
 * file yet. The record gets the downloaded file's bare name, the cached flag and DOWNLOADED
 * status, and the whole map is then rewritten through AudioCacheSaver.writeFile. The O foreground
 * setup matches AudioCacheSaver's.
 */
package com.ixlerel.dev17782.app715443;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, its file PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the service's current one: in its registered map if there
 * is one, else in the file's records, and writes the file. Then broadcasts SAVED or ERROR with
 * the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildSavingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.ixlerel.dev17782.app715443.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.KEY");
        String path = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.PATH");
        String action = "com.ixlerel.dev17782.app715443.AudioCacheUpdater.broadcast.SAVED";
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.findMap(fileName);
            if (map == null)
                map = file.isFile() ? AudioCacheLoader.readFile(file) : new AudioCacheMap(AudioCacheService.getMaxSize(), null);
            // Only the last path component is stored; getFilePath rebuilds the full path from the
            // cache directory, so ".../Podcasts/000000ff_ep.mp3" is recorded as "000000ff_ep.mp3".
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            // The status is set last, so a listener on a registered map sees the name and cached
            // flag already in place.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.writeFile(file, map);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            action = "com.ixlerel.dev17782.app715443.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so receivers can match the KEY, PATH and
        // autoplay extras they sent.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
