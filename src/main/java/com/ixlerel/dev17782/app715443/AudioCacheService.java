/*
 * Keeps a map of audio items keyed by source URI, passes downloads, saves and loads of that map to
 * separate worker services, and reports the results as local broadcasts. Work goes out as intents
 * to FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. The results come
 * back through four local-broadcast receivers that are registered in onCreate and removed in
 * onDestroy, and they update the current map, the pending set and the download counter. Named maps
 * live in a static registry shared across instances, and the one named by currentFileName is
 * current. Saves started after downloads and in onDestroy run only when the last load or status
 * change is newer than the last save.
 */
package com.ixlerel.dev17782.app715443;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheSnapshot by passing getProgress and getStatus to the current map, and returns -1
 * or NONE when no map is set.
 */
public class AudioCacheService extends Service implements CacheSnapshot {

    /**
     * Returning true asks the framework to call onRebind, rather than onBind, when clients bind
     * again after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Built lazily by getNotificationBuilder and then reused, so the foreground notification and
     * the progress updates come from the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Only the receivers change it after startForegroundNotification raises it;
     * LocalBroadcastManager delivers to them on the main thread.
     */
    private int downloadCount;

    /**
     * Guards against duplicate loads: startLoader drops a request for the name already stored
     * here, and the loader receiver clears it on a matching result.
     */
    private String loadingFileName;
    /**
     * Guards against duplicate saves the same way; the saver receiver clears it when a matching
     * SAVED, CANCELLED or ERROR arrives.
     */
    private String savingFileName;
    /**
     * needsSave compares these two stamps; the saver receiver sets this one when a save finishes.
     */
    private long lastSaveTime;
    /**
     * Stamped on every status change through cacheListener and on every completed load, so either
     * one marks the map as changed since the last save.
     */
    private long lastLoadTime;

    /**
     * Name of the current map in the static registry; an empty string means no name has been
     * chosen yet, and startSaver ignores it. Downloads carry it so that results can be matched
     * back to this map.
     */
    private String currentFileName = "";
    /**
     * When it is non-empty, each saver result starts a load of this name and then clears it;
     * startLoader also clears it when the same name is loaded directly.
     */
    private String pendingFileName = "";

    /**
     * Created on first use and set back to null when it empties, so null and empty both mean that
     * no download is pending; isPending accepts either.
     */
    private Set<String> pendingDownloads;

    /**
     * Optional extra listener that cacheListener calls after it has sent the STATUS_CHANGE
     * broadcast.
     */
    private CacheSnapshot.StatusListener listener;
    /**
     * Each receiver field is null while it is not registered; onCreate registers only those that
     * are null, and onDestroy unregisters and clears them.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * All broadcasts sent and received here go through this process-local manager, so none of them
     * leave the app.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared by every instance and survives a destroyed service within the same
     * process; keys are cache file names, and registerMap creates it lazily.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Turns deletions reported by a map into a DELETED broadcast, or into an ERROR broadcast whose
     * localized message includes the target path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean success) {
            if (success)
                broadcastDeleted(fromUri, toPath);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Created at construction with the same size that getMaxSize returns; onCreate replaces it
     * only when it is null or the shared EMPTY map.
     */
    private AudioCacheMap audioCache = new AudioCacheMap(1024, deleteListener);

    /**
     * Each status change stamps lastLoadTime, so needsSave turns true; then it broadcasts
     * STATUS_CHANGE and forwards the change to listener.
     */
    private CacheSnapshot.StatusListener cacheListener = new CacheSnapshot.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastLoadTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    /**
     * Same size constant that this class passes to each new AudioCacheMap.
     */
    static int getMaxSize() {
        return 1024;
    }

