/*
 * Drives one MediaPlayer for the screens that bind to it. Screens set the playlist and options
 * through the binder and send PLAY, PAUSE, STOP, PREVIOUS and NEXT as start commands; handlePlay
 * resumes, restarts, or, for a request naming a playlist it does not hold, has that playlist's
 * manager load it and waits for the PLAYLIST_LOADED broadcast. playTrack builds a new player per
 * track, setSource picks the downloaded copy, the asset or the address, and the prepared,
 * completion and error listeners move the state. Every state change goes through setState, which
 * mirrors it into the playlist and the episode's cache record, broadcasts it, and keeps the
 * service in the foreground while preparing or playing.
 */
package com.ixlerel.dev17782.app715443;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * The player every audio screen binds to. A screen hands it a {@link Playlist} (through the binder) and sends it
 * play, pause, stop, previous and next as intents; it plays the tracks with a MediaPlayer (a live stream, a remote
 * file, an asset, or the downloaded copy of an episode when the cache is enabled and holds it), goes on at a
 * track's end by the playlist's repeat and shuffle modes, and tells the screens what it does with local broadcasts.
 * While it plays, a notification leads back to the screen of the playing playlist.
 */
public class AudioService extends Service {

    private static final String TAG = "AudioService";
    /**
     * Prefix shared by the action, broadcast and extra names below.
     */
    private static final String P = "com.ixlerel.dev17782.app715443.";

    public static final String ACTION_START = P + "audio.action.START";
    public static final String ACTION_PLAY = P + "audio.action.PLAY";
    public static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    public static final String ACTION_STOP = P + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = P + "audio.action.NEXT";

    public static final String BROADCAST_STATE_CHANGED = P + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_ERROR = P + "broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    public static final String EXTRA_SEEK_TO = P + "extra.SEEK_TO";
    public static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = P + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = P + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = P + "extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = P + "extra.CURRENT_ITEM";
    public static final String EXTRA_SEEK_POSITION = P + "extra.SEEK_POSITION";
    public static final String EXTRA_FILE = P + "extra.FILE";
    public static final String EXTRA_NOW_PLAYING_TEXT = P + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";
    /** The key under which the playlist managers send the playlist id in their broadcasts. */
    static final String MANAGER_EXTRA_PLAYLIST_ID = P + "PlaylistManager.extra.PLAYLIST_ID";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 7154;

    /** The player's state; its name travels in the STATE extra. */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /** The playlist a playlist manager loaded last, so that a play request can pick it up by id. */
    static volatile Playlist loadedPlaylist;
    /** The playlist a playlist manager handed over when it finished an expansion. */
    static volatile Playlist expandedPlaylist;

    /**
     * Only the latest loaded playlist is kept; the loadAndPlay receiver checks its id, so a load
     * for another playlist does not start playback.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }

    /** The kind of screen that drives the player (2: podcast, 3: radio); sent back in STATE_CHANGED. */
    public int playerType;
    /** The index in the playlist of the track the player holds, -1 when none. */
    public int currentIndex = -1;

    /**
     * Null until a screen calls setPlaylist; every command that uses it checks for null first.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    /**
     * True only between onPrepared and releasePlayer; position, duration and seeking read the
     * player only while it is set.
     */
    private boolean prepared;
    /**
     * Set by setSource for each track; chooses PLAYING or STREAMING for the cache record and backs
     * isStreaming and isPlayingLocally.
     */
    private boolean playingLocally;
    private boolean cacheEnabled = true;
    /**
     * Set by a Pause that arrives while preparing; onPrepared then pauses instead of starting.
     */
    private boolean pauseWhenPrepared;
    /**
     * Where onPrepared seeks to; never negative, and 0 means no seek.
     */
    private int pendingSeek;
    private String nowPlayingText = "";

    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;
    private BroadcastReceiver playlistLoadedReceiver;
    /**
     * Created with the service on the main thread, so posted work runs there, in turn with
     * broadcast delivery.
     */
    private final Handler handler = new Handler();

