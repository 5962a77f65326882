/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through a
 * Playlist.PlaylistLoader and checks its timestamp against a maximum age. An expand builds a new
 * playlist from the shared current playlist's metadata plus four string-array resources, and can
 * save the result afterwards. A save writes the current playlist to a named file. Each step
 * records a LoadStatus in a volatile field and in private SharedPreferences, which the static
 * helpers read. A cancel intent is handled in onStartCommand on the main thread, so it can reach
 * the loader or expander while onHandleIntent is still busy.
 */
package com.ixlerel.dev17782.app715443;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1589319566_08b9b72f89_PlaylistManager extends IntentService {
    /**
     * The action strings select the branch in onHandleIntent, except ACTION_CANCEL, which does its
     * work in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.ixlerel.dev17782.app715443.Podcast_1589319566_08b9b72f89.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.ixlerel.dev17782.app715443.Podcast_1589319566_08b9b72f89.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.ixlerel.dev17782.app715443.Podcast_1589319566_08b9b72f89.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.ixlerel.dev17782.app715443.Podcast_1589319566_08b9b72f89.PlaylistManager.action.CANCEL";

    /**
     * Keys for incoming intent extras; EXTRA_FILENAME is also written into the outgoing
     * broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.ixlerel.dev17782.app715443.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev17782.app715443.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four resource-ID extras are string-array IDs passed to Resources.getStringArray during
     * expansion; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev17782.app715443.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev17782.app715443.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev17782.app715443.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev17782.app715443.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev17782.app715443.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev17782.app715443.Podcast_1589319566_08b9b72f89.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev17782.app715443.Podcast_1589319566_08b9b72f89.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev17782.app715443.Podcast_1589319566_08b9b72f89.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev17782.app715443.Podcast_1589319566_08b9b72f89.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev17782.app715443.Podcast_1589319566_08b9b72f89.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the SharedPreferences file whose STATUS key holds the name of the last LoadStatus
     * written.
     */
    private static final String SHARED_PREFS_FILE = "com.ixlerel.dev17782.app715443.Podcast_1589319566_08b9b72f89.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * Written on the worker thread by setStatus and read when broadcasts are built; volatile so
     * reads from other threads see the latest value.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set from onStartCommand on the main thread and read on the worker thread. The shown code
     * never resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Used for setter/getters
    private static Playlist currentPlaylist;
    /**
     * Static, so the playlist is shared across service instances and package callers. It is set by
     * the loaded and expanded broadcasts and read by the expand and save branches.
     */
    static void setCurrentPlaylist(final Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * IntentService needs a no-argument constructor; the string passed names its worker thread.
     */
    public Podcast_1589319566_08b9b72f89_PlaylistManager() {
        super("Podcast_1589319566_08b9b72f89_PlaylistManager");

    }

    @Override
    public void onCreate() {
        // super.onCreate must run first because IntentService sets up its worker there.
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager
                .getInstance(this);
    }

    /**
     * The latest loader and expander are kept in fields so that onStartCommand and onDestroy,
     * running on the main thread, can cancel work in progress on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a save in progress is not marked
        // cancelled. In every other status, a pending or running loader has its state set to
        // CANCELLED directly.
        if (status != LoadStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
                playlistLoader.state = Playlist.PlaylistLoader.FetchState.CANCELLED;
        }
        // The expander is cancelled whenever it is running or pending, whatever the status.
        if (playlistExpander != null)
            if (playlistExpander.isRunning() || playlistExpander.isPending())
                playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Acting here rather than in onHandleIntent matters because intents there run one
            // after another. A queued cancel would only arrive after the current load or expand
            // had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.FetchState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // stopSelf asks the service to stop, which leads to onDestroy and its own
                // cancellation checks.
                stopSelf();
            }
        }
        // Every intent, including a cancel, still goes to super, which queues it for
        // onHandleIntent; a cancel then reaches the empty branch there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so an invalid request
                // briefly shows LOADING before ERROR_LOADING.
                setStatus(LoadStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24*60*60*1000 is 86,400,000 ms, one day, used when the extra is
                // absent. createLoadIntent always passes 0, which turns the age check in
                // loadPlaylist off.
                final long maxAge = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty filename ends the request with ERROR_LOADING; broadcastError
                // then omits the filename extra when it is null.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(fileName, maxAge);
                // Cancellation is checked after the load and wins even when a playlist was
                // returned. In that case AudioService.onPlaylistLoaded has already run inside
                // loadPlaylist. Otherwise a non-null playlist is broadcast as loaded, and a null
                // one as not loaded, carrying the status that loadPlaylist left.
                if ((cancelled) || 
                    (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) 
                {
                    setStatus( LoadStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } 
                else if (playlist != null)
                    broadcastPlaylistLoaded(fileName, playlist);
                else
                    broadcastPlaylistNotLoaded(fileName);
            } 
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Expansion starts from the shared current playlist, so a load or an earlier
                // expand must have set it first.
                final Playlist playlistSeries = getCurrentPlaylist();
                if (playlistSeries == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The series id is captured here so the error broadcasts below can carry it
                // whatever happens during building.
                String playlistId = playlistSeries.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving. A null filename lets the extra through, and
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(fileName) ? false : intent
                        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                Playlist playlist = null;
                if (cancelled) {
                	setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistSeries.id);
                } else if (playlistSeries != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The new builder replaces the field so that a cancel arriving now reaches
                        // it. It is created with the series id and title.
                        this.playlistExpander = new Playlist.PlaylistBuilder(playlistSeries.id,
                                playlistSeries.title);
                        if (this.playlistExpander != null) {
                            // Each array comes from a resource ID in the intent, and addTracks
                            // receives all four together.
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descrs = res.getStringArray(descrsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            final Playlist.PlaylistBuilder expander = this.playlistExpander;
                            // Carry the series metadata over to the expanded playlist.
                            expander.author = playlistSeries.author;
                            expander.description = playlistSeries.description;
                            expander.subtitle = playlistSeries.subtitle;
                            expander.imageUrl = playlistSeries.imageUrl;
                            playlist = expander
                                    .addTracks(files, titles, descrs, trackTypes).build();
                        }
                    }
                }
                // Cancellation of the expander is checked first, then success, then error. When
                // the cancelled flag is set and no expander reports cancellation, the final branch
                // is skipped, so only the earlier CANCELLED_EXPANDING broadcast is sent.
                if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                	setStatus( LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(LoadStatus.EXPANDED);
                    // AudioService is told before the broadcast. The broadcast then makes this
                    // playlist current, and the optional save writes the expanded playlist to
                    // fileName.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    if (saveAfterExpanding)
                        savePlaylist(playlist, fileName);
                } else if (!cancelled) {
                	setStatus( LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                String fileName;
                setStatus(LoadStatus.SAVING);
                // A save writes whatever is current; a null playlist or missing filename ends in
                // ERROR_SAVING inside savePlaylist.
                final Playlist playlist = getCurrentPlaylist();
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Returns a playlist only when the loader is neither cancelled nor failed and its timestamp
     * passes the age check; otherwise it returns null and records the reason in the status.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader(); 
        if (playlistLoader != null) {
            try {
                // The time is taken before the load, so time spent reading the file does not count
                // towards the playlist's age.
                final long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                // When the loader is cancelled or has failed without throwing, no status is set
                // here, so it stays LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long diff = currentTime - playlistLoader.timestamp;
                    // With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, diff is
                    // 90,000,000, which exceeds maxAge, so the result is STALE and null is
                    // returned. A negative diff, meaning a timestamp in the future, is also stale.
                    // A maxAge of 0 or less skips the check entirely.
                    if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
                    	setStatus(LoadStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException e) {
                // This catch comes before the IOException one because FileNotFoundException is a
                // subclass of it; a missing file gives NOT_FOUND rather than ERROR_LOADING.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
         return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        // Saving goes through a loader that wraps the playlist. Storing it in the field lets
        // onDestroy see it, and onDestroy skips cancelling it because the status is SAVING.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null)
            return;
        try {
            // SAVED is recorded and broadcast only when save returns without throwing.
            this.playlistLoader.save(this, fileName);
            setStatus(LoadStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Every status change goes to both the field and the preferences, so other components can poll
     * it; broadcasts read the field.
     */
    private void setStatus(final LoadStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }
    
    private void saveStatus(final String key, final LoadStatus status) {
        final SharedPreferences sp = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the value is stored before the worker thread
                // moves on.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the key is absent. Otherwise valueOf maps the stored name back to the
     * enum constant.
     */
    static LoadStatus readStatus(final ContextWrapper ctx) {
        final SharedPreferences sp = ctx.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        LoadStatus status = LoadStatus.UNKNOWN;
        if (sp != null && sp.contains(STATUS))
            status = LoadStatus.valueOf(sp.getString(STATUS, LoadStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * The stored value persists after the service stops, so these helpers report the last status
     * written, not whether work is still running.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final LoadStatus status = readStatus(context);
        return status == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final LoadStatus status = readStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * Loads built here carry a maximum age of 0, so any timestamp is accepted.
     */
    static Intent createLoadIntent(final Context ctx, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, ctx,
                Podcast_1589319566_08b9b72f89_PlaylistManager.class);
        intent.putExtra(Podcast_1589319566_08b9b72f89_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Podcast_1589319566_08b9b72f89_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get it.
     */
    private void broadcastPlaylistSaved(final String fileName) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Filename for storing the playlist.
        i.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistLoaded(final String fileName, final Playlist playlist) {
        if (playlist != null) {
            final Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before sending, so receivers calling getCurrentPlaylist
            // see the new one.
            setCurrentPlaylist(playlist);
            // Filename for storing the playlist.
            i.putExtra(EXTRA_FILENAME, fileName);
            // Playlist object ID.
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }
    
    /**
     * Broadcasts that no playlist could be loaded from the given file,
     * together with the current status.
     */
    private void broadcastPlaylistNotLoaded(final String fileName) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status carried is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
        // LOADING when the loader failed without throwing.
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast( i);
    }

    private static final String EXTRA_STATUS = "com.ixlerel.dev17782.app715443.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev17782.app715443.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The status is always included; filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String fileName, String playlistId) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            i.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast( i);
    }

    /**
     * Returns the prefix shared by the action and broadcast strings, so receivers can match them
     * by prefix; the extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev17782.app715443.Podcast_1589319566_08b9b72f89.PlaylistManager.";
    }
}
