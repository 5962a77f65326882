/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying the file name, playlist id or status. A
 * LOAD reads a stored playlist into the static current playlist. An EXPAND rebuilds that playlist
 * with tracks from four string-array resources and can then save it, and a SAVE writes the current
 * playlist to a file, so both depend on an earlier LOAD or setCurrentPlaylist. Every status change
 * is kept both in a field and in private shared preferences, which the static query methods read.
 * CANCEL is handled on the main thread in onStartCommand by flagging the running loader and
 * builder.
 */
package com.ixlerel.dev17782.app715443;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves a {@link com.ixlerel.dev17782.app715443.Playlist} object using an {@link android.app.IntentService}.
 */
public class Podcast_1589319728_ee42ff93bf_PlaylistManager extends IntentService {

    /**
     * Returns ACTION_BASE_NAME without its "action." part, so callers can build or match action
     * and broadcast names without access to the private constants.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev17782.app715443.Podcast_1589319728_ee42ff93bf.PlaylistManager.";
    }

    /**
     * Created in onCreate; every result goes out through it, so broadcasts reach only receivers
     * registered in this app's process.
     */
    private LocalBroadcastManager broadcaster;

    private static final String ACTION_BASE_NAME = "com.ixlerel.dev17782.app715443.Podcast_1589319728_ee42ff93bf.PlaylistManager.action.";

    /**
     * Loads a serialized {@link com.ixlerel.dev17782.app715443.Playlist} object from a file.
     * Uses {@link #EXTRA_FILENAME} as the source file name and {@link #EXTRA_MAX_AGE_MILLISECS}
     * as the expiration age of the object as measured in milliseconds. In case the object is expired it will not be loaded.
     */
    private static final String ACTION_LOAD = ACTION_BASE_NAME + "LOAD";
    /**
     * Runs the expand process on a Playlist persistent object. Optionally saves the expanded object
     * to a file if saving was requested and a file name is provided.
     */
    private static final String ACTION_EXPAND = ACTION_BASE_NAME + "EXPAND";
    /**
     * Serializes a Playlist object to a file.
     */
    private static final String ACTION_SAVE = ACTION_BASE_NAME + "SAVE";
    /**
     * Sets the playlist manager state to canceled and forces termination of currently
     * running operations.
     */
    private static final String ACTION_CANCEL = ACTION_BASE_NAME + "CANCEL";

    /**
     * Extras use this shorter prefix, without the class-specific segment that action and broadcast
     * names carry, so receivers must read them by exactly these keys.
     */
    private static final String EXTRA_BASE_NAME = "com.ixlerel.dev17782.app715443.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_BASE_NAME + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE_NAME + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE_NAME + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE_NAME + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE_NAME + "TRACK_TYPES_RES_ID";
    /**
     * Zero or a negative value turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE_NAME + "MAX_AGE_MILLISECS";
    /**
     * Honoured only by EXPAND, and only after a successful expansion with a non-empty file name.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE_NAME + "SAVE_AFTER_EXPANDING";
    /**
     * Carries status.name() in error and not-loaded broadcasts, read at the moment of sending.
     */
    private static final String EXTRA_STATUS = EXTRA_BASE_NAME + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE_NAME + "PLAYLIST_ID";

    private static final String BROADCAST_BASE_NAME = "com.ixlerel.dev17782.app715443.Podcast_1589319728_ee42ff93bf.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE_NAME + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE_NAME + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE_NAME + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE_NAME + "ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE_NAME + "PLAYLIST_NOT_LOADED";

