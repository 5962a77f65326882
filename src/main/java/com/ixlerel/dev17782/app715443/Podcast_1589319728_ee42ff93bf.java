/*
 * Shows a podcast's episodes in a RecyclerView and drives playback and downloads through two bound
 * services: AudioService plays tracks and AudioCacheService tracks downloads and saved positions.
 * The playlist is built directly from resource arrays, or, when those arrays say it must be
 * expanded, it is loaded, expanded and saved by the playlist manager service, which hands the
 * result back through a static slot and a local broadcast. onStart binds both services and
 * registers four local receivers. onStop saves, cancels the cache task, unbinds and unregisters in
 * that order. The playlist, audioService and cacheService fields are shared by the service
 * callbacks, the receivers, the menus and CacheUpdateTask, which reconciles per-item download and
 * play status in the background. Auto-play runs at most once per fresh launch, from whichever of
 * onServiceConnected or updateAdapter first has both a playlist and a service.
 */
package com.ixlerel.dev17782.app715443;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlerel.dev17782.app715443.Playlist.AdvanceMode;
import com.ixlerel.dev17782.app715443.Playlist.PlaylistBuilder;
import com.ixlerel.dev17782.app715443.Playlist.PlaylistSource;
import com.ixlerel.dev17782.app715443.Playlist.RepeatMode;
import com.ixlerel.dev17782.app715443.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Podcast_1589319728_ee42ff93bf extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener, PlaylistAdapter2.AdapterItemListener, PlaylistAdapter2.AdapterMenuListener {
    /**
     * Request codes for the storage permission step, one per sound type.
     * onRequestPermissionsResult maps each back to a RingtoneManager type, and
     * ensureStoragePermission switches on the same values. REQUEST_CODE_WRITE_SETTINGS tags the
     * system write-settings screen in onActivityResult, so it must differ from these three.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_FOR_RINGTONE = 1;
    private static final int REQUEST_CODE_WRITE_SETTINGS_FOR_NOTIFICATION = 2;
    private static final int REQUEST_CODE_WRITE_SETTINGS_FOR_ALARM = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Dialog IDs for showDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Progress dialog shown while metadata is fetched. onPrepareDialog starts the lookup for
     * trackInfoItem, and showTrackInfo removes this dialog before it shows TRACK_INFO_DIALOG.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Per-screen cache file. Each connect or restart merges it into the shared AUDIO_CACHE_FILE
     * through mergeAndDelete. An ACTION_LOADED broadcast naming either file restarts the cache
     * refresh.
     */
    private static final String CACHE_KEY = "Podcast_1589319728_ee42ff93bf_cache.dat";
    /**
     * Id given to every playlist this screen builds, in onCreate and launchPlaylistExpand.
     * buildPlayIntent copies the playlist's id into EXTRA_PLAYLIST_ID.
     */
    private static final String PLAYLIST_CODE = "Podcast_1589319728_ee42ff93bf/podcast_playlist_5";
    /**
     * Used twice: as the prefix of the shared-preferences file name in setRepeatMode, and as the
     * package in the "package:" URI passed to the write-settings screen.
     */
    private static final String NAMESPACE = "com.ixlerel.dev17782.app715443";
    /**
     * Stored as detailActivityClass on each playlist built here. It is the same class that
     * openEpisode and the goto-current-track menu item start directly.
     */
    private static final String EPISODE_CLASS = "com.ixlerel.dev17782.app715443.Podcast_1589319728_ee42ff93bf_Episode";
    /**
     * Action and extra keys for intents sent to AudioService. They must match the keys the service
     * reads, because intents and pending intents carry the track index, player type, playlist id,
     * title and seek offset under these names.
     */
    private static final String ACTION_PLAY = "com.ixlerel.dev17782.app715443.audio.action.PLAY";
    private static final String ACTION_START = "com.ixlerel.dev17782.app715443.audio.action.START";
    private static final String EXTRA_TRACK_INDEX = "com.ixlerel.dev17782.app715443.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev17782.app715443.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.ixlerel.dev17782.app715443.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixlerel.dev17782.app715443.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_PLAYER_TYPE = "com.ixlerel.dev17782.app715443.extra.PLAYER_TYPE";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.ixlerel.dev17782.app715443.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUTOPLAY = "com.ixlerel.dev17782.app715443.extra.AUTOPLAY";
    private static final String EXTRA_TITLE = "com.ixlerel.dev17782.app715443.extra.TITLE";
    private static final String EXTRA_SEEK_TO = "com.ixlerel.dev17782.app715443.extra.SEEK_TO";
    /**
     * onToolbarSwatchReady ignores a swatch equal to this value and keeps the previous
     * toolbarColor.
     */
    private static final int DEFAULT_COLOR = -1;
    /**
     * Shared cache file that every connection switches the cache service to, by name, before
     * merging CACHE_KEY into it.
     */
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
    /**
     * Actions for starting AudioCacheService and for asking it to download or delete a file. They
     * are used when the service is not bound and a direct call is therefore impossible.
     */
    private static final String ACTION_AUDIOCACHE_START = "com.ixlerel.dev17782.app715443.AudioCache.action.START";
    private static final String ACTION_AUDIOCACHE_DOWNLOAD = "com.ixlerel.dev17782.app715443.AudioCache.action.DOWNLOAD";
    private static final String ACTION_AUDIOCACHE_DELETE = "com.ixlerel.dev17782.app715443.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.ixlerel.dev17782.app715443.extra.FROM_URI";
    private static final String EXTRA_FILENAME = "com.ixlerel.dev17782.app715443.extra.FILENAME";
    /**
     * Broadcasts from the cache service, received by AudioCacheServiceReceiver. The filter in
     * onStart must list every action that receiver handles.
     */
    private static final String ACTION_DOWNLOADED = "com.ixlerel.dev17782.app715443.AudioCache.broadcast.DOWNLOADED";
    private static final String ACTION_STATUS_CHANGED = "com.ixlerel.dev17782.app715443.AudioCache.broadcast.STATUS_CHANGE";
    private static final String ACTION_ALREADY_IN_CACHE = "com.ixlerel.dev17782.app715443.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String ACTION_DELETED = "com.ixlerel.dev17782.app715443.AudioCache.broadcast.DELETED";
    private static final String ACTION_LOADED = "com.ixlerel.dev17782.app715443.AudioCache.broadcast.LOADED";
    private static final String ACTION_CANCELLED = "com.ixlerel.dev17782.app715443.AudioCache.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "com.ixlerel.dev17782.app715443.AudioCache.broadcast.ERROR";
    /**
     * Broadcasts from SetRingtoneService, received by SetRingtoneReceiver.
     */
    private static final String ACTION_RINGTONE_SET = "com.ixlerel.dev17782.app715443.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.ixlerel.dev17782.app715443.SetRingtoneService.ERROR";
    /**
     * Broadcasts from AudioService. AudioServiceReceiver drops all of them unless the service is
     * playing this screen's playlist.
     */
    private static final String ACTION_STATE_CHANGED = "com.ixlerel.dev17782.app715443.broadcast.STATE_CHANGED";
    private static final String ACTION_POSITION_CHANGED = "com.ixlerel.dev17782.app715443.broadcast.POSITION_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.ixlerel.dev17782.app715443.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "com.ixlerel.dev17782.app715443.broadcast.TRACK_CHANGED";
    private static final String ACTION_AUDIO_ERROR = "com.ixlerel.dev17782.app715443.broadcast.ERROR";
    private static final String EXTRA_STATE = "com.ixlerel.dev17782.app715443.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.ixlerel.dev17782.app715443.extra.SEEK_POSITION";
    /**
     * Extras for starting SetRingtoneService from setAsRingtone: the item, its asset folder and
     * the RingtoneManager type.
     */
    private static final String EXTRA_RINGTONE_TYPE = "com.ixlerel.dev17782.app715443.SetRingtoneService.RINGTONE_TYPE";
    private static final String EXTRA_AUDIO_ITEM = "com.ixlerel.dev17782.app715443.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.ixlerel.dev17782.app715443.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev17782.app715443.extra.ERROR_MESSAGE";
    private static final String EXTRA_STATUS = "com.ixlerel.dev17782.app715443.PlaylistManager.extra.STATUS";
    /**
     * PREF_LIST_INDEX and the player-state keys live in this activity's own preferences file
     * (getPreferences). PREF_REPEAT_MODE is written to a separate named file in setRepeatMode.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_NOW_PLAYING = "currentTrack";
    /**
     * Actions understood by the playlist manager service. Each one reads or writes
     * PLAYLIST_FILENAME, and results come back as the ACTION_PLAYLIST_* broadcasts.
     */
    private static final String ACTION_PLAYLIST_LOAD = "com.ixlerel.dev17782.app715443.Podcast_1589319728_ee42ff93bf.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND = "com.ixlerel.dev17782.app715443.Podcast_1589319728_ee42ff93bf.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE = "com.ixlerel.dev17782.app715443.Podcast_1589319728_ee42ff93bf.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_FILENAME = "Podcast_1589319728_ee42ff93bf_playlist.json";

    /**
     * Static, so every instance of this screen asks the same ParentChecker.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

    /**
     * Delegates to the shared ParentChecker with the "material" key.
     */
    @Override protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    /**
     * The parent class names come from a string-array resource rather than from code.
     */
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Extras for the manager service. The *_RES_ID extras pass array resource ids, not data, so
     * the service reads the track lists itself.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev17782.app715443.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev17782.app715443.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.ixlerel.dev17782.app715443.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev17782.app715443.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev17782.app715443.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev17782.app715443.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev17782.app715443.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Gates the Download and Download-and-play entries in buildContextMenu. It is static, so the
     * setting applies to all instances.
     */
    private static boolean downloadEnabled = true;
    /**
     * Broadcasts from the manager service. PlaylistManagerReceiver handles each one, and the
     * filter in onStart must list them all.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.ixlerel.dev17782.app715443.Podcast_1589319728_ee42ff93bf.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ixlerel.dev17782.app715443.Podcast_1589319728_ee42ff93bf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.ixlerel.dev17782.app715443.Podcast_1589319728_ee42ff93bf.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.ixlerel.dev17782.app715443.Podcast_1589319728_ee42ff93bf.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = "com.ixlerel.dev17782.app715443.Podcast_1589319728_ee42ff93bf.PlaylistManager.broadcast.ERROR";

    /**
     * Passed to AppIconHelper.getLabel to build the fallback share text when no track text is
     * available.
     */
    int appIconRes = -1;
    /**
     * pendingRequestCode and pendingTrackIndex carry the sound type and the track across the
     * permission dialogs and screens. -1 means nothing is pending. Every outcome resets both, so a
     * stale index never triggers a later setAsRingtone.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * At most one reconciliation runs at a time. Each place that starts a new task first cancels
     * the previous one, and onStop cancels it and drops the reference.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Reused by setRepeatMode, so a new repeat message replaces the text of the toast already on
     * screen instead of queueing another.
     */
    private Toast lastToast = null;
    private int defaultVisibilityMask = -536870913;
    private int defaultUiMask = -536870913;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * audioBindRequested is set before bindService, so a second onStart before onServiceConnected
     * does not bind twice. onStop unbinds when either flag is set and then clears both. The cache
     * pair works the same way.
     */
    private boolean audioBound = false;
    private boolean cacheBound = false;
    private boolean audioBindRequested = false;
    private boolean cacheBindRequested = false;
    private LocalBroadcastManager localBroadcastManager;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean contextShareEnabled = true;
    private boolean optionsShareEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity. Background task callbacks post to it so that dialog and field
     * updates run on its thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * The inflated track-info dialog view. It is kept so refreshTrackInfoViews and
     * onSaveInstanceState can reach its children.
     */
    private View trackInfoView;
    /**
     * trackInfoScrollY and the trackInfo* strings are the dialog's content. onSaveInstanceState
     * saves them and onCreate restores them, so the dialog shows the same text and scroll position
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched, or null. If it is non-null when state is saved,
     * onCreate treats a lookup as in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    MetadataTask currentTask;
    /**
     * The URL that hasNewMetadataUrl compares against. It is saved and restored under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays mark the playlist as expandable. It selects the
     * manager-service path in onCreate and enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. The first auto-play
     * attempt clears it, so later binds or reloads never start playback again.
     */
    private boolean initialLoad;
    /**
     * Track requested by the start intent's "AutoPlayTrack" extra, or -1. It takes precedence over
     * initialLoad's default of track 0 and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Set when the activity is retained across a configuration change, and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item. It is null before the menu is created and when the refresh entry
     * has been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-animation start requested before refreshMenuItem existed.
     * onCreateOptionsMenu honours it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry. It is set for expandable
     * playlists and saved with instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open. It drives the reduced load age in onCreate and the
     * scroll save in onSaveInstanceState.
     */
    boolean showingTrackInfo;

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service. audioService is null-checked below
            // before any playlist work.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;

            // Nothing is synced until both this screen's playlist and the service exist. If the
            // playlist arrives later, updateAdapter does the equivalent work.
            if (playlist != null && audioService != null) {
                Playlist plist = audioService.getPlaylist();
                // An idle service with no tracks simply takes this screen's playlist.
                if (plist == null || plist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }
                else if (playlist.isSame(plist)) {
                    // Adopting the service's instance, instead of pushing ours, keeps the screen
                    // and the player on one object. Index and state changes the service makes then
                    // show in the adapter. If the service holds a different playlist, it is left
                    // untouched.
                    playlist = plist;
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(plist);
                }

                // Refresh the cache data for the playlist
                if (cacheTask != null)
                    cacheTask.cancel(true);
                // The sync may have changed which object the list shows, so per-item cache status
                // is recomputed against it.
                cacheTask = new CacheUpdateTask();
                if (cacheTask != null)
                    cacheTask.execute();

                // Auto-play happens at most once per launch. An explicit AutoPlayTrack from the
                // start intent wins over the default of track 0. Both paths clear initialLoad, so
                // later binds and playlist reloads do not start playback again. As in the list
                // update, audio playing anywhere is not interrupted.
                boolean playerFree = audioService.isStopped() || (audioService.isPaused() && !playlist.isSame(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (playerFree)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    initialLoad = false;
                }
                else if (initialLoad) {
                    if (playerFree)
                        playTrack(0);
                    initialLoad = false;
                }
            }

            // Rebuilds the options menu so goto_current_track visibility is recomputed now that
            // the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only audioBound is cleared. audioBindRequested stays set, so onStart does not bind
            // again until onStop has unbound.
            audioBound = false;
        }
    };

    private CacheSnapshot cacheSnapshot;

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceRef, in the same way as the audio
            // connection.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // These two calls match what onStart does when already bound. Either path leaves the
            // service on the shared cache file with this screen's records merged in.
            cacheService.switchCache(AUDIO_CACHE_FILE);
            cacheService.mergeAndDelete(CACHE_KEY);

            // Cache support on the player is re-enabled only when the player is on this screen's
            // playlist.
            if (audioService != null && playlist != null) {
                if (playlist.isSame(audioService.getPlaylist()))
                    audioService.setCacheEnabled(true);
            }

            // The adapter reads download state and saved progress from this service for each row.
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(cacheService);

            // Start a task to update the cache data on start up
            if (cacheTask != null)
                cacheTask.cancel(true);
            // Runs now because the service, and possibly its records, have just become available.
            cacheTask = new CacheUpdateTask();
            if (cacheTask != null)
                cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The snapshot and the adapter's reference are both dropped, so rows stop reading from
            // a service that has gone.
            cacheBound = false;
            cacheSnapshot = null;
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(null);
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible. blinkVisible is negated
     * after use, so successive runs alternate.
     */
    private BlinkRunner blinkTimer = new BlinkRunner(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the player position into the seek bar and the time label, then reschedules itself
     * every 1000 ms while playback continues. It stops rescheduling once the player is not playing
     * and returns at once if onStop has already cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            if (audioService == null || seekBar == null)
                return;
            int value = audioService.getPosition();
            // A position of -1 means no position is available. The bar still receives the value,
            // but the label is reset to "0:00" instead of being formatted.
            if (value != -1) {
                seekBar.setProgress(value);
                if (currentTimeView == null)
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                if (currentTimeView != null)
                    currentTimeView.setText(TimeFormatter.formatTime(value));
            }
            else {
                seekBar.setProgress(value);
                if (currentTimeView == null)
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                if (currentTimeView != null)
                    currentTimeView.setText("0:00");
            }
            // Rescheduling only while playing keeps the runnable from looping during pause or
            // stop. A later post is needed to start it again.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    private TextView currentTimeView;
    private SeekBar seekBar;
    private String statusText;

    @Override protected void setContentView() {
        // The base class calls this hook to supply the layout, which contains the controls stub
        // and the recycler used below.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1589319728_ee42ff93bf_activity_title);

        // The player controls fill the layout's stub; their buttons call onClick.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        controls.setLayoutResource(R.layout.podcast_list_controls);
        controls.inflate();

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows are fixed-size, so adapter changes do not trigger a relayout of the whole
        // RecyclerView.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the info dialog was open or a lookup was running at save time. In that case
        // the playlist load below uses a zero max age.
        boolean gettingTrackInfo = false;

        // The keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo   = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo   = showingTrackInfo;
            lastBadHtml        = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle     = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum     = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist    = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear      = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY   = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts back the last status or error text that setTrackTitle showed before recreation.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        boolean startedFromNotification = false;
        if (startIntent != null) {
            // -1 when the extra is absent, which means no explicit auto-play.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launch from the app icon gives true. A rotation has saved state and gives
        // false. A launch from the notification gives false, so playback that is already running
        // is not disturbed.
        initialLoad = savedInstanceState == null && !startedFromNotification;

        // If the manager service is still busy from a previous instance, its result arrives
        // through PlaylistManagerReceiver, so no second load is started.
        if (!Podcast_1589319728_ee42ff93bf_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1589319728_ee42ff93bf_track_types, R.array.Podcast_1589319728_ee42ff93bf_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 86,400,000 ms (24 hours) normally and 0 while track info is
                // showing or being fetched. A saved playlist missing or too old comes back as
                // NOT_LOADED, which triggers expansion.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else {
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.id = PLAYLIST_CODE;
                builder = builder.addTracks(this,
                        R.array.Podcast_1589319728_ee42ff93bf_track_files,
                        R.array.Podcast_1589319728_ee42ff93bf_track_titles,
                        R.array.Podcast_1589319728_ee42ff93bf_track_descriptions,
                        R.array.Podcast_1589319728_ee42ff93bf_track_types);
                builder.source = PlaylistSource.MANUAL;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = RepeatMode.OFF;
                builder.detailActivityClass = EPISODE_CLASS;
                // The non-expandable list is built synchronously, so the adapter gets it at once.
                // The service sync waits for onServiceConnected.
                playlist = builder.build();

                updateAdapter();
            }
        }
        else {
            // Only a fresh create recomputes these flags. After recreation, the saved values are
            // kept as they were.
            if (savedInstanceState == null)
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Podcast_1589319728_ee42ff93bf_track_types, R.array.Podcast_1589319728_ee42ff93bf_track_files);
            // Restores the refresh spinner when an expansion started earlier is still running.
            if (Podcast_1589319728_ee42ff93bf_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Set the volume buttons to begin controlling the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ads
        LinearLayout contentAdView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdView);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded once per create.
            displayRotation = display.getRotation();
        }
    }

    private static String eventName() {
        // Produces "podcast_event".
        return "Podcast".toLowerCase() + "_" + "event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a change made in the preferences screen takes effect when the
        // user returns.
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Connect to the service(s)
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
            // Player type 2 is the value this screen sets on the service everywhere.
            intent.putExtra(EXTRA_PLAYER_TYPE, 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent(ACTION_AUDIOCACHE_START, null, getApplicationContext(), AudioCacheService.class);
            // Starting as well as binding keeps the cache service running after onStop unbinds, so
            // downloads can continue without this screen.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null) {
            // Already bound, for example when onStop never ran, so the service is only re-pointed
            // at the shared cache.
            cacheService.switchCache(AUDIO_CACHE_FILE);
            cacheService.mergeAndDelete(CACHE_KEY);
        }

        // Register the Android BroadcastReceivers
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_DOWNLOADED);
            filter.addAction(ACTION_STATUS_CHANGED);
            filter.addAction(ACTION_ALREADY_IN_CACHE);
            filter.addAction(ACTION_DELETED);
            filter.addAction(ACTION_LOADED);
            filter.addAction(ACTION_CANCELLED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
            filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_AUDIO_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(ACTION_PLAYLIST_SAVED);
            filter.addAction(ACTION_PLAYLIST_EXPANDED);
            filter.addAction(ACTION_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloading on restart applies only to manager-backed playlists.
        if (!playlistExpandable) return;
        AdHelper.refresh();
        LoadStatus status = Podcast_1589319728_ee42ff93bf_PlaylistManager.readStatus(this);
        // An EXPANDED status restarts the expansion. SAVED reloads the file with the one-day max
        // age. Any other status leaves the current list as it is.
        if (status == LoadStatus.EXPANDED) launchPlaylistExpand();
        else if (status == LoadStatus.SAVED) loadPlaylist(86400000L);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position and player state are saved on every pause, so restoreListScroll can
        // return to the same row.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdView);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // The save is skipped while the manager is already saving or expanding, because the
            // expansion saves its own result (EXTRA_SAVE_AFTER_EXPANDING).
            if (!Podcast_1589319728_ee42ff93bf_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheTask != null) {
            // The task is cancelled before unbinding, so its loops stop at the next item rather
            // than working on with services this screen has let go.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        // The adapter's cache reference is dropped before unbinding, so rows never read a service
        // this screen has released.
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCache(null);

        // Runs before cacheService is nulled below, so the save request still receives the bound
        // instance, or null if the bind never completed.
        AudioCacheService.requestSave(this, cacheService);

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // titleView and seekBar are looked up again on demand after the next start.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels an in-flight metadata lookup so its callback does not arrive after the activity
        // is gone.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending lookup item is saved so onCreate can tell a fetch was under way.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is open. Otherwise
        // the stored value is saved as it stands.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState (Bundle inState) {
        super.onRestoreInstanceState(inState);
    }


    // ************************************************************************
    //                               Playlist
    // ************************************************************************


    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, this, Podcast_1589319728_ee42ff93bf_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_SAVE, null, this, Podcast_1589319728_ee42ff93bf_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        // The playlist travels through the manager's static slot, not the intent, so it must be
        // set before startService.
        Podcast_1589319728_ee42ff93bf_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void launchPlaylistExpand() {
        // Built on the application context, so the request does not hold a reference to this
        // activity.
        Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(), Podcast_1589319728_ee42ff93bf_PlaylistManager.class);

        // Seeds the manager with an empty playlist carrying this screen's id, modes and detail
        // class. The service fills it from the resource arrays named below.
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.id = PLAYLIST_CODE;
        builder.source = PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.detailActivityClass = EPISODE_CLASS;
        Podcast_1589319728_ee42ff93bf_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Podcast_1589319728_ee42ff93bf_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Podcast_1589319728_ee42ff93bf_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Podcast_1589319728_ee42ff93bf_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Podcast_1589319728_ee42ff93bf_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        // The manager saves after expanding, so a later load within a day can skip the expansion.
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter and later calls swap its playlist. It then restores the
     * list scroll and runs the same once-only auto-play rule as onServiceConnected. Whichever of
     * the two runs first with both a playlist and a service does the auto-play.
     */
    private void updateAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast_1589319728_ee42ff93bf));
        }
        else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null)
                    adapter.setCache(cacheService);
            }
        }

        restoreListScroll();
        // Without a playlist or a bound service there is nothing to start. autoPlayTrack and
        // initialLoad stay set, so onServiceConnected can use them later.
        if (playlist == null || audioService == null) return;

        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                playTrack(autoPlayTrack);
            autoPlayTrack = -1;
        }
        else if (!initialLoad) return;
        else {
            boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                playTrack(0);
        }
        initialLoad = false;
    }

    @Override
    public final void openEpisode(int position) {
        // Negative positions, such as NO_POSITION, are ignored.
        if (position < 0) return;
        Intent targetIntent = new Intent(this, Podcast_1589319728_ee42ff93bf_Episode.class);
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        targetIntent.putExtra("TRACK_INDEX", position);
        // The episode screen gets the playlist through the manager's static slot, so it shows the
        // same object.
        Podcast_1589319728_ee42ff93bf_PlaylistManager.setCurrentPlaylist(playlist);
        // The interstitial is shown first. The factory supplies the episode intent to open
        // afterwards.
        AdHelper.showInterstitial(this, new EpisodeIntentFactory(this, targetIntent));
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is bound and holds a playlist that isSame considers this
        // screen's.
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    private void playTrack(int index) {
        // The index moves even if the method returns early below, so the list selection can change
        // without playback starting.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        // The item comes from the adapter, so nothing plays before updateAdapter has installed
        // one.
        if (item == null || audioService == null) return;

        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setCacheEnabled(true);

        // Built from the service's own play action and class, so the request goes to the instance
        // that is bound.
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra(EXTRA_TRACK_INDEX, index);
        if (cacheService != null) {
            // A saved progress of 0 or more resumes the episode there. A negative value adds no
            // seek and the track plays from the start.
            int seekTo = cacheService.getProgress(item.uri);
            if (seekTo >= 0)
                playIntent.putExtra(EXTRA_SEEK_TO, seekTo);
        }

        startService(playIntent);
        // Forces setTrackTitle to look the title view up again.
        titleView = null;

        // If the service was not bound yet, binding with the same intent delivers
        // onServiceConnected, which then syncs the playlist.
        if (!audioBound) {
            audioBindRequested = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Applies the mode to the service and to this screen's playlist, then stores its name so the
     * preference persists. An empty or null message shows no toast.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        // The file is named NAMESPACE + ".SoundBoardActivity", which gives
        // "com.ixlerel.dev17782.app715443.SoundBoardActivity".
        SharedPreferences p = getSharedPreferences(NAMESPACE + "." + "SoundBoardActivity", Activity.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(PREF_REPEAT_MODE, mode.name());
                // commit writes synchronously and finishes before the toast is shown.
                e.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0 && toastMessage != null && toastMessage.length() > 0) {
            // The toast is created once and then only has its text changed, so rapid taps update
            // one toast.
            if (lastToast == null) {
                lastToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (lastToast != null) {
                lastToast.setText(toastMessage);
                lastToast.show();
            }
        }
    }

    /** Both this screen's list and the player's are updated, since they can be separate objects. */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        if (audioService != null && audioService.getPlaylist() != null)
            audioService.getPlaylist().shuffleMode = mode;
        // Unlike setRepeatMode, a fresh toast is made each time.
        if (toastMessage != null && toastMessage.length() > 0)
            Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Precedence: this screen's playlist first, then the service, then SEQUENTIAL when neither
     * exists.
     */
    private ShuffleMode currentShuffleMode() {
        // Every playlist built, loaded or expanded here takes its shuffle mode from it.
        ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Scrolls to the row saved by savePlaybackState. With no saved value, the default of 0 is the
     * top of the list.
     */
    private void restoreListScroll() {
        SharedPreferences p = getPreferences(Activity.MODE_PRIVATE);
        if (p != null) {
            int listIndex = p.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION appears when no row is fully visible, for example with an empty list. It
            // is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences p = getPreferences(Activity.MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt(PREF_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        // The player state is stored by enum name, together with the current
                        // index.
                        e.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        e.putInt(PREF_NOW_PLAYING, playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    // Brings the service in line with a newly loaded or expanded playlist
    private void syncServicePlaylist(Playlist playlist) {
        // At both call sites the argument is this.playlist itself, freshly taken from the manager.
        // When the service holds a different playlist (not isSame), the method returns without
        // touching the service. With no service playlist, the list is handed over directly.
        if (audioService != null && playlist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.isLoggingEnabled();
                // An identical list needs no index repair, but its player state is still copied
                // below.
                if (!current.isIdentical(this.playlist)) {
                    if (!current.isSame(playlist))
                        return;
                    int index = current.getCurrentIndex();
                    // The old index is trusted only if it still points at the item the service is
                    // playing. Otherwise that item is searched for in the new list.
                    if (index == -1 ||
                            !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem potentialNowPlaying = audioService.getCurrentItem();
                        if (potentialNowPlaying != null) {
                            // Try finding exact instance first
                            index = playlist.indexOf(potentialNowPlaying);
                            if (index == -1)
                                // No? Then find a matching source path
                                index = playlist.indexOfUri(potentialNowPlaying.uri);
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list leaves its current index unchanged.
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                // The new list takes the service's play state, so rows show the correct playing or
                // paused status.
                playlist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }



    // ************************************************************************
    //                             Options Menu
    // ************************************************************************


    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // The share entry is either pinned to the action bar with its icon or removed. The refresh
        // entry is kept only when needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (optionsShareEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner start requested before the menu existed is applied now that
            // refreshMenuItem is known.
            if (startProgressWhenReady) startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem m;

        // Go To Current Track
        m = menu.findItem(R.id.goto_current_track);
        // goto_current_track is shown only when the service is playing this playlist and the list
        // has a current index.
        if (m != null) {
            boolean visible = false;
            boolean isPlayingPlaylist = false;
            if (playlist != null && audioService != null) {
                isPlayingPlaylist = playlist.isSame(audioService.getPlaylist());
                int nowPlaying = playlist.getCurrentIndex();
                visible = isPlayingPlaylist && nowPlaying != -1;
            }
            m.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // consumed decides whether super also sees the item. The shuffle entries leave it false.
        boolean consumed = false;
        Intent intent;

        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            // Opens the episode screen at the playing track. When nothing from this playlist is
            // current, a toast explains instead.
            case R.id.goto_current_track:
            {
                boolean played = false;
                if (playlist != null && audioService != null) {
                    boolean isPlayingPlaylist = playlist.isSame(audioService.getPlaylist());
                    int nowPlaying = playlist.getCurrentIndex();
                    if (isPlayingPlaylist && nowPlaying != -1) {
                        intent = new Intent(this, Podcast_1589319728_ee42ff93bf_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", nowPlaying);
                        Podcast_1589319728_ee42ff93bf_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        played = true;
                    }
                }
                if (!played)
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            // The repeat entries are handled only when a playlist exists. Otherwise they fall
            // through to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.shuffle_mode_on:
            {
                ShuffleMode mode = ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                consumed = true;
                break;
            // Prefers the service's now-playing text plus the current item's URI. Next it uses the
            // playlist's current item, and finally the app label.
            case R.id.share:
            {
                String nowPlayingText = "";
                if (audioService != null && audioService.isActive()) {
                    String prepared = audioService.getNowPlayingText();
                    // The service's placeholder "no track" text is not shared as if it were a
                    // title.
                    if (prepared != null && prepared.length() > 0 && !prepared.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, prepared);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText = nowPlayingText + " ";
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildShareText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, AppIconHelper.getLabel(this, appIconRes));

                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(i);

                consumed = true;
                break;
            }
            case R.id.refresh:
            {
                // The list position is saved first, so updateAdapter restores the same row when
                // the expanded playlist arrives.
                savePlaybackState();
                launchPlaylistExpand();
                eventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }
        }

        if (consumed)
            return true;
        return super.onOptionsItemSelected(item);
    }


    // ************************************************************************
    //                             Context Menu
    // ************************************************************************


    private static final class MenuGroup {
        /**
         * Context items use the group ID as the action and the item ID as the track position, and
         * onContextItemSelected reads them back that way. These values must therefore stay
         * distinct. SET_RINGTONE, SET_NOTIFICATION and SET_ALARM are gated by ringtoneEnabled,
         * notificationEnabled and alarmEnabled.
         */
        static final int SET_RINGTONE = 1;
        static final int SET_NOTIFICATION = 2;
        static final int SET_ALARM = 3;
        static final int SHARE = 4;
        static final int TRACK_INFO = 6;
        static final int DOWNLOAD_AND_STREAM = 11;
        static final int DOWNLOAD = 12;
        static final int CANCEL_DOWNLOAD = 13;
        static final int STREAM = 14;
        static final int PLAY = 15;
        static final int PAUSE = 16;
        static final int STOP = 17;
        static final int REWIND = 18;
        static final int DELETE = 19;
    }

    @Override
    public final void buildContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        boolean samePlaylist;
        boolean isSelectedTrack;
        AudioItem item = playlist.getItem(position);
        // The item's title is used as the menu header when available.
        if (item != null) menu.setHeaderTitle(item.title);
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Without a bound cache service, only the Share entry can be added.
        if (cacheService != null) {

            if (item == null || !item.isRemote() || item.isLocal() || cacheService.isCached(item.uri)) {
                samePlaylist = audioService != null && playlist.isSame(audioService.getPlaylist());
                isSelectedTrack = samePlaylist && playlist.isCurrentIndex(position);
                AudioService.PlayerState state = playlist.playerState;
                // Play is offered unless this row is the current track and is actually playing.
                if (!isSelectedTrack || state != AudioService.PlayerState.Playing) {
                    menu.add(MenuGroup.PLAY, position, Menu.NONE,
                            R.string.audio_context_menu_play);
                }
                if (isSelectedTrack) {
                    if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
                        menu.add(MenuGroup.PAUSE, position, Menu.NONE,
                                R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlayerState.Stopped) {
                        menu.add(MenuGroup.STOP, position, Menu.NONE,
                                R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(MenuGroup.REWIND, position, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                }
                else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(MenuGroup.REWIND, position, Menu.NONE,
                            R.string.audio_context_menu_rewind);
                }
                // Delete appears only for items with a cached file.
                if (item != null && cacheService.isCached(item.uri)) {
                    menu.add(MenuGroup.DELETE, position, Menu.NONE,
                            R.string.audio_context_menu_delete);
                }

            }
            else {
                CacheItem.Status status;
                if (downloadEnabled) {
                    status = cacheService.getStatus(item.uri);
                    // Downloads are offered only when the item is not queued, downloading,
                    // downloaded or playing. Download-and-play is also hidden while the item is
                    // streaming.
                    boolean enabled = status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING &&
                            status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING;
                    if (enabled) {
                        if (cacheService.getStatus(item.uri) != CacheItem.Status.STREAMING)
                            menu.add(MenuGroup.DOWNLOAD_AND_STREAM, position, Menu.NONE,
                                    R.string.audio_context_menu_download_and_play);
                        menu.add(MenuGroup.DOWNLOAD, position, Menu.NONE,
                                R.string.audio_context_menu_download);
                    }
                }
                status = cacheService.getStatus(item.uri);
                boolean downloading = status == CacheItem.Status.DOWNLOADING;
                if (downloading) {
                    menu.add(MenuGroup.CANCEL_DOWNLOAD, position, Menu.NONE,
                            R.string.audio_context_menu_cancel_download);
                }
                status = cacheService.getStatus(item.uri);
                // Stream is offered only when the item is not already streaming, downloading,
                // downloaded or playing.
                boolean streamable = status != CacheItem.Status.STREAMING && status != CacheItem.Status.DOWNLOADING &&
                        status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING;
                if (streamable) {
                    menu.add(MenuGroup.STREAM, position, Menu.NONE,
                            R.string.audio_context_menu_stream);
                }
                samePlaylist = audioService != null && playlist.isSame(audioService.getPlaylist());
                isSelectedTrack = samePlaylist && playlist.isCurrentIndex(position);
                // audioService is non-null here, because isSelectedTrack requires samePlaylist,
                // which requires a bound service.
                if (isSelectedTrack && audioService.isPlaying()) {
                    menu.add(MenuGroup.PAUSE, position, Menu.NONE,
                            R.string.audio_context_menu_pause);
                }
                if (isSelectedTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(MenuGroup.STOP, position, Menu.NONE,
                            R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(MenuGroup.REWIND, position, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                }
                else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(MenuGroup.REWIND, position, Menu.NONE,
                            R.string.audio_context_menu_rewind);
                }
            }

        }

        if (contextShareEnabled) {
            menu.add(MenuGroup.SHARE, position, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position and the group id is the action, as built in
        // buildContextMenu. NO_POSITION is passed to super.
        int index = item.getItemId();
        if (index != RecyclerView.NO_POSITION) {
            int menuGroup = item.getGroupId();

            switch (menuGroup) {
                case MenuGroup.SHARE: {
                    if (!contextShareEnabled) break;
                    Intent i = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null) {
                            String text = buildShareText(shareItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppIconHelper.getLabel(this, appIconRes));
                            i = new Intent(android.content.Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                    if (i != null)
                        startActivity(i);
                    break;
                }
                // Play and Stream both go through playTrack. Whether audio streams or plays from
                // cache is decided by the service and the cache.
                case MenuGroup.PLAY: {
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case MenuGroup.STREAM: {
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case MenuGroup.DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        // Only remote, non-live items are downloaded. A bound service is called
                        // directly, and otherwise the request goes by intent.
                        if (downloadItem != null && downloadItem.isRemote()) {
                            boolean liveStream = downloadItem.type.isLiveStream();
                            if (!liveStream) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(downloadItem.uri, false);
                                }
                                else {
                                    Intent downloadIntent = new Intent(ACTION_AUDIOCACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(EXTRA_FROM_URI, downloadItem.uri);
                                    downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                case MenuGroup.DOWNLOAD_AND_STREAM: {
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null && downloadItem.isRemote()) {
                            boolean liveStream = downloadItem.type.isLiveStream();
                            if (!liveStream) {
                                // A fresh request code keeps this pending intent distinct from
                                // others built for other tracks.
                                int requestCode = RequestCodes.next();
                                PendingIntent pending = createPlayPendingIntent(
                                        this, playlist, index, downloadItem.title, requestCode);
                                // A null pending intent means the play request could not be
                                // created, and a toast reports that the audio service could not be
                                // started.
                                if (pending != null) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(downloadItem.uri, false, true, pending);
                                    }
                                    else {
                                        Intent downloadIntent = new Intent(ACTION_AUDIOCACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra(EXTRA_FROM_URI, downloadItem.uri);
                                        downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                        downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pending);
                                        startService(downloadIntent);
                                    }
                                    eventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, android.widget.Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                case MenuGroup.CANCEL_DOWNLOAD: {
                    if (playlist != null && cacheService != null) {
                        AudioItem cancelItem = playlist.getItem(index);
                        if (cancelItem != null)
                            cacheService.cancelDownload(cancelItem.uri);
                    }
                    break;
                }
                case MenuGroup.PAUSE: {
                    if (audioService != null && playlist != null) {
                        // Pause and Stop act only when this row is the current track of the
                        // playlist the service is playing.
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case MenuGroup.STOP: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                case MenuGroup.REWIND: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the playing row, the player seeks to 0 and the saved progress is
                        // cleared. For any other row, only the saved progress is cleared, and only
                        // if the cache service is bound.
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            audioService.seekTo(0);
                            changed = true;
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                changed = true;
                            }
                        }

                        // Rows show progress, so the adapter is refreshed when anything was reset.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case MenuGroup.DELETE: {
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(index);
                        if (deleteItem != null) {
                            // Deletion is called directly when the cache service is bound and is
                            // sent by intent otherwise, matching the download path.
                            if (cacheService != null) {
                                cacheService.deleteCache(deleteItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent(ACTION_AUDIOCACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra(EXTRA_FROM_URI, deleteItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                case MenuGroup.TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(index);
                        if (infoItem != null) {
                            // The item is stored before showDialog, because onPrepareDialog reads
                            // it from this field.
                            trackInfoItem = infoItem;
                            // onPrepareDialog starts the fetch for trackInfoItem.
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                }
                case MenuGroup.SET_RINGTONE: {
                    // Each sound type is gated by its flag. When settings are writable, the flow
                    // goes straight to the storage permission. Otherwise the write-settings screen
                    // comes first, and onActivityResult continues from there.
                    if (!ringtoneEnabled) break;
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_CODE_WRITE_SETTINGS_FOR_RINGTONE, index);
                    }
                    else {
                        ensureWriteSettingsPermission(REQUEST_CODE_WRITE_SETTINGS_FOR_RINGTONE, index);
                    }
                    break;
                }
                case MenuGroup.SET_NOTIFICATION: {
                    if (!notificationEnabled) break;
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_CODE_WRITE_SETTINGS_FOR_NOTIFICATION, index);
                    }
                    else {
                        ensureWriteSettingsPermission(REQUEST_CODE_WRITE_SETTINGS_FOR_NOTIFICATION, index);
                    }
                    break;
                }
                case MenuGroup.SET_ALARM: {
                    if (!alarmEnabled) break;
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_CODE_WRITE_SETTINGS_FOR_ALARM, index);
                    }
                    else {
                        ensureWriteSettingsPermission(REQUEST_CODE_WRITE_SETTINGS_FOR_ALARM, index);
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Wraps buildPlayIntent for the service. Flags are 0, so a pending intent with the same
     * request code and intent is reused by the system.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String titleOverride, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, titleOverride);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a play request that carries the track index, player type 2, playlist id, manager
     * action prefix and an optional title. A second pending intent, for loading PLAYLIST_FILENAME
     * through the manager, is nested under EXTRA_PLAYLIST_LOAD_INTENT. Each call therefore takes
     * one more request code.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String titleOverride) {
        Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        intent.putExtra(EXTRA_PLAYER_TYPE, 2);

        if (playlist != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }

        intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Podcast_1589319728_ee42ff93bf_PlaylistManager.getActionPrefix());

        // An empty or null title adds no EXTRA_TITLE.
        if (titleOverride != null && !titleOverride.isEmpty())
            intent.putExtra(EXTRA_TITLE, titleOverride);

        Intent loadIntent = Podcast_1589319728_ee42ff93bf_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, pendingLoadIntent);

        return intent;
    }

    /**
     * Records the sound type and track, then either acts at once (permission already granted) or
     * requests the permission. The request code is the sound type, so onRequestPermissionsResult
     * knows which setAsRingtone call to make.
     */
    private void ensureStoragePermission(int type, int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog comes first. Only OK goes on
            // to the permission request. Cancel or dismiss clear the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast_1589319728_ee42ff93bf.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        // The return keeps the pending values for
                                        // onRequestPermissionsResult. The other dialog outcomes
                                        // fall through and clear them.
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        break;
                                }
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // The permission is already held, so the sound is set now and nothing is left pending.
            switch (type) {
                case REQUEST_CODE_WRITE_SETTINGS_FOR_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_WRITE_SETTINGS_FOR_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_WRITE_SETTINGS_FOR_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String mssg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons. The which argument tells OK from Cancel.
        new AlertDialog.Builder(this).setMessage(mssg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener((cancelListener)).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_FOR_RINGTONE:
                // An empty grantResults array, as when the request is interrupted, counts as not
                // granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_WRITE_SETTINGS_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_WRITE_SETTINGS_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need and, on OK, opens the system write-settings screen for this package.
     * onActivityResult then continues to ensureStoragePermission with the saved type and track.
     */
    private void ensureWriteSettingsPermission(int type, int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + NAMESPACE));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                break;
                        }
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        // Before API 23 (M) there is no per-app write-settings grant, so it is treated as
        // available.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? android.provider.Settings.System.canWrite(this) : true;
    }



    // ************************************************************************
    //                                Metadata
    // ************************************************************************

    /** The lookup is over: drops the task handle and the item waiting for its info. */
    void prepareTrackInfo() {
        currentTask = null;
        trackInfoItem = null;
    }

    /** Blanks the track-info fields, so that nothing of a previous item is shown. */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * May be called from a background task's callback, so all dialog and field work is posted to
     * the handler. A null info, or the shared TrackInfo.empty() instance (compared by reference),
     * shows only the item's title and description.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        prepareTrackInfo();
        if (handler != null) handler.post(new Runnable() {
            @Override public void run() {
                removeDialog(GETTING_TRACK_INFO_DIALOG);
                if (info != null && info != TrackInfo.empty()) {
                    String line = System.getProperty("line.separator");
                    // Example: item "Station" with song title "Tune" gives "Station", a blank
                    // line, then "Tune". With no song title, only "Station" is shown.
                    if (info.getSongTitle().length() > 0)
                        trackInfoTitle = item.title + line + line + info.getSongTitle();
                    else
                        trackInfoTitle = item.title;
                    StringBuilder buf = new StringBuilder();
                    // A non-zero serverStatus reads as online, and zero reads as offline.
                    buf.append(getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                    buf.append(line);
                    buf.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                    buf.append(line);
                    buf.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                    buf.append(line);
                    buf.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                    buf.append(line);
                    buf.append(getString(R.string.metadata_bitrate, info.bitrate));
                    trackInfoShoutcast = buf.toString();
                }
                else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // The dialog is shown after the fields are set, so onPrepareDialog's
                // refreshTrackInfoViews fills it with the new values.
                showDialog(TRACK_INFO_DIALOG);
                hasNewMetadataUrl(item.uri);
            }
        });
    }

    private boolean hasNewMetadataUrl(String url) {
        // True when the URL differs from lastBadHtml. For example, with lastBadHtml null, any
        // non-null URL counts as new. A null URL is never new.
        if (url == null) return false;
        if (!url.equals(lastBadHtml))
            return true;
        else
            return false;
    }

    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView((trackInfoView))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int button) {
                                // Closing the dialog clears the flag, so a later recreation does
                                // not reopen it or treat it as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog d = new ProgressDialog(this);
                dialog = d;
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling has effect only while a lookup runs. removeDialog discards
                        // this dialog, so the next lookup creates a new one.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Writes the track-info fields into the info dialog's views.
     */
    void refreshTrackInfoViews() {
        // Does nothing unless the dialog is flagged as showing and its view has been inflated.
        // Every optional section shows its heading, divider and text together when the value is
        // non-empty, and hides all three otherwise.
        if (!showingTrackInfo || trackInfoView == null) return;
        View view = null;

        // Title
        TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (text != null) {
            // The title is always shown, with a placeholder string when empty.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                text.setText(trackInfoTitle);
            else {
                text.setText(getString(R.string.track_has_no_title));
            }
        }

        // Artist
        view = trackInfoView.findViewById(R.id.artist_heading);
        View top = trackInfoView.findViewById(R.id.artist_line);
        text = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (view != null)
                view.setVisibility(View.VISIBLE);
            if (top != null)
                top.setVisibility(View.VISIBLE);
            if (text != null) {
                text.setText(trackInfoArtist);
                text.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (view != null)
                view.setVisibility(View.GONE);
            if (top != null)
                top.setVisibility(View.GONE);
            if (text != null)
                text.setVisibility(View.GONE);
        }

        // Album
        view = trackInfoView.findViewById(R.id.album_heading);
        top = trackInfoView.findViewById(R.id.album_line);
        text = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (view != null)
                view.setVisibility(View.VISIBLE);
            if (top != null)
                top.setVisibility(View.VISIBLE);
            if (text != null) {
                text.setText(trackInfoAlbum);
                text.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (view != null)
                view.setVisibility(View.GONE);
            if (top != null)
                top.setVisibility(View.GONE);
            if (text != null)
                text.setVisibility(View.GONE);
        }

        // Year
        view = trackInfoView.findViewById(R.id.year_heading);
        top = trackInfoView.findViewById(R.id.year_line);
        text = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (view != null)
                view.setVisibility(View.VISIBLE);
            if (top != null)
                top.setVisibility(View.VISIBLE);
            if (text != null) {
                text.setText(trackInfoYear);
                text.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (view != null)
                view.setVisibility(View.GONE);
            if (top != null)
                top.setVisibility(View.GONE);
            if (text != null)
                text.setVisibility(View.GONE);
        }

        // Shoutcast
        view = trackInfoView.findViewById(R.id.shoutcast_heading);
        top = trackInfoView.findViewById(R.id.shoutcast_line);
        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (view != null)
                view.setVisibility(View.VISIBLE);
            if (top != null)
                top.setVisibility(View.VISIBLE);
            if (text != null) {
                text.setText(trackInfoShoutcast);
                text.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (view != null)
                view.setVisibility(View.GONE);
            if (top != null)
                top.setVisibility(View.GONE);
            if (text != null)
                text.setVisibility(View.GONE);
        }

        // Description
        view = trackInfoView.findViewById(R.id.description_heading);
        top = trackInfoView.findViewById(R.id.description_line);
        text = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (view != null)
                view.setVisibility(View.VISIBLE);
            if (top != null)
                top.setVisibility(View.VISIBLE);
            if (text != null) {
                text.setText(trackInfoDescription);
                text.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Posted so the scroll runs after the new text has been laid out. Scrolling
                    // before layout could stop short of the saved offset.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else {
            if (view != null)
                view.setVisibility(View.GONE);
            if (top != null)
                top.setVisibility(View.GONE);
            if (text != null)
                text.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG: {
                refreshTrackInfoViews();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG: {
                final AudioItem item = trackInfoItem;
                if (item == null) {
                    // With no item to look up, the progress dialog is removed through a post,
                    // after showDialog has finished with it.
                    if (handler != null) handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                    break;
                }

                if (item.type.isLiveStream()) {
                    // Remote metadata is fetched only for a URL that differs from lastBadHtml. For
                    // the same URL, empty info is shown at once, with the title and description
                    // only.
                    if (hasNewMetadataUrl(item.uri)) {
                        trackInfoItem = item;
                        AudioTaskCallback<TrackInfo> listener = new AudioTaskCallback<TrackInfo>() {
                            @Override public void onTaskComplete(TrackInfo result) {
                                showTrackInfo(item, result);
                            }
                        };
                        RemoteDownloadTask remoteTask = new RemoteDownloadTask(listener);
                        currentTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    AudioTaskCallback<TrackInfo> listener = new AudioTaskCallback<TrackInfo>() {
                        @Override public void onTaskComplete(TrackInfo result) {
                            showTrackInfo(item, result);
                        }
                    };
                    if (item.isAsset()) {
                        AssetLoadTask assetTask = new AssetLoadTask(listener);
                        currentTask = assetTask;
                        try {
                            String source = item.uri;
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3". An empty
                            // or null folder opens "a.mp3" as it is.
                            String folder = playlist.folder;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + source : source;
                            final AssetFileDescriptor[] fileDescriptor =
                                    new AssetFileDescriptor[] { getAssets().openFd(path) };
                            assetTask.execute(fileDescriptor);
                        }
                        catch (IOException e) {
                            // A missing asset clears the lookup state and shows the dialog without
                            // metadata, posted so it runs after the current dialog preparation.
                            e.printStackTrace();
                            currentTask = null;
                            trackInfoItem = null;
                            if (handler != null) handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                    }
                    else {
                        // Items that are neither live streams nor assets have their metadata read
                        // over HTTP from their URI.
                        HttpMetadataTask httpTask = new HttpMetadataTask(listener);
                        currentTask = httpTask;
                        httpTask.execute(new String[] { item.uri });
                    }
                }
                break;
            }
        }
    }

    // ************************************************************************
    //                             Ringtone API
    // ************************************************************************

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen's result is handled here. If the grant now holds and a
        // sound request is pending, the flow continues to the storage permission step. Otherwise
        // the pending values are dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Listens for SetRingtoneService's success and error broadcasts while the screen is started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        // Called when the BroadcastReceiver gets an Intent it's registered to
        // receive
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_RINGTONE_SET.equals(action)) {
            }
            else if (ACTION_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    private boolean hasTelephony() {
        // If no TelephonyManager is available, the device is assumed able to ring. Only
        // PHONE_TYPE_NONE counts as having no telephony.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null)
            return true;
        int phoneType = tm.getPhoneType();
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            return false;
        return true;
    }

    /**
     * Checks in order: external storage mounted, a valid item, not a live stream, and telephony
     * for the ringtone type. Then it hands the item, its asset folder and the sound type to
     * SetRingtoneService. Each failed check shows a toast naming the sound type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), android.widget.Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), android.widget.Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, android.widget.Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra(EXTRA_AUDIO_ITEM, item);
                intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
                startService(intent);
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
    }

    private String ringtoneTypeName(int type) {
        // Accepts only the three RingtoneManager types used here and throws
        // IllegalArgumentException for any other value.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Formats an item as "Title (Artist, Album, Date) uri" inside the listening_to string, leaving
     * out absent parts. An item without a title shares only its URI, and a null item gives
     * listening_to with empty text.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        // Dates are parsed by DateParser and formatted as an abbreviated date in
                        // the device's locale.
                        if (hasDate)
                            details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasDate)
                            details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    else if (hasDate) {
                        details = details + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = details + ")";
                }
                // The title is non-empty in this branch, so a space always separates it from the
                // URI. Example: "Ep 1 (Host)" followed by a space and the URI.
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            }
            else {
                String source = item.uri;
                if (source != null && source.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        // Called when the BroadcastReceiver gets an Intent it's registered to
        // receive
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Make sure the event we're getting was intended for our playlist
            if (!isPlayingPlaylist())
                return;

            if (ACTION_STATE_CHANGED.equals(action)) {
                String stateString = intent.getStringExtra(EXTRA_STATE);
                // A state change refreshes every row, so playing and paused markers move to the
                // right track.
                int typeValue = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if (ACTION_POSITION_CHANGED.equals(action)) {
                if (seekBar == null)
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null) {
                    int seekValue = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    // audioService is non-null here, because isPlayingPlaylist returned true. The
                    // bar's maximum is set from the service's duration on each position update.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(seekValue);
                    if (currentTimeView == null)
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.formatTime(seekValue));
                }
            }
            else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
            }
            else if (ACTION_TRACK_CHANGED.equals(action)) {
            }
            else if (ACTION_AUDIO_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // Audio errors replace the track title line. setTrackTitle stores the text so it
                // survives recreation.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        // Called when the BroadcastReceiver gets an Intent it's registered to
        // receive
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (ACTION_STATUS_CHANGED.equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if (ACTION_DOWNLOADED.equals(action) || ACTION_ALREADY_IN_CACHE.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null)
                        playlist.indexOfUri(fromUri);
                }
            }
            else if (ACTION_DELETED.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // A toast appears only when the deleted URI belongs to this playlist.
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1)
                        Toast.makeText(Podcast_1589319728_ee42ff93bf.this, R.string.downloaded_file_deleted, android.widget.Toast.LENGTH_LONG).show();
                }
            }
            else if (ACTION_LOADED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only loads of the shared file or this screen's file restart reconciliation.
                // Other cache files are ignored.
                if (filename != null && (filename.equals(AUDIO_CACHE_FILE) || filename.equals(CACHE_KEY))) {
                    if (cacheTask != null)
                        cacheTask.cancel(true);
                    cacheTask = new CacheUpdateTask();
                    if (cacheTask != null)
                        cacheTask.execute();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if (ACTION_CANCELLED.equals(action)) {
            }
            else if (ACTION_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null && errorMessage.length() > 0)
                    Toast.makeText(Podcast_1589319728_ee42ff93bf.this, errorMessage, android.widget.Toast.LENGTH_LONG).show();
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        // Called when the BroadcastReceiver gets an Intent it's registered to
        // receive
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Computed before this.playlist is replaced, so it compares the service against
                // the previous list. It is also true when the service holds no playlist.
                final boolean playingPlaylist = Podcast_1589319728_ee42ff93bf.this.audioService != null &&
                        (Podcast_1589319728_ee42ff93bf.this.audioService.getPlaylist() == null ||
                                Podcast_1589319728_ee42ff93bf.this.audioService.getPlaylist().isSame(Podcast_1589319728_ee42ff93bf.this.playlist));
                final RepeatMode repeatMode = RepeatMode.OFF;
                // Read before the field changes, so the old list's shuffle mode carries over to
                // the new one.
                final ShuffleMode shuffleMode = currentShuffleMode();

                Playlist playlist = Podcast_1589319728_ee42ff93bf_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast_1589319728_ee42ff93bf.this.playlist = playlist;
                    Podcast_1589319728_ee42ff93bf.this.playlist.repeatMode = repeatMode;
                    Podcast_1589319728_ee42ff93bf.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Podcast_1589319728_ee42ff93bf.this.playlist);

                    updateAdapter();
                    // Only the loaded list is saved back here. An expansion already saves through
                    // EXTRA_SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (playingPlaylist) {
                        Podcast_1589319728_ee42ff93bf.this.audioService.setPlaylist(Podcast_1589319728_ee42ff93bf.this.playlist);
                        Podcast_1589319728_ee42ff93bf.this.audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // A missing or too old saved playlist is rebuilt from the resource arrays.
                launchPlaylistExpand();
            }
            else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                final boolean playingPlaylist = Podcast_1589319728_ee42ff93bf.this.audioService != null &&
                        (Podcast_1589319728_ee42ff93bf.this.audioService.getPlaylist() == null ||
                                Podcast_1589319728_ee42ff93bf.this.audioService.getPlaylist().isSame(Podcast_1589319728_ee42ff93bf.this.playlist));
                final RepeatMode repeatMode = RepeatMode.OFF;
                final ShuffleMode shuffleMode = currentShuffleMode();

                Playlist playlist = Podcast_1589319728_ee42ff93bf_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast_1589319728_ee42ff93bf.this.playlist = playlist;
                    Podcast_1589319728_ee42ff93bf.this.playlist.repeatMode = repeatMode;
                    Podcast_1589319728_ee42ff93bf.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Podcast_1589319728_ee42ff93bf.this.playlist);

                    updateAdapter();
                    if (playingPlaylist) {
                        Podcast_1589319728_ee42ff93bf.this.audioService.setPlaylist(Podcast_1589319728_ee42ff93bf.this.playlist);
                        Podcast_1589319728_ee42ff93bf.this.audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                // The spinner stops after an expansion even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if (ACTION_PLAYLIST_SAVED.equals(action)) {
            }
            else if (ACTION_PLAYLIST_ERROR.equals(action)) {
                String statusText = intent.getStringExtra(EXTRA_STATUS);
                if (statusText != null) {
                    // The status extra must be a LoadStatus constant name, because valueOf throws
                    // IllegalArgumentException for any other text.
                    LoadStatus status = LoadStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Reconciles the cache service's per-URI records with the files on disk and with what the
     * audio service is playing. It runs on a background thread and reads the two services once,
     * since onStop and onDestroy clear their fields. onStop cancels it, and both loops stop at the
     * next item once cancelled.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {

        public CacheUpdateTask() {
            super();
        }

        @Override
        protected final Boolean doInBackground(Void... params) {

            // Becomes true when any record's flag or status changes. onPostExecute refreshes the
            // list only in that case.
            boolean changed = false;
            final AudioCacheService cacheService = Podcast_1589319728_ee42ff93bf.this.cacheService;
            final AudioService audioService = Podcast_1589319728_ee42ff93bf.this.audioService;
            // Nothing is reconciled without both a playlist and a bound cache service. A bound
            // audio service adds the play-status pass.
            if (playlist != null && cacheService != null) {
                // When storage is not available, fileAvailable is always false, so every record
                // flagged downloaded loses that flag on this pass.
                final boolean storageReady = CachePrefs.isAvailable();
                final boolean downloadAllowed = CachePrefs.isAvailable();
                AudioItem current = null;

                if (audioService != null) {
                    // When the service is playing another playlist, current is AudioItem.empty(),
                    // and every row's stale PLAYING or STREAMING status is reset below.
                    boolean atActiveTrack = playlist.isSame(audioService.getPlaylist());
                    if (atActiveTrack)
                        current = audioService.getCurrentItem();
                    else
                        current = AudioItem.empty();

                    boolean fileAvailable;
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            CacheItem cacheItem = null;
                            String source = item.uri;
                            boolean activeTrack = item.isSameAs(current);
                            if (cacheService.containsItem(source)) {
                                cacheItem = cacheService.getItem(source);
                                // A record flagged as downloaded whose file is gone loses the
                                // flag. A record with status DOWNLOADED but no flag gains the flag
                                // if its file exists, and otherwise is reset to NONE.
                                if (cacheItem.downloaded) {
                                    fileAvailable = storageReady && cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileAvailable) {
                                        cacheService.setItemFlag(source, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        fileAvailable = storageReady && cacheService != null && cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (fileAvailable)
                                            cacheService.setItemFlag(source, true);
                                        else
                                            cacheService.setStatus(source, CacheItem.Status.NONE);
                                        changed = true;
                                    }
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued remote, non-live items are handed back to downloadFile,
                                // so queued downloads resume once storage is available.
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri, false);
                                    }
                                }
                                else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    // PLAYING or STREAMING on any row other than the track
                                    // actually playing from this playlist becomes STOPPED.
                                    if (!atActiveTrack || !activeTrack) {
                                        cacheService.setStatus(source, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The playing row gets STREAMING or PLAYING while audio runs and
                            // PAUSED while paused. When the player is stopped, this row's status
                            // is left as it is.
                            if (atActiveTrack && activeTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        cacheService.setStatus(source, CacheItem.Status.STREAMING);
                                    else
                                        cacheService.setStatus(source, CacheItem.Status.PLAYING);
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setStatus(source, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no audio service bound, only the file checks run. Play statuses are not
                    // touched.
                    boolean fileAvailable;
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            CacheItem cacheItem = null;
                            String source = item.uri;
                            if (cacheService.containsItem(source)) {
                                cacheItem = cacheService.getItem(source);
                                if (cacheItem.downloaded) {
                                    fileAvailable = storageReady && cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileAvailable) {
                                        cacheService.setItemFlag(source, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        fileAvailable = storageReady && cacheService != null && cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (fileAvailable)
                                            cacheService.setItemFlag(source, true);
                                        else
                                            cacheService.setStatus(source, CacheItem.Status.NONE);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }


    @Override protected void onToolbarSwatchReady(final int normalId, final int compatId) {
        // Swatches equal to DEFAULT_COLOR are ignored, so the previous toolbarColor stays.
        if (normalId != DEFAULT_COLOR) toolbarColor = normalId;
    }

    private int toolbarColor;


    private void setTrackTitle(String message) {
        // statusText is stored so onSaveInstanceState can carry it and onCreate can restore it.
        // The view is looked up lazily because onStop and playTrack clear titleView.
        statusText = message;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(message);
    }

    private TextView titleView;

    // ************************************************************************
    //                             Buttons
    // ************************************************************************

    @Override public void onClick(View v) {
        if (v != null) {
            Intent intent = null;
            int resIdId = v.getId();
            if (resIdId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play starts at the playlist's current index, or at 0 with no playlist. The
                    // service is given this playlist first, so the index refers to it.
                    int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(EXTRA_TRACK_INDEX, startIndex);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 2);
                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (resIdId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (resIdId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (resIdId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        // The service is not playing this list, so only the selection moves and
                        // the rows are redrawn to show it.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                }
            }
            else if (resIdId == R.id.next) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                }
            }

            else if(resIdId == R.id.indicator_shuffle){
                String message;
                // Toggles between SEQUENTIAL and SHUFFLE based on currentShuffleMode, with a toast
                // naming the new mode.
                if (currentShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    ShuffleMode mode = ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(mode, message);
                }
                else  {
                    ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(mode, message);
                }
            }
            else if(resIdId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist, the
                // starting point is OFF, so the first tap selects ONE_TRACK.
                RepeatMode currentRepeat = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (currentRepeat){
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }

        }
    }

    private void startRefreshAnimation() {
        // If the refresh item exists, its action view is expanded now. Otherwise the request is
        // stored in startProgressWhenReady for onCreateOptionsMenu to apply.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Collapses the action view if present and clears any deferred start, so a later menu
        // rebuild does not restart the spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override protected String getActivityTypeForAnalytics() {
        // Screen type string reported to analytics. getActivityTitleForAnalytics supplies the
        // localised title.
        return "Podcast";
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1589319728_ee42ff93bf_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override protected void onUserLeaveHint() {
    }
}
