/*
 * Keeps the per-episode download records, keyed by source URI, in insertion order, bounded by
 * LinkedHashMap.removeEldestEntry. The static context and cacheDir are shared by every map; init
 * must run before getCacheDirectory can resolve the external Podcasts folder. Setters create
 * records lazily through obtain, getters return defaults for unknown keys, mergeFrom copies
 * records between maps, and writeTo and readFrom keep them in a versioned binary form whose field
 * order must stay the same in both.
 */
package com.ixlerel.dev17782.app715443;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The episode cache records, from source URI to CacheItem, at most capacity of them: adding one
 * more drops the oldest record and deletes its downloaded file, reported to deleteListener.
 * Status changes are reported to statusListener. Downloaded files live in getCacheDirectory()
 * under the record's fileName. All methods are synchronized: the service, the cache services and
 * the screens' background tasks share a map.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * Capacity 0: a record put here is removed again at once, so this map always stays empty, and
     * it has no delete listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Written first in a cache file; a file with another value is not read. */
    private static final int FILE_VERSION = 1;

    private static Context context;
    /**
     * Resolved lazily by getCacheDirectory and cleared by init; both hold the AudioCacheMap.class
     * lock.
     */
    private static File cacheDir;

    /**
     * Called by setStatus only when a record's status really changes, while this map's lock is
     * held.
     */
    CacheSnapshot.StatusListener statusListener;
    FileDeleteListener deleteListener;

    private final int capacity;
    /**
     * The default LinkedHashMap order is insertion order, so "eldest" is the record inserted
     * first; putting an existing key again does not move it.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // With capacity 2, putting A, B and C makes the size 3, so A is dropped and the map
            // keeps B and C.
            if (size() <= capacity)
                return false;
            final CacheItem item = eldest.getValue();
            // Only a downloaded record with a file name, and only once the directory is resolved,
            // has its file deleted; the record itself is removed in every case.
            if (item.downloaded && item.fileName.length() > 0 && cacheDir != null) {
                final String key = eldest.getKey();
                final String path = new File(cacheDir, item.fileName).getPath();
                // key and path are captured because the entry is gone when the deletion ends; the
                // listener is read at that moment, so one set after eviction is still told.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        FileDeleteListener listener = deleteListener;
                        if (listener != null)
                            listener.onFileDeleted(key, path, success);
                    }
                }).execute(path);
            }
            return true;
        }
    };

    public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Gives the maps the application context, which places the cache directory.
     */
    static synchronized void init(Context ctx) {
        // The application context outlives any screen; clearing cacheDir makes the next
        // getCacheDirectory look the folder up again.
        context = ctx.getApplicationContext();
        cacheDir = null;
    }

    /**
     * The app's own Podcasts folder on external storage; "" while it cannot be had.
     */
    String getCacheDirectory() {
        synchronized (AudioCacheMap.class) {
            // getExternalFilesDir can return null while external storage is unavailable; cacheDir
            // then stays null and the next call tries again.
            if (cacheDir == null && context != null)
                cacheDir = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
            return cacheDir != null ? cacheDir.getPath() : "";
        }
    }

    /**
     * A file name of its own for the URI: a hash of the whole URI, then its last path segment.
     */
    String createFileName(String fromUri) {
        // For ".../show/ep 1.mp3" the last segment "ep 1.mp3" becomes "ep_1.mp3"; a URI hash of
        // 255 gives "000000ff_ep_1.mp3". The hash keeps apart URIs that end in the same segment,
        // and Locale.US keeps the hex digits ASCII.
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null)
            name = "";
        return String.format(Locale.US, "%08x_%s", fromUri.hashCode(), name.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // Creating a record can evict the oldest one, with its file.
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys give CacheItem.empty() instead of null.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).downloaded = cached;
    }

    public synchronized void setFileName(String fromUri, String name) {
        obtain(fromUri).fileName = name;
    }

    /**
     * The downloaded file of a key, or of a bare file name (no '/') as the records hold it; ""
     * when there is none.
     */
    public synchronized String getFilePath(String keyOrFileName) {
        // A key with a record gives that record's file name; with no record, a string without '/'
        // is taken as a bare file name, so "000000ff_ep.mp3" becomes dir/000000ff_ep.mp3, while an
        // unknown URI gives "".
        CacheItem item = items.get(keyOrFileName);
        String name = item != null ? item.fileName
                : (keyOrFileName != null && keyOrFileName.indexOf('/') < 0 ? keyOrFileName : "");
        String dir = getCacheDirectory();
        // An empty name or an unresolved directory gives "" rather than a path.
        if (name.length() == 0 || dir.length() == 0)
            return "";
        return new File(dir, name).getPath();
    }

    /**
     * Where the key's file is, or will be once downloaded.
     */
    public synchronized String getTargetPath(String key) {
        CacheItem item = items.get(key);
        // A record that already has a file name keeps it; otherwise the name createFileName would
        // give is used, without creating a record.
        if (item != null && item.fileName.length() > 0)
            return getFilePath(key);
        return new File(getCacheDirectory(), createFileName(key)).getPath();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        // Unknown keys report NONE.
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = obtain(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        // -1 stands for no record.
        return item != null ? item.progress : -1;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        // Progress is stored before the status, so a status listener already sees the new
        // progress.
        obtain(key).progress = progress;
        setStatus(key, status);
    }

    /**
     * Copies every record of other into this map; where both hold a key, other's record wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Null and self-merge do nothing.
        if (other == null || other == this)
            return;
        List<Map.Entry<String, CacheItem>> entries;
        // The other map's records are copied under its lock, then applied under this map's lock;
        // never holding both locks at once keeps two maps merging into each other from
        // deadlocking.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : entries) {
                CacheItem from = e.getValue();
                // Fresh CacheItem copies keep the two maps from sharing mutable records; each put
                // can evict this map's oldest record and delete its file.
                CacheItem item = new CacheItem();
                item.fileName = from.fileName;
                item.status = from.status;
                item.downloaded = from.downloaded;
                item.progress = from.progress;
                items.put(e.getKey(), item);
            }
        }
    }

    /**
     * The cache file: version, count, then per record its key, file name, downloaded flag,
     * status name and progress.
     */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        // The version and count come first so readFrom can reject a foreign file and knows how
        // many records follow.
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap readFrom(DataInputStream in, int capacity) throws IOException {
        // Any other version is refused before any record is read.
        if (in.readInt() != FILE_VERSION)
            throw new IOException("Unknown cache file version");
        // A map read from a file has no delete listener until one is set.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        // A count of 0 or below yields an empty map; a file shorter than its count ends in
        // EOFException.
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.fileName = in.readUTF();
            item.downloaded = in.readBoolean();
            // Status.valueOf throws IllegalArgumentException for a name the enum lacks; the loader
            // and updater catch it.
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.progress = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }
}