    /**
     * setStatus writes the status to this preferences file under the key "STATUS", and readStatus
     * reads the same key, so other components can query progress without a reference to the
     * service.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev17782.app715443.Podcast_1589319728_ee42ff93bf.PlaylistManager";

    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile.
     * Once set, it stays true for this service instance, so a LOAD or EXPAND that this instance
     * handles afterwards takes its cancelled branch.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value written by setStatus; onDestroy reads it to leave a save
     * alone, and broadcasts report it.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Loader of the latest LOAD or SAVE, replaced on each one; volatile because onStartCommand and
     * onDestroy set its state from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Builder of the latest EXPAND, kept so that CANCEL or onDestroy can stop it and a later LOAD
     * can see that it was cancelled.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so the loaded or expanded playlist outlives this service instance and is shared with
     * other classes in the package; LOAD and EXPAND replace it before broadcasting.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist list) {
        currentPlaylist = list;
    }

    /**
     * Returns the status of the whole manager after reading it from the persisted shared preferences.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when nothing has been persisted yet, for example before the first
        // request.
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String value = prefs.getString("STATUS", LoadStatus.UNKNOWN.name());
            status = LoadStatus.valueOf(value);
        }
        return status;
    }

    /**
     * Returns true if the whole manager is currently expanding a playlist object.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    /**
     * Returns true if the whole manager is currently either loading or expanding a playlist object.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus statusInProgress = readStatus(contextWrapper);
        return (statusInProgress == LoadStatus.LOADING || statusInProgress == LoadStatus.EXPANDING);
    }

    /**
     * Returns true if the whole manager is currently either saving or expanding a playlist object.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus statusInProgress = readStatus(contextWrapper);
        return (statusInProgress == LoadStatus.SAVING || statusInProgress == LoadStatus.EXPANDING);
    }

    /**
     * Every status change in this class goes through here, which keeps the field and the persisted
     * copy in step.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void persistStatus(String key, LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored value is current before setStatus
                // returns.
                editor.commit();
            }
        }
    }

    public Podcast_1589319728_ee42ff93bf_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Podcast_1589319728_ee42ff93bf_PlaylistManager");
    }

    /**
     * A convenience method for creating an intent that specifies no expiration time for the playlist.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // Explicit intent aimed at this service. A max age of 0 turns off the expiry check,
        // because loadPlaylist tests only ages above zero; leaving the extra out would apply the
        // one-day default instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1589319728_ee42ff93bf_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any intent is handled, because onHandleIntent and the save and error
        // helpers send through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is busy saving is not flagged, so a write in progress can finish; any
        // pending or running load is marked cancelled. The builder is cancelled whatever the
        // status.
        if (status != LoadStatus.SAVING) {
            if (storage != null) {
                if (storage.isPending() || storage.isRunning()) {
                    storage.state = Playlist.PlaylistLoader.FetchState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles cancel requests immediately, before the intent is queued for the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a CANCEL takes effect while the
        // worker is still busy instead of waiting its turn.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag, the loader state and the builder are all set, so the cancel is seen
                // whichever stage the worker is in.
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.FetchState.CANCELLED;
                }
                if (expander != null)  {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which flags any loader or builder that
                // is still pending or running.
                stopSelf();
            }
        }
        // CANCEL intents are still queued here, but onHandleIntent does nothing with them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlistObj = null;
        String playlistId = null;
        String name = null;
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING holds for the whole read; loadPlaylist replaces it with FRESH, STALE,
                // NOT_FOUND or ERROR_LOADING, or leaves it unchanged when the loader reports a
                // cancel or a failure without throwing.
                setStatus(LoadStatus.LOADING);
                name = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (name != null && !"".equals(name)) {
                    playlistObj = loadPlaylist(name, maxAge);
                    // The cancel checks come before the result, so a playlist read just before a
                    // CANCEL is not published; a cancelled builder from an earlier EXPAND also
                    // ends the load as cancelled.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(name, null);
                    } else if (playlistObj != null) {
                        if (playlistObj != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before sending, so receivers that
                            // call getCurrentPlaylist see the new object.
                            setCurrentPlaylist(playlistObj);
                            broadcastIntent.putExtra(EXTRA_FILENAME, name);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistObj.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached for stale, missing or unreadable files and for a failed load;
                        // EXTRA_STATUS tells receivers which case applied.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, name);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty file name is rejected without touching storage.
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(name, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Needs a current playlist from an earlier LOAD or setCurrentPlaylist; without
                // one, the request ends in ERROR_EXPANDING with neither name nor id.
                playlistObj = getCurrentPlaylist();
                if (playlistObj != null) {
                    playlistId = playlistObj.id;
                    // Each id defaults to 0 when its extra is missing; all four must name
                    // string-array resources, and their contents are passed together to addTracks.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    name = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns off saving even when the flag is set.
                    boolean doSave = (!"".equals(name)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Do the expansion in this worker thread
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistObj.id);
                        playlistObj = null;
                    } else if (playlistObj != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so a CANCEL can reach the builder while
                            // addTracks runs; the loaded playlist's metadata is copied into it
                            // before the tracks are added.
                            expander = new Playlist.PlaylistBuilder(playlistObj.id, playlistObj.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.author = playlistObj.author;
                                expander.imageUrl = playlistObj.imageUrl;
                                expander.description = playlistObj.description;
                                expander.link = playlistObj.link;
                                playlistObj = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlistObj = null;
                            }
                        } else {
                            playlistObj = null;
                        }
                    } else {
                        playlistObj = null;
                    }
                    // A builder cancelled during addTracks takes precedence over whatever build
                    // returned, so a cancelled expansion is not published.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlistObj != null) {
                        // The expanded playlist is given to AudioService, made current and
                        // broadcast before any save, so listeners get EXPANDED first and then
                        // SAVED or an error.
                        setStatus(LoadStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlistObj);
                        if (playlistObj != null) {
                            //  Notify others that the Playlist object has changed
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlistObj);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistObj.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Runs on this worker thread, moving the status on to SAVING and then to
                        // SAVED or ERROR_SAVING.
                        if (doSave) savePlaylist(playlistObj, name);
                    } else if (!cancelled) {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Writes whatever playlist is current; with none, or with a missing or empty name,
                // savePlaylist ends in ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                playlistObj = getCurrentPlaylist();
                name = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistObj, name);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand
            }
        }
    }

    /**
     * Loads a {@link com.ixlerel.dev17782.app715443.Playlist} object from the specified file.
     * It's <b>not thread safe</b> so concurrent method calls can be problematic.
     *
     * @param fileName the filename to load it from
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlistObj = null;
        // Kept in the field so onStartCommand and onDestroy can mark it cancelled while load runs.
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // Captured before the read, so age is measured from when the request started.
                long now = System.currentTimeMillis();
                storage.load(this, fileName);
                // A cancelled or failed load returns null and leaves the status at LOADING.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long age = now - storage.timestamp;
                    // An age outside 0..maxAge counts as stale. With maxAge 86400000 and a stored
                    // timestamp 90000000 ms before now, age 90000000 exceeds the limit and STALE
                    // is set; a timestamp ahead of now gives a negative age and is also stale.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        // Too old to use
                        setStatus(LoadStatus.STALE);
                    } else {
                        playlistObj = storage.getPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlistObj);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlistObj;
    }

    /**
     * Saves a {@link com.ixlerel.dev17782.app715443.Playlist} object to the specified file.
     *
     * @param fileName the filename to save it to
     */
    private void savePlaylist(Playlist playlistObj, String fileName) {
        if (playlistObj != null && fileName != null && !"".equals(fileName)) {
            // SAVING also keeps onDestroy from cancelling this loader during the write.
            setStatus(LoadStatus.SAVING);
            // A loader wrapping the playlist replaces any loader left from an earlier LOAD.
            storage = new Playlist.PlaylistLoader(playlistObj);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, fileName);
                setStatus(LoadStatus.SAVED);
                broadcastSaved(fileName);
                // Success returns here; invalid input and a failed write both fall through to the
                // error status and broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // status is read at send time, so it carries whatever setStatus stored just before the
        // call.
        intent.putExtra(EXTRA_STATUS, status.name());
        // The file name and playlist id are added only when known, so receivers must allow for
        // either to be absent.
        if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }
}
