/*
 * Persists a registered cache map on the IntentService worker thread. From Android O on it enters
 * the foreground in onCreate, before any request is handled, with the notification built by
 * buildSavingNotification, which AudioCacheUpdater reuses under the same id. The result action
 * starts as SAVED and becomes CANCELLED when no map is registered under the name, or ERROR when
 * writing fails; one broadcast goes out per request. writeFile is shared with AudioCacheUpdater.
 */
package com.ixlerel.dev17782.app715443;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.findMap) to that private app
 * file, then broadcasts SAVED, CANCELLED (no such map) or ERROR, with FILENAME. Started as a
 * foreground service, so it shows a quiet notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started services on O and later must enter the foreground soon after starting; doing it
        // in onCreate covers every request this instance then handles.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForeground(R.id.audio_cache_notification, buildSavingNotification(this));
    }

    static android.app.Notification buildSavingNotification(android.content.Context ctx) {
        // setShowWhen(false) leaves the time off the notification.
        return new NotificationCompat.Builder(ctx, "audio_cache")
                .setContentTitle(ctx.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(fileName);
        String action = "com.ixlerel.dev17782.app715443.AudioCacheSaver.broadcast.SAVED";
        if (map == null) {
            action = "com.ixlerel.dev17782.app715443.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                // The same name resolves in the private files directory used by AudioCacheLoader,
                // so the loader finds what is written here.
                writeFile(this.getFileStreamPath(fileName), map);
            } catch (IOException e) {
                e.printStackTrace();
                action = "com.ixlerel.dev17782.app715443.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.ixlerel.dev17782.app715443.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Writes beside the file and renames, so a failed write leaves the old file whole.
     */
    static void writeFile(File file, AudioCacheMap map) throws IOException {
        // The temporary file sits in the same directory, so the rename stays within one file
        // system.
        File temp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            map.writeTo(out);
        } finally {
            // Closing flushes the buffered data before the rename; an exception from writeTo still
            // closes the stream and skips the rename.
            out.close();
        }
        // A failed rename deletes the temporary file and reports an IOException, which becomes
        // ERROR in onHandleIntent.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }
}