    /**
     * Takes the text after the last '/', or after the last '\' only when there is no '/'. For
     * example, "a/b/c.mp3" gives "c.mp3", "x\y.ogg" gives "y.ogg", "dir/" gives "" and "song" is
     * returned unchanged. A null path gives "".
     */
    private static String getFileName(String path) {
        if (path == null)
            return "";
        int start = path.lastIndexOf('/');
        if (start < 0)
            start = path.lastIndexOf('\\');
        if (start >= 0) {
            start++;
            return path.substring(start);
        }
        return path;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before the receivers below are registered and before any broadcast helper
        // runs.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        // Runs before any map created or replaced below is used.
        AudioCacheMap.init(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // From Android 8 on, notifications need a channel; the id "audio_cache" must match the one
        // getNotificationBuilder uses. The channel is low-importance, hidden on the lock screen,
        // and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Whether the map was kept or replaced, attaching cacheListener is what makes status
        // changes stamp lastLoadTime and reach broadcasts.
        if (audioCache == null || audioCache == AudioCacheMap.EMPTY)
            audioCache = new AudioCacheMap(1024, deleteListener);
        audioCache.statusListener = cacheListener;

        // REGISTER RECEIVER that handles file download
        if (downloaderReceiver == null) {
            // These five downloader results are handled by FileDownloaderReceiver; any other
            // action does not reach it.
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev17782.app715443.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev17782.app715443.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixlerel.dev17782.app715443.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlerel.dev17782.app715443.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev17782.app715443.FileDownloader.broadcast.ERROR");
            // An intent matches a filter only if the filter lists every category the intent
            // carries, so senders that add DEFAULT still match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev17782.app715443.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev17782.app715443.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev17782.app715443.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in progress, so the first startSaver call is not dropped by
                // the duplicate check.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev17782.app715443.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev17782.app715443.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ixlerel.dev17782.app715443.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev17782.app715443.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Starts with no load in progress, so the first startLoader call is not dropped by
                // the duplicate check.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            // Results of AudioCacheUpdater, which records downloads meant for a cache file other
            // than the current one.
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev17782.app715443.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev17782.app715443.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev17782.app715443.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, @SuppressWarnings("UnusedParameters") int flags, @SuppressWarnings("UnusedParameters") int startId) {
        // Picks the work from the action. START and SET_ITEM do nothing beyond the service being
        // started, and an unmatched action falls through to the return.
        final String action = intent.getAction();
        if (action.equals("com.ixlerel.dev17782.app715443.AudioCache.action.START")) {
            // nothing to do, starting the service is enough
        } else if (action.equals("com.ixlerel.dev17782.app715443.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current name; if both are empty,
            // startSaver ignores the request.
            if ((key == null || key.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                key = currentFileName;
            // requestSave sets ONLY_IF_CHANGED, so a map with no change since its last save is not
            // written.
            if (intent.getBooleanExtra("com.ixlerel.dev17782.app715443.extra.ONLY_IF_CHANGED", false)) {
                if (needsSave())
                    saveFile(key);
            } else {
                saveFile(key);
            }
        } else if (action.equals("com.ixlerel.dev17782.app715443.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                key = currentFileName;
            // Ignored when a load of the same name is already in progress.
            startLoader(key);
        } else if (action.equals("com.ixlerel.dev17782.app715443.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.ixlerel.dev17782.app715443.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev17782.app715443.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev17782.app715443.extra.AUTOPLAY", false);
            // The autoplay PendingIntent is passed on unchanged, so the downloader receiver or the
            // updater receiver can send it later.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev17782.app715443.extra.AUTOPLAY_INTENT");
            startDownload(from, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.ixlerel.dev17782.app715443.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI");
            deleteCache(from);
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated with a null
        // intent.
        return START_NOT_STICKY;
    }

    /**
     * downloadCount is raised for every download that startDownload queues. The
     * receivers lower it on DOWNLOADED, CANCELLED, ERROR and the updater results. It is clamped at
     * 0, and the foreground notification is removed only when it reaches 0.
     */
    private void startForegroundNotification(Notification n) {
        downloadCount++;
        // Every call uses the same notification id, so a second download replaces the notification
        // rather than adding another one.
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * Saves the current map under currentFileName only when needsSave is true; startSaver ignores
     * an empty currentFileName.
     */
    private void saveIfChanged() {
        if (needsSave()) {
            startSaver(currentFileName, audioCache);
        }
    }

    /**
     * Unlike saveIfChanged, this saves even when nothing changed since the last save.
     */
    private void saveFile(String fileKey) {
        startSaver(fileKey, audioCache);
    }

    // SAVE CACHE LIST
    private void startSaver(String key, AudioCacheMap toSave) {
        // A null or empty key does nothing, and so does a key equal to savingFileName, because a
        // save of that name is still running.
        if (key != null && key.length() > 0) {
            if (toSave != null && !key.equals(savingFileName)) {
                Intent i = new Intent(this, AudioCacheSaver.class);
                // Registers the map under the key before the saver starts, so the registry and the
                // file name point to the same map.
                registerMap(key, toSave);
                i.putExtra("com.ixlerel.dev17782.app715443.extra.FILENAME", key);
                savingFileName = key;
                // ContextCompat uses startForegroundService on Android 8 and later and plain
                // startService on earlier versions.
                android.support.v4.content.ContextCompat.startForegroundService(this, i);
            }
        }
    }

    // LOAD CACHE LIST
    final void startLoader(String key) {
        // The result arrives at AudioCacheLoaderReceiver, which clears loadingFileName and adopts
        // the map if the name is still current.
        if (key != null && key.length() > 0 && !key.equals(loadingFileName)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.ixlerel.dev17782.app715443.extra.FILENAME", key);
            loadingFileName = key;
            startService(i);
            // Clears the queued name so that the saver receiver does not start a second load of
            // it.
            if (key.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    // Switch to a registered cache map, or create one and load it
    private void openCache(String fileName, boolean switchAndClear) {
        // Looks the name up in the static registry shared by all instances.
        AudioCacheMap toOpen = findMap(fileName);
        // Unknown name: a new empty map becomes current at once and is registered under the name
        // before the loader starts, so the LOADED result reopens this same map through the
        // registry.
        if (toOpen == null) {
            audioCache = new AudioCacheMap(1024, deleteListener);
            audioCache.statusListener = cacheListener;
            registerMap(fileName, audioCache);
            startLoader(fileName);
        } else {
            // A map taken from the registry may still hold listeners from an earlier instance, so
            // they are replaced with this instance's listeners.
            toOpen.deleteListener = deleteListener;
            toOpen.statusListener = cacheListener;
            // Only with switchAndClear, and only when the target is a different object, are the
            // current map's entries passed to the target's mergeFrom. This carries over entries
            // gathered before any name was set.
            if (switchAndClear && audioCache != null && toOpen != audioCache) {
                toOpen.mergeFrom(audioCache);
            }
            audioCache = toOpen;
        }
        // Set in both branches, so later downloads and saves use the new name.
        currentFileName = fileName;
    }

    public final void switchCache(String fileName) {
        // Same name: nothing happens. Named current map: it is registered and saved, then the
        // target opens without a merge. Unnamed current map: its entries are merged into the
        // target. No current map: the target opens without a merge.
        if (fileName.length() > 0) {
            if (audioCache != null) {
                if (fileName.equals(currentFileName))
                    return;
                if (currentFileName != null && currentFileName.length() > 0) {
                    registerMap(currentFileName, audioCache);
                    startSaver(currentFileName, audioCache);
                } else {
                    openCache(fileName, true);
                    return;
                }
            }
            openCache(fileName, false);
        }
    }

    private boolean needsSave() {
        // Uses a strict comparison, so equal stamps count as saved. Both start at 0, so a new
        // instance needs no save until its first load or status change.
        return (lastLoadTime > lastSaveTime);
    }

    private void addPending(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(key);
    }

    final boolean isPending(String key) {
        // Safe for a null key and for a null set.
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    public final boolean downloadFile(String fromUri, boolean autoplay) {
        // Starts without overwrite and without an autoplay PendingIntent; the return value is the
        // one startDownload gives.
        return startDownload(fromUri, false, autoplay, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id matches the channel created in onCreate. With onlyAlertOnce, the many
            // notify calls made for progress do not alert again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * This returns true when the key is already pending, when an existing file is reported as
     * cached, or when a download was queued. It returns false for an empty URI, a missing map or
     * CachePrefs.isAvailable() being false. The foreground notification is started only for a
     * queued download, since only a download's result lowers downloadCount again.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already queued or downloading returns true at once, without counting another
        // download or changing its status.
        if (isPending(fromUri)) {
            // item is already in the queue
            return true;
        }

        if (audioCache != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, a key marked as cached whose file still exists gets READY and
            // ALREADY_IN_CACHE instead of a new download. If the flag is set but the file is gone,
            // the download goes ahead.
            if (!overwrite && audioCache.isCached(fromUri)) {
                String toPath = audioCache.getFilePath(fromUri);
                if (new File(toPath).exists()) {
                    // already downloaded
                    audioCache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyCached(fromUri, toPath);
                    return true;
                }
            }
            // When CachePrefs.isAvailable() is false, nothing is queued and the method returns
            // false.
            if (CachePrefs.isAvailable()) {
                audioCache.setStatus(fromUri, CacheItem.Status.QUEUED);
                File cacheDir = new File(audioCache.getCacheDirectory());
                // Creates the cache directory if it does not exist, so the downloader can write
                // its target path.
                cacheDir.mkdirs();

                // The generated name is stored before getFilePath is called on the next lines, so
                // TO_PATH reflects it.
                String fileName = audioCache.createFileName(fromUri);
                audioCache.setFileName(fromUri, fileName);
                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI", fromUri);
                i.putExtra("com.ixlerel.dev17782.app715443.extra.TO_PATH", audioCache.getFilePath(fromUri));
                i.putExtra("com.ixlerel.dev17782.app715443.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.ixlerel.dev17782.app715443.extra.AUTOPLAY", autoplay);
                // The downloader sends this name back with its results, and the receiver compares
                // it with currentFileName to decide whether the result is for the current map.
                i.putExtra("com.ixlerel.dev17782.app715443.extra.AUDIO_CACHE_FILENAME", currentFileName);
                i.putExtra("com.ixlerel.dev17782.app715443.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    i.putExtra("com.ixlerel.dev17782.app715443.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader is told not to overwrite; the overwrite argument only decides
                // whether the cached-file check above is skipped.
                i.putExtra("com.ixlerel.dev17782.app715443.extra.OVERWRITE", false);
                // Responses of type text/html are listed as unacceptable for the downloader.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                i.putStringArrayListExtra("com.ixlerel.dev17782.app715443.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                Notification notification = getNotificationBuilder().setContentText("").build();
                // The counter is raised and the foreground notification started before the
                // downloader service is started.
                startForegroundNotification(notification);
                startService(i);
                // Added last, so a repeated call for the same URI returns early at isPending.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    public final void cancelDownload(String fromUri) {
        if (audioCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = audioCache.getStatus(fromUri);
            // Only QUEUED or DOWNLOADING items are cancelled. The downloader reports back with
            // CANCELLED, and that broadcast sets the status and releases the counter.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent i = new Intent("com.ixlerel.dev17782.app715443.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                i.putExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI", fromUri);
                i.putExtra("com.ixlerel.dev17782.app715443.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.ixlerel.dev17782.app715443.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(i);
            }
        }
    }

    public final boolean deleteCache(final String fromUri) {
        // Returns true whenever CachePrefs is available and the key is cached, even if the file is
        // only queued for deletion or the path is empty; otherwise it returns false.
        if (audioCache != null && fromUri != null && fromUri.length() > 0) {
            if (CachePrefs.isAvailable() && audioCache.isCached(fromUri)) {
                final String toPath = audioCache.getFilePath(fromUri);
                if (toPath != null && toPath.length() > 0) {
                    if (new File(toPath).exists()) {
                        // The callback reads the audioCache field when it runs, so it updates
                        // whichever map is current at that moment.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean success) {
                                if (success) {
                                    audioCache.setCached(fromUri, false);
                                    audioCache.setStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, toPath);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                }
                            }
                        });
                        deleteTask.execute(toPath);
                    } else {
                        // The file is already gone, so only the flag and status are reset, and no
                        // DELETED broadcast is sent.
                        audioCache.setCached(fromUri, false);
                        audioCache.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * This and the accessors that follow pass to the current map and return a neutral value when
     * there is none, as after onDestroy sets it to null.
     */
    public final String getCacheDirectory() {
        if (audioCache != null)
            return audioCache.getCacheDirectory();
        return "";
    }

    public final CacheItem getItem(String key) {
        if (audioCache != null)
            return audioCache.getItem(key);
        return CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        if (audioCache != null)
            return audioCache.contains(key);
        return false;
    }

    public final boolean isCached(String key) {
        if (audioCache != null)
            return audioCache.isCached(key);
        return false;
    }

    public final void setItemFlag(String key, boolean isCached) {
        if (audioCache != null)
            audioCache.setCached(key, isCached);
    }

    @Override
    public final int getProgress(String key) {
        if (audioCache != null)
            return audioCache.getProgress(key);
        return -1;
    }

    public final void setProgress(String key, int progress) {
        if (audioCache != null)
            audioCache.setProgress(key, progress);
    }

    @Override
    public final CacheItem.Status getStatus(String key) {
        if (audioCache != null)
            return audioCache.getStatus(key);
        return CacheItem.Status.NONE;
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (audioCache != null)
            audioCache.setStatus(key, status);
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if (audioCache != null)
            audioCache.setProgressAndStatus(key, progress, status);
    }

    public final String getFilePath(String from) {
        if (audioCache != null)
            return audioCache.getFilePath(from);
        return "";
    }

    public final String getTargetPath(String from) {
        if (audioCache != null)
            return audioCache.getTargetPath(from);
        return "";
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so that results arriving late do not reach a map that
        // is about to be set to null.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName here lets the saveIfChanged call below start even if an
            // earlier save of the same name never reported back.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after unregistering, so this save's result is not received by this instance and
        // lastSaveTime is not stamped.
        saveIfChanged();

        // The map stays in the static registry, so its listeners are detached to stop it calling
        // back into this destroyed instance.
        if (audioCache != null) {
            audioCache.statusListener = null;
            audioCache.deleteListener = null;
        }
        audioCache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * current is true only when the broadcast names the cache file that is current now; a null
     * name gives false. For any other file, the current map is changed only if it already holds
     * the key; a download this instance counted is released all the same.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String fileName = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.AUDIO_CACHE_FILENAME");
            boolean current = (fileName != null && fileName.equals(currentFileName));

            if ("com.ixlerel.dev17782.app715443.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Only mark downloading if relevant to current cache
                    if (current || audioCache.contains(key)) {
                        String filePath = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.TO_PATH");
                        audioCache.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // Marking the key pending here lets later results count it for this cache,
                        // even if the current name changes in the meantime.
                        addPending(key);
                        broadcastDownloading(key, filePath);
                    }
                }
            }
            if ("com.ixlerel.dev17782.app715443.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Only mark downloaded if relevant to current cache
                    if (current || audioCache.contains(key)) {
                        String filePath = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.TO_PATH");
                        audioCache.setCached(key, true);
                        audioCache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev17782.app715443.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent is sent only when the original request asked
                        // for autoplay; a cancelled PendingIntent is ignored.
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev17782.app715443.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // the pending intent is no longer valid
                                }
                            }
                        }
                        // Computed before the key is removed from the pending set, because after
                        // the removal isPending would return false.
                        boolean forThisCache = current || isPending(key);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, filePath);
                        // Only downloads for this cache lower the counter. Example: with two
                        // downloads queued the count is 2; the first DOWNLOADED leaves 1, and the
                        // second reaches 0, saves if the map changed and removes the notification.
                        if (forThisCache) {
                            downloadCount--;
                            if (downloadCount <= 0) {
                                downloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Not for the current cache: let the updater record the download
                    if (!current) {
                        String filePath = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.TO_PATH");
                        // The updater is started only when the cache name, key and path are all
                        // non-empty.
                        if ((fileName != null && !fileName.isEmpty())
                            && (key != null && !key.isEmpty())
                            && (filePath != null && !filePath.isEmpty())
                        ) {
                            Intent i = new Intent("com.ixlerel.dev17782.app715443.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every extra of the downloader's result, including autoplay
                            // and its PendingIntent, then sets the three extras the updater reads.
                            if (intent != null)
                                i.putExtras(intent.getExtras());
                            i.putExtra("com.ixlerel.dev17782.app715443.extra.AUDIO_CACHE_FILENAME", fileName);
                            i.putExtra("com.ixlerel.dev17782.app715443.extra.KEY", key);
                            i.putExtra("com.ixlerel.dev17782.app715443.extra.PATH", filePath);
                            // Runs even when the current map handled the key above, whenever the
                            // result names a different cache file.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            } else if ("com.ixlerel.dev17782.app715443.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || audioCache.contains(key)) {
                        // A missing extra gives 0. Both counts are narrowed to int for
                        // setProgress.
                        long bytesReceived = intent.getLongExtra("com.ixlerel.dev17782.app715443.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.ixlerel.dev17782.app715443.extra.TOTAL_BYTES", 0L);

                        String filePath = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.TO_PATH");

                        String title = "";
                        if (filePath != null)
                            title = getFileName(filePath);

                        Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int)totalBytes, (int)bytesReceived, false)
                                .build();

                        // Same id as the foreground notification, so the progress replaces that
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.ixlerel.dev17782.app715443.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The status is changed only when the result is relevant to the current map;
                    // the counter is released separately below.
                    if (current || audioCache.contains(fromUri)) {
                        audioCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                    // Releases the counter for this cache's own downloads, following the same rule
                    // as a finished download.
                    if (current || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlerel.dev17782.app715443.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || audioCache.contains(fromUri)) {
                        // An error message from the downloader is forwarded when present;
                        // otherwise the generic error broadcast is sent, with an empty FILE extra.
                        audioCache.setStatus(fromUri, CacheItem.Status.ERROR);
                        final String message = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            // This error carries the downloader's message in the ERROR_MESSAGE
                            // extra, where every receiver reads it.
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.ixlerel.dev17782.app715443.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.ixlerel.dev17782.app715443.extra.ERROR_MESSAGE", message);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }
                    // An error also ends the download, so it releases the pending key and the
                    // counter.
                    if (current || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads that were recorded into a cache file other than
     * the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev17782.app715443.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.PATH");
                    // For a download that did not belong to the current map, autoplay is sent
                    // here, since the updater's result carries the extras copied from the
                    // downloader's broadcast.
                    final boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev17782.app715443.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev17782.app715443.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // the pending intent is no longer valid
                            }
                        }
                    }

                    // A key the downloader receiver already handled was removed from the pending
                    // set there, so the counter is lowered by one of the two receivers and not by
                    // both. DOWNLOADED is broadcast in either case.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.ixlerel.dev17782.app715443.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled update of a key still pending releases the counter; other keys
                    // are ignored.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlerel.dev17782.app715443.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A failed update of a key still pending releases the counter the same way; no
                    // error broadcast is sent.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * A result is acted on only when its name matches savingFileName, so results for other names
     * are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev17782.app715443.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filePath = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FILENAME");
                if (filePath != null && filePath.equals(savingFileName)) {
                    // Stamping the save time makes needsSave false until the next status change or
                    // load.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filePath);
                    savingFileName = "";
                    // A load that was waiting for this save starts now.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev17782.app715443.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filePath = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FILENAME");
                if (filePath != null && filePath.equals(savingFileName)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the map still counts as
                    // changed.
                    broadcastCancelled(filePath);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev17782.app715443.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filePath = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FILENAME");
                if (filePath != null && filePath.equals(savingFileName)) {
                    // A failed save also frees the name and starts any waiting load; lastSaveTime
                    // is not stamped.
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * This broadcast and the ones that follow carry the DEFAULT category and go through the local
     * manager only.
     */
    final void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev17782.app715443.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI", key);
        intent.putExtra("com.ixlerel.dev17782.app715443.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev17782.app715443.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI", key);
        intent.putExtra("com.ixlerel.dev17782.app715443.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when startDownload finds the file already present, instead of queuing a download.
     */
    private void broadcastAlreadyCached(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev17782.app715443.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI", key);
        intent.putExtra("com.ixlerel.dev17782.app715443.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev17782.app715443.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum constant name, and the key travels in the FILE extra, not
        // in FROM_URI.
        intent.putExtra("com.ixlerel.dev17782.app715443.extra.STATUS", status.name());
        intent.putExtra("com.ixlerel.dev17782.app715443.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev17782.app715443.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev17782.app715443.extra.FILENAME", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev17782.app715443.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev17782.app715443.extra.FILENAME", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev17782.app715443.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev17782.app715443.extra.FILENAME", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both by the map's delete listener and by deleteCache's callback after a file is
     * removed.
     */
    final void broadcastDeleted(String from, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev17782.app715443.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI", from);
        intent.putExtra("com.ixlerel.dev17782.app715443.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev17782.app715443.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev17782.app715443.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the message and the source URI, and no FILE extra.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev17782.app715443.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev17782.app715443.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    static void requestSave(Context ctx, AudioCacheService service) {
        // A live instance saves directly; otherwise the service is started with SAVE_CACHE and
        // ONLY_IF_CHANGED, so it saves only if needsSave is true.
        if (service != null)
            service.saveIfChanged();
        else {
            Intent i = new Intent("com.ixlerel.dev17782.app715443.AudioCache.action.SAVE_CACHE", null, ctx.getApplicationContext(), AudioCacheService.class);
            i.putExtra("com.ixlerel.dev17782.app715443.extra.ONLY_IF_CHANGED", true);
            ctx.startService(i);
        }
    }

    /**
     * Stores "notfound_" plus the name in this service's private preferences; mergeAndDelete reads
     * the same key and skips the name while the flag is set. apply writes asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putBoolean("notfound_" + fileName, true);
                    spe.apply();
                }
            }
        }
    }

    // Merges the current map into the loaded one, makes it current and deletes the obsolete local file
    private boolean mergeIntoCurrent(String fileName) {
        // The current name is refused, and so is a name that is not in the registry; both return
        // false.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap toMerge = findMap(fileName);
            if (toMerge != null) {
                if (toMerge != null) {
                    toMerge.deleteListener = deleteListener;
                    toMerge.statusListener = cacheListener;
                    // The current map's entries go into the loaded map, and the loaded map becomes
                    // current.
                    if (toMerge != audioCache && audioCache != null) {
                        toMerge.mergeFrom(audioCache);
                    }
                    audioCache = toMerge;
                    // The merged map is registered under the current name, so later lookups and
                    // saves of that name find it.
                    registerMap(currentFileName, audioCache);
                }
                // delete obsolete file
                File file = getFileStreamPath(fileName);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            // result is not needed
                        }
                    });
                    // The deletion runs asynchronously, and its result is ignored.
                    deleteTask.execute(path);
                }
                // mark not found
                markNotFound(this, fileName);
                // unregister toMerge
                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                    // The merged name is dropped from the registry, so findMap returns null for it
                    // from now on.
                    cacheMaps.remove(fileName);
                }
                // Returning true makes the loader receiver stamp lastLoadTime, so the next
                // saveIfChanged writes the merged map.
                return true;
            }
        }
        return false;
    }

    public static void registerMap(String key, AudioCacheMap cache) {
        // An empty or null key does nothing. A null map removes the entry, because
        // ConcurrentHashMap does not accept null values.
        if (key != null && key.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache != null)
                    cacheMaps.put(key, cache);
                else
                    cacheMaps.remove(key);
            }
        }
    }

    public static AudioCacheMap findMap(String key) {
        // Returns null for an empty key, for an empty registry and for an unknown name.
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        }
        return null;
    }

    // Loads the given cache file to merge it into the current map and delete it
    public final void mergeAndDelete(String fileName) {
        // Loads are skipped for a name flagged as not found and for the current name. The loader's
        // result comes back with MERGE_AND_DELETE set and is passed to mergeIntoCurrent.
        if (fileName.length() > 0) {
            // CHECK "MARK AS NOT FOUND" FLAG
            boolean notFound = false;
            if (fileName != null && fileName.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sp != null)
                    notFound = sp.getBoolean("notfound_" + fileName, false);
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                // loadingFileName is not set here, so a regular load of another name is not
                // blocked.
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.ixlerel.dev17782.app715443.extra.FILENAME", fileName);
                i.putExtra("com.ixlerel.dev17782.app715443.extra.MERGE_AND_DELETE", true);
                startService(i);
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev17782.app715443.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merge loads are handled apart from regular loads and leave loadingFileName
                    // unchanged.
                    if (intent.getBooleanExtra("com.ixlerel.dev17782.app715443.extra.MERGE_AND_DELETE", false)) {
                        if (mergeIntoCurrent(fileName)) {
                            lastLoadTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // The loaded map is reached through the registry, and any different
                        // current map is merged into it.
                        openCache(fileName, true);
                        if (fileName.equals(pendingFileName))
                            pendingFileName = "";
                        // The stamp makes needsSave true, so the loaded map is written on the next
                        // saveIfChanged.
                        lastLoadTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev17782.app715443.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filePath = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FILENAME");
                if (filePath != null && filePath.equals(loadingFileName)) {
                    broadcastCancelled(filePath);
                    loadingFileName = "";
                }
            } else if ("com.ixlerel.dev17782.app715443.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filePath = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FILENAME");
                // A merge file that does not exist is flagged, so mergeAndDelete does not request
                // it again.
                if (intent.getBooleanExtra("com.ixlerel.dev17782.app715443.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filePath);
                } else {
                    if (filePath != null && filePath.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev17782.app715443.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filePath = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FILENAME");
                // Errors from merge loads are ignored; only a regular load of the name in
                // loadingFileName sends an error and frees the name.
                if (!intent.getBooleanExtra("com.ixlerel.dev17782.app715443.extra.MERGE_AND_DELETE", false)) {
                    if (filePath != null && filePath.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
}
