/*
 * Runs as an IntentService, so requests are handled one at a time on a single worker thread, in
 * the order they arrive. onHandleIntent reads the item, the playlist folder and the sound type
 * from the intent. It has copy() write the audio to external storage, registers the copied file in
 * the media store and points the chosen default sound at the new entry. The result always goes out
 * as exactly one local broadcast per request, so a listener hears back whether the steps succeeded
 * or failed.
 */
package com.ixlerel.dev17782.app715443;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes an audio item the device's ringtone, notification sound or alarm sound: copies the item (a bundled
 * asset under its playlist folder, a remote file or a file on the device) to the app's folder for that kind
 * of sound on external storage, adds it to the media store and sets it through RingtoneManager. Answers
 * with the local broadcast RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix shared by every extra and action name, so the keys cannot clash with those of other
     * components.
     */
    private static final String P = "com.ixlerel.dev17782.app715443.SetRingtoneService.";
    static final String AUDIO_ITEM = P + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = P + "AUDIO_FOLDER";
    static final String RINGTONE_TYPE = P + "RINGTONE_TYPE";
    static final String RINGTONE_SET = P + "RINGTONE_SET";
    static final String ERROR = P + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // When the intent has no type, the phone ringtone is used.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and changes only after the media store insert returns a uri and the
        // default sound is set, so any earlier exit reports failure.
        String answer = ERROR;
        try {
            File file = copy(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For each of the three known types exactly one flag is true; an unknown type sets
            // none of them.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()),
                    values);
            // insert can return null without throwing; in that case the answer stays ERROR.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                answer = RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            // A null item or any other runtime failure also ends here, so the service never
            // crashes and still sends its broadcast below.
            Log.w("SetRingtoneService", "Cannot set " + item + " as sound type " + type, e);
        }
        Intent broadcast = new Intent(answer);
        // Every category on an intent must appear in the receiver's filter, so listeners have to
        // list CATEGORY_DEFAULT to get this answer.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Copies the item's audio into the app's external folder for the sound type. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Alarm and notification types get their own standard folders; any other type, ringtone
        // included, goes to the ringtones folder.
        String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File dir = getExternalFilesDir(dirName);
        // getExternalFilesDir returns null when external storage is unavailable; both that case
        // and a failed mkdirs become an IOException, so the caller answers ERROR.
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            throw new IOException("no external folder for " + dirName);
        }
        // The file keeps the last path segment of the item's uri, e.g. "songs/bell.mp3" becomes
        // "bell.mp3". A uri with no slash is used whole, and an existing file of that name is
        // overwritten.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        File target = new File(dir, name);
        InputStream in;
        // Assets are opened under the playlist folder when one is given, e.g. folder "tones" and
        // uri "bell.mp3" open "tones/bell.mp3". A null or empty folder opens the uri from the
        // asset root.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else if (item.isRemote()) {
            in = new URL(item.uri).openStream();
        } else {
            in = new FileInputStream(item.uri);
        }
        // The input is opened before this try, so it is closed only once it has been opened. The
        // nested finally blocks close the output first and then the input, even when a read or
        // write throws.
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                // Copies in 8192-byte chunks until read returns -1 at the end of the stream,
                // writing only the n bytes each read filled.
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return target;
    }
}