    /**
     * An episode screen's Play in "download it first" mode asks the cache for the download with autoplay and no
     * play intent of its own: once it is downloaded, the player plays it, when it is in the playlist it holds, from
     * the position the cache saved for it.
     */
    private final BroadcastReceiver downloadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String uri = intent.getStringExtra(P + "extra.FROM_URI");
            // Only autoplay downloads that bring no AUTOPLAY_INTENT of their own are handled here.
            if (!intent.getBooleanExtra(P + "extra.AUTOPLAY", false) || intent.hasExtra(P + "extra.AUTOPLAY_INTENT")) {
                return;
            }
            // After the cache's own receiver has recorded the downloaded copy.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The downloaded episode plays only when it is in the held playlist; without a
                    // bound cache service it starts at 0.
                    int index = playlist != null ? playlist.indexOfUri(uri) : -1;
                    if (index != -1) {
                        playTrack(index, cacheService != null ? cacheService.getProgress(uri) : 0);
                    }
                }
            });
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Any other binder type leaves cacheService null, and the player then streams instead
            // of using downloaded copies.
            if (binder instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The downloaded episodes are known to the cache service; the binding follows it while it runs.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, 0);
        IntentFilter downloaded = new IntentFilter(P + "FileDownloader.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(downloadedReceiver, downloaded);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing; START_NOT_STICKY keeps the system from
        // recreating the service after it is killed.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous() and next() return false when there is nowhere to move, and then nothing
            // new plays.
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL marks a user request, unlike the AUTOMATIC advance in onCompletion, so the
            // playlist can treat the two differently.
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                playTrack(playlist.getCurrentIndex(), 0);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player goes first, then the pending load and the download receiver; posted runnables
        // are cleared so none runs after destroy, and the cache binding is dropped last.
        releasePlayer();
        cancelPendingLoad();
        broadcastManager.unregisterReceiver(downloadedReceiver);
        handler.removeCallbacksAndMessages(null);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The list the play, previous and next requests refer to; the track playing now plays on. */
    public void setPlaylist(Playlist playlist) {
        // The player is not touched: currentIndex still refers to the track playing now until the
        // next playTrack.
        this.playlist = playlist;
    }

    /**
     * False drops an automatic start still waiting for its playlist (play after a download): the screen that
     * hands over its playlist decides what plays.
     */
    public void setAutoPlay(boolean autoPlay) {
        // true changes nothing; only false has an effect.
        if (!autoPlay) {
            cancelPendingLoad();
        }
    }

    /** Whether a track that the episode cache holds is played from its downloaded copy. */
    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Ignored while no playlist is held.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported while no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** Holds a track: preparing, playing or paused. */
    public boolean isActive() {
        return state != PlayerState.Stopped;
    }

    /** The track is prepared, so its position and duration can be read. */
    public boolean isPlayerReady() {
        return prepared;
    }

    /** The track comes over the network. */
    public boolean isStreaming() {
        return isActive() && !playingLocally;
    }

    /** The track comes from the device: the downloaded copy, a local file or an asset. */
    public boolean isPlayingLocally() {
        return isActive() && playingLocally;
    }

    /** The track the player holds, {@link AudioItem#empty()} when none. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    /** The title of the track the player holds, "" when none. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The position in ms, -1 while no track is prepared. */
    public int getPosition() {
        // releasePlayer clears prepared before the player, so the player is non-null whenever
        // prepared is true.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The length in ms, -1 while no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Moves the track playing or paused to the position in ms; one still preparing starts there. */
    public void seekTo(int ms) {
        // While preparing, the position replaces the one playTrack got; live streams are never
        // sought, and a stopped player ignores the call.
        if (state == PlayerState.Preparing) {
            pendingSeek = ms;
        } else if (prepared && !currentItem.isStreamOnly()) {
            player.seekTo(ms);
            broadcastPosition(ms);
        }
    }

    private void handlePlay(Intent intent) {
        // The type changes only when the extra is present; otherwise the earlier one is kept.
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // The manager is asked only when the request carries both the id and the load intent and
        // the held playlist has another id; a missing seek (-1) later becomes 0.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // From a finished download: the screen's playlist is not here, so its manager loads it first.
            loadAndPlay(intent, playlistId, loadIntent, seekTo);
            return;
        }
        if (playlist == null) {
            return;
        }
        // Without an index the playlist's current track is meant.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        // A paused request for the same track resumes; a stopped player or another track plays
        // from the requested position; the same track while playing or preparing is left alone.
        // Playing index 2, PLAY for 2 does nothing, PLAY for 3 starts track 3.
        if (state == PlayerState.Paused && index == currentIndex && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            // The paused track goes on where it is; a screen's stored position may be older.
            resume();
        } else if (state == PlayerState.Stopped || index != currentIndex
                || !AudioItem.areSame(currentItem, playlist.getItem(index))) {
            playTrack(index, seekTo);
        }
    }

    private void loadAndPlay(Intent intent, final String playlistId, PendingIntent loadIntent, final int seekTo) {
        // Only one load waits at a time; a newer request replaces the older one's receiver.
        cancelPendingLoad();
        // Here the index defaults to 0, not the playlist's current one.
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
        final String title = intent.getStringExtra(EXTRA_TITLE);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent loaded) {
                // Both the broadcast's id and the static playlist's id must match, so a broadcast
                // for another playlist or a stale static leaves the receiver waiting.
                Playlist list = loadedPlaylist;
                if (!playlistId.equals(loaded.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID))
                        || list == null || !playlistId.equals(list.id)) {
                    return;
                }
                // Unregistering before playing makes this receiver act at most once.
                cancelPendingLoad();
                setPlaylist(list);
                playTrack(findTrack(list, index, title), seekTo);
            }
        };
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent drops the wait and reports the exception text as is.
            cancelPendingLoad();
            broadcastError(e.toString());
        }
    }

    /** The index, unless the feed has moved the titled track elsewhere since the request was made. */
    private static int findTrack(Playlist list, int index, String title) {
        // For index 4 with title "Ep 7": if a new episode has moved "Ep 7" to 5 and 4 is now "Ep
        // 6", the result is 5; with no title, or no match, 4 is kept.
        AudioItem item = list.getItem(index);
        if (title != null && (item == null || !title.equals(item.title))) {
            for (int i = 0; i < list.size(); i++) {
                if (title.equals(list.getItem(i).title)) {
                    return i;
                }
            }
        }
        return index;
    }

    private void cancelPendingLoad() {
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
            playlistLoadedReceiver = null;
        }
    }

    private void playTrack(int index, int seekTo) {
        AudioItem item = playlist.getItem(index);
        // An index with no item leaves everything as it was, including the track already playing.
        if (item == null) {
            return;
        }
        // The old player is released before the new track's state is set, so only one MediaPlayer
        // exists at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentIndex = index;
        currentItem = item;
        // A missing seek of -1 becomes 0.
        pendingSeek = Math.max(seekTo, 0);
        pauseWhenPrepared = false;
        // An item without a title shows its address.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        Intent changed = broadcast(BROADCAST_TRACK_CHANGED);
        changed.putExtra(EXTRA_TRACK_INDEX, index);
        send(changed);
        Intent text = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        send(text);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running while audio plays with the screen off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // The seek comes before start; a position of 0 and live streams are not sought.
                if (pendingSeek > 0 && !currentItem.isStreamOnly()) {
                    mp.seekTo(pendingSeek);
                }
                if (pauseWhenPrepared) {
                    // Paused while it was preparing: it waits, ready, for Play.
                    setState(PlayerState.Paused);
                    // stopForeground(false) keeps the notification but lets the service leave the
                    // foreground.
                    stopForeground(false);
                } else {
                    mp.start();
                    setState(PlayerState.Playing);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // At the end of a track the playlist decides, through AUTOMATIC and its modes,
                // whether another follows; otherwise stop() also ends the service.
                if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
                    playTrack(playlist.getCurrentIndex(), 0);
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail("MediaPlayer error " + what + "/" + extra);
                // Returning true marks the error as handled, so the completion listener is not
                // called as well.
                return true;
            }
        });
        try {
            setSource(item);
            // Preparing is broadcast and the notification shown before prepareAsync returns; the
            // rest happens in onPrepared.
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (Exception e) {
            Log.w(TAG, "Cannot play " + item.uri, e);
            // Any exception while setting the source, such as a missing asset, ends in fail with
            // the exception's message or, without one, its text.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /** The downloaded copy when the cache is on and holds it; else the stream, the file or the asset. */
    private void setSource(AudioItem item) throws Exception {
        // The downloaded copy is used only when the cache is enabled, the cache service is bound
        // and its record is downloaded; an empty path falls through to the other sources.
        String cached = cacheEnabled && cacheService != null && cacheService.isCached(item.uri)
                ? cacheService.getFilePath(item.uri) : "";
        playingLocally = cached.length() > 0 || item.isLocal();
        if (cached.length() > 0) {
            player.setDataSource(cached);
        } else if (item.isAsset()) {
            // Assets are opened inside the playlist's folder when it has one, otherwise by the
            // bare item address.
            String folder = playlist.folder;
            AssetFileDescriptor asset = getAssets().openFd(
                    folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
            try {
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            } finally {
                // The descriptor is closed in every case, also when setDataSource throws.
                asset.close();
            }
        } else {
            player.setDataSource(item.uri);
        }
    }

    private void fail(String message) {
        // Unlike stop(), the service keeps running after a failure, so it can take the next
        // request; the message shows the track's title and the cause.
        releasePlayer();
        Intent error = broadcast(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_unable_to_play,
                currentItem != null ? nowPlayingText : "", message));
        send(error);
        setState(PlayerState.Stopped);
        stopForeground(true);
    }

    private void broadcastError(String message) {
        Intent error = broadcast(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(error);
    }

    private void pause() {
        // Pause while preparing only sets the flag; while paused or stopped it does nothing.
        if (state == PlayerState.Preparing) {
            pauseWhenPrepared = true;
        } else if (state == PlayerState.Playing) {
            player.pause();
            // The position goes out before the state, so screens can keep where playback paused.
            broadcastPosition(player.getCurrentPosition());
            setState(PlayerState.Paused);
            stopForeground(false);
        }
    }

    private void resume() {
        // Reached only from handlePlay's paused branch; a track paused during preparation was
        // prepared but never started, and starts here.
        player.start();
        setState(PlayerState.Playing);
    }

    private void stop() {
        cancelPendingLoad();
        // STATE_CHANGED goes out only when a player existed; the foreground and the service end in
        // either case.
        if (player != null) {
            releasePlayer();
            setState(PlayerState.Stopped);
        }
        stopForeground(true);
        stopSelf();
    }

    private void releasePlayer() {
        // prepared is cleared even with no player, so getPosition and getDuration never read a
        // released one.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state too, so its screens can read it without asking the
            // service.
            playlist.playerState = newState;
        }
        // The episode's record follows the player, so that rows and menus show what plays.
        if (cacheService != null && currentItem != null && newState != PlayerState.Preparing) {
            // Preparing is not recorded; Paused gives PAUSED, Stopped gives STOPPED, and Playing
            // gives PLAYING for a local or downloaded source and STREAMING otherwise.
            cacheService.setStatus(currentItem.uri, newState == PlayerState.Paused ? CacheItem.Status.PAUSED
                    : newState == PlayerState.Stopped ? CacheItem.Status.STOPPED
                    : playingLocally ? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);
        }
        Intent changed = broadcast(BROADCAST_STATE_CHANGED);
        changed.putExtra(EXTRA_STATE, newState.name());
        changed.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // The whole item rides along as a Parcelable, so receivers know which track the state
        // belongs to.
        changed.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        send(changed);
        // Paused and Stopped leave the foreground in their callers, not here.
        if (newState == PlayerState.Preparing || newState == PlayerState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void broadcastPosition(int ms) {
        Intent position = broadcast(BROADCAST_POSITION_CHANGED);
        position.putExtra(EXTRA_SEEK_POSITION, ms);
        position.putExtra(EXTRA_FILE, currentItem.uri);
        send(position);
    }

    /**
     * Every broadcast carries CATEGORY_DEFAULT, so receivers' filters must add that category to
     * match.
     */
    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    /** The track's title over the playlist's; a tap opens the playlist's screen, told it comes from here. */
    private android.app.Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Created on every build from O on; creating a channel id that exists does not add a
            // second channel.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null ? playlist.title : null)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        String screen = playlist != null ? screenClassName(playlist) : "";
        if (screen.length() > 0) {
            Intent open = new Intent().setClassName(this, screen);
            open.putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT makes the latest build's intent replace the
            // extras of any earlier one.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    /**
     * The screen of a playlist: the one its classNameSuffix names (a screen code, or a whole class name for a
     * playlist named after its screen), else its item screen.
     */
    private static String screenClassName(Playlist playlist) {
        String code = playlist.classNameSuffix;
        if (code != null && code.length() > 0) {
            // A code with a dot is already a class name; "X1" becomes
            // "com.ixlerel.dev17782.app715443.X1", taking the package of this class.
            return code.indexOf('.') >= 0 ? code : AudioService.class.getPackage().getName() + "." + code;
        }
        // With neither name the notification gets no content intent.
        return playlist.className != null ? playlist.className : "";
    }
}
