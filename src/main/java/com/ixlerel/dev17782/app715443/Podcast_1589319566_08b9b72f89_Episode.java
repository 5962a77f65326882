/*
 * Shows one podcast episode from the shared playlist and lets the user play, pause, seek,
 * download, delete or share it. onStart binds to an audio service and a cache service and
 * registers three local broadcast receivers, and onStop undoes all of it. The service callbacks
 * and receivers keep the seek bar, time labels, status text and menu items in step. trackIndex
 * names the episode on screen, while the playlist's current index and the service's currentIndex
 * name the one being played, so most playback actions first compare these. Download, Cancel and
 * Delete visibility is recomputed from cache status whenever a cache or download event concerns
 * the shown episode's URI.
 */
package com.ixlerel.dev17782.app715443;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast_1589319566_08b9b72f89_Episode extends AndromoActivity
{
    /**
     * Static, so shared by every instance of this activity. When false, onPrepareOptionsMenu hides
     * Download, Cancel and Delete, and the context menu leaves out the two download choices.
     */
    private static boolean downloadEnabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    // Activity
    int analyticsId = -1;
    /**
     * Index into playlist of the episode this screen shows, or -1 before loadTrack accepts an
     * index. loadTrack sets it only when the playlist has an item at the index, so it never points
     * at a missing item it was given. onSaveInstanceState saves it under "Track" and onCreate
     * restores it.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareEnabled = true;
    /**
     * Used by the Play button and context item 15. onStart reloads it from PodcastPreferences each
     * time, so a changed preference applies on return to this screen; context item 14 ignores it
     * and always streams.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * Created with the activity's main looper; the DELETED receiver posts a delayed status refresh
     * through it.
     */
    private final Handler handler = new Handler();
    // Tint color
    private int tintColor = 0xdfffffff;
    // Play button click listener
    private PlayClickListener playClickListener = new PlayClickListener();
    // Pause button click listener
    private PauseClickListener pauseClickListener = new PauseClickListener();
    // Connection to the audio service
    private boolean audioConnected;
    /**
     * Filled in onServiceConnected and cleared on disconnect and in onStop. It can stay null after
     * a connection if the binder's serviceRef yields null, so callers check it before each use.
     */
    private AudioService audioService;
    /**
     * Set just before bindService so a second onStart does not bind again while a connection is
     * outstanding. It is cleared only in onStop, which also unbinds when only a bind is pending.
     */
    private boolean audioBindPending;
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Reads the service from the binder's serviceRef. If that yields null the method
            // returns before audioConnected is set, so the next onStart may bind again only if the
            // pending flag has been cleared.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            final AudioService service = audioService;
            if (service == null)
                return;

            // Set only once a usable service is in hand, so startAndBind can skip rebinding and
            // just refresh the seek bar.
            audioConnected = true;

            // With the service now known, this restores the bar from the live player when it is on
            // this episode, or from stored cache progress otherwise.
            setupSeekBar();

            // Reconciles this screen's playlist with the service's. Possible outcomes: the service
            // is handed our list, the service's matching list is adopted, or a busy service keeps
            // its own list.
            if (playlist != null)
            {
                final Playlist serviceList = service.getPlaylist();
                // An empty or missing service playlist is replaced by ours, tagged with player
                // type 2, the same value this activity sends in PLAYER_TYPE extras and checks in
                // broadcasts.
                if (serviceList == null || serviceList.size() == 0)
                {
                    service.setPlaylist(playlist);
                    service.playerType = 2;
                }
                else
                {
                    // For the same playlist, the service's instance is adopted so getCurrentIndex
                    // and playerState read from the object the service updates.
                    if (playlist.isSame(serviceList))
                    {
                        playlist = serviceList;
                    }
                    else
                    {
                        // A different playlist that is preparing, playing or paused is left in
                        // place. Afterwards isPlaylistActive is false, so rewind, stop and seeking
                        // do nothing until Play hands our list over.
                        if (serviceList.playerState == AudioService.PlayerState.Preparing ||
                            serviceList.playerState == AudioService.PlayerState.Playing ||
                            serviceList.playerState == AudioService.PlayerState.Paused)
                        {
                            // The service is busy with its own playlist; leave it alone
                        }
                        else
                        {
                            // A different playlist that is idle is replaced by ours.
                            service.setPlaylist(playlist);
                            service.playerType = 2;
                        }
                    }
                }

                // In case new options were added, we need to update the menu
                supportInvalidateOptionsMenu();

                // Blink the current time if the player is paused on this track
                if (service != null && playlist.getCurrentIndex() == trackIndex && service.getPlayerState() == AudioService.PlayerState.Paused)
                {
                    // Matching the index alone is not enough to blink the time label: the
                    // playlist's current item must also be the same item the service holds,
                    // checked by isSameAs.
                    AudioItem playlistItem = playlist.getCurrentItem();
                    if (playlistItem != null)
                    {
                        if (playlistItem.isSameAs(service.getCurrentItem()))
                        {
                            startBlink();
                        }
                    }
                }
            }
            else
            {
                // No playlist yet, we simply synchronize the state.
                final Playlist serviceList = service.getPlaylist();
                // Without a playlist of our own, the service's list is adopted only when it is
                // non-empty, was set with player type 2 and names this activity. The match is
                // either the exact class name or a class name containing the suffix stored on the
                // playlist.
                if (serviceList != null && serviceList.size() > 0 &&
                    service.playerType == 2)
                {
                    final String className = Podcast_1589319566_08b9b72f89_Episode.this.getClass().getName();
                    final boolean proceed =
                            className.equals(serviceList.className) ||
                            className.contains(serviceList.classNameSuffix);
                    if (proceed)
                    {
                        playlist = serviceList;
                        // Shows the episode the adopted playlist is currently on.
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // audioBindPending is left as it is; onStop clears it along with unbinding.
            audioConnected = false;
            audioService = null;
        }
    };
    // Connection to the caching service
    private boolean cacheBound;
    private boolean cacheBindPending;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // cacheBound is set before the null check, so even a null service counts as bound and
            // onStop will unbind it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            final AudioCacheService service = cacheService;
            if (service == null)
                return;

            // The same two calls run in onStart when the service is already bound, so these cache
            // files are applied on every start whether or not a new connection was made.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast_1589319566_08b9b72f89_cache.dat");
            if (playlist != null)
            {
                // The episode's stored status is shown as soon as the cache is available; nothing
                // happens when the playlist has no item at trackIndex.
                final AudioItem item = playlist.getItem(trackIndex);
                if (item != null)
                {
                    updateCacheStatus(item.uri);
                    // Stored progress is restored only when the audio service is not on this
                    // episode. When it is, setupSeekBar and the position broadcasts supply the
                    // live position instead, and the stored value must not overwrite it.
                    if (audioService != null)
                    {
                        if (!playlist.isSame(audioService.getPlaylist()) ||
                            audioService.currentIndex != trackIndex)
                        {
                            updateCacheProgress(item.uri);
                        }
                    }
                    else
                    {
                        updateCacheProgress(item.uri);
                    }
                }
                // Update the Download and Cancel menu items
                updateDownloadButtons();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing the reference makes every cache-dependent check fall back to its unbound
            // behaviour.
            cacheBound = false;
            cacheService = null;
        }
    };
    // Broadcast receiver for the audio service
    private AudioServiceReceiver audioReceiver;
    // Broadcast receiver for the downloader service
    private FileDownloaderReceiver downloaderReceiver;
    // Broadcast receiver for the cache service
    private AudioCacheServiceReceiver cacheReceiver;
    // Blink feature
    private boolean blinkVisible;
    /**
     * Each tick flips the current time label: with blinkVisible false the first run hides it and
     * sets the flag, the next run shows it again. stopBlink forces the label back to visible so a
     * stop never leaves it hidden.
     */
    private BlinkRunner blinkTimer = new BlinkRunner(new Runnable()
    {
        @Override
        public void run()
        {
            // currentTimeText is found lazily by setCurrentTime, so before the first time update
            // there is nothing to blink.
            if (currentTimeText != null)
            {
                if (blinkVisible)
                {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Progress updater
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Polls the service once a second. The position is applied only when our playlist is
            // the service's and the service is on this episode. The loop ends when the service is
            // no longer playing, when onStop clears seekBar, or when the service reference is
            // cleared.
            if (seekBar != null && audioService != null)
            {
                if (audioService.isPlaying() || audioService.isPaused())
                {
                    boolean proceed = playlist != null && playlist.isSame(audioService.getPlaylist());
                    if (proceed)
                        proceed = audioService.currentIndex == trackIndex;
                    if (proceed)
                    {
                        final int currentPos = audioService.getPosition();
                        // A zero or negative position is shown as 0:00.
                        if (currentPos > 0)
                        {
                            seekBar.setProgress(currentPos);
                            setCurrentTime(TimeFormatter.formatTime(currentPos));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying())
                    {
                        // Posted on the seek bar view, so the next poll runs on the main thread.
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    // Playlist
    private Playlist playlist;
    // Layout members
    private ProgressBar downloadProgress;
    /**
     * View fields are looked up lazily. onStop clears seekBar and statusText, and getSeekBar,
     * setupSeekBar and resetProgress find the bar again.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The area around the buttons; updatePlayPauseButtons gives it whichever click listener
     * matches the current state, so tapping it toggles playback.
     */
    private View buttonsView;
    // Menu items
    private MenuItem gotoTrackItem;
    /**
     * The four menu items are captured in onCreateOptionsMenu and stay null until the menu exists;
     * every updater checks them before use.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;
    // Toolbar background color
    private int toolbarColor;

    @Override
    protected boolean isParentReachable()
    {
        // Passes this activity and the "material" key to the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The string array resource is returned as it stands.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The same title resource is used for the toolbar in onCreate.
        return getString(R.string.Podcast_1589319566_08b9b72f89_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // Returns false on every call.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        // The player controls are not part of this layout; onCreate inflates them into the
        // music_controls stub.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        // Returns true on every call.
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class must run first because setContentView and the toolbar are needed by the
        // lookups below.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Toolbar title
        setToolbarTitle(R.string.Podcast_1589319566_08b9b72f89_activity_title);

        // Inflate player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // setInflatedId(View.NO_ID) lets the inflated root keep whatever id the episode_controls
        // layout gives it rather than receiving a new one. If inflation yields nothing, the stub
        // is hidden.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up only if not already cached. Registering it for a context menu
        // makes a long press open onCreateContextMenu, so play, pause and the button area share
        // one menu.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        // Resolved once per instance; loadTrack passes it to AppIconHelper.getIconName.
        if (analyticsId == -1)
            analyticsId = AppIconHelper.getIconRes(this, "com.ixlerel.dev17782.app715443.Podcast_1589319566_08b9b72f89");

        // Restore the current track
        if (savedInstanceState != null)
        {
            // When the playlist has not been set yet, only trackIndex is restored here and onStart
            // loads that index.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
        }

        // Get the track index from the intent
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1589319566_08b9b72f89_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        // Content ad view
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Make sure hardware volume keys affect the media stream only
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set tint color
        applyColors(-1);
    }

    /**
     * A value of -1 means "resolve from the theme": the toolbar_theme attribute is resolved and
     * its control color taken. If the attribute resolves to 0, the previous tintColor is kept.
     * Because -1 as an int color is opaque white, opaque white cannot be passed in directly; it is
     * treated as a request for the theme color.
     */
    private void applyColors(int tintColor)
    {
        if (tintColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(Podcast_1589319566_08b9b72f89_Episode.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                this.tintColor = ThemeUtils.getControlColor(ThemeUtils.obtainTheme(Podcast_1589319566_08b9b72f89_Episode.this, toolbarTheme));
            }
        }
        else
        {
            this.tintColor = tintColor;
        }

        // Tint play button
        ImageView im = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps the icon's shape and replaces its color with the tint.
        if (im != null)
            im.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);

        // Tint pause button
        im = (ImageView) findViewById(R.id.pause);
        if (im != null)
            im.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);

        // Current time label
        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(this.tintColor);

        // Status text
        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null)
            tv.setTextColor(this.tintColor);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(this.tintColor);

        // Track label
        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null)
            tv.setTextColor(this.tintColor);

        // Date label
        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null)
            tv.setTextColor(this.tintColor);
    }

    /**
     * A background of -1 leaves the control and header backgrounds alone. The text color is still
     * applied, and -1 there falls back to the theme color inside applyColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor)
    {
        if (backgroundColor != -1)
        {
            LinearLayout ll;

            toolbarColor = backgroundColor;

            // The inflated controls and the header share the toolbar's background color.
            ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
            {
                ll.setBackgroundColor(toolbarColor);
            }

            ll = (LinearLayout) findViewById(R.id.episode_header);
            if (ll != null)
            {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(primaryTextColor);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The manager's current playlist is used only when none was set earlier, so an adopted
        // service playlist survives a stop and start.
        if (playlist == null)
            playlist = Podcast_1589319566_08b9b72f89_PlaylistManager.getCurrentPlaylist();

        if (playlist != null)
        {
            // A known trackIndex, restored or left from an earlier start, wins over the intent.
            // Otherwise the intent's TRACK_INDEX is loaded when present, and -1 leaves the screen
            // empty.
            if (trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
            else
            {
                // Get the track index from the intent
                Intent intent = getIntent();
                if (intent != null)
                {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                        loadTrack(index);
                }
            }
        }

        // Current playback mode
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Connect to the audio service
        if (!audioConnected && !audioBindPending)
        {
            // Binds with the START action and PLAYER_TYPE 2. BIND_AUTO_CREATE creates the service
            // if needed, and the pending flag stops a second bind before the callback arrives.
            audioBindPending = true;
            Intent intent = new Intent("com.ixlerel.dev17782.app715443.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.ixlerel.dev17782.app715443.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Connect to the cache service
        if (!cacheBound && !cacheBindPending)
        {
            // The pending flag is set before startService and bindService, as with the audio
            // service, so repeated starts bind once.
            cacheBindPending = true;
            final Intent intent = new Intent("com.ixlerel.dev17782.app715443.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent); // Ensure the service doesn't automatically destroy itself
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else
        {
            // Reached when a bind is pending or already complete. A pending bind applies the cache
            // files in its callback; an existing binding applies them here.
            if (cacheBound && cacheService != null)
            {
                cacheService.switchCache("audio_cache.dat");
                cacheService.mergeAndDelete("Podcast_1589319566_08b9b72f89_cache.dat");
            }
        }

        IntentFilter filter;

        // Each receiver is registered once per start. onStop unregisters it and clears the field,
        // so the next onStart registers a fresh one.
        if (audioReceiver == null)
        {
            filter = new IntentFilter("com.ixlerel.dev17782.app715443.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev17782.app715443.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev17782.app715443.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev17782.app715443.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev17782.app715443.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloaderReceiver == null)
        {
            filter = new IntentFilter("com.ixlerel.dev17782.app715443.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev17782.app715443.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev17782.app715443.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev17782.app715443.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (cacheReceiver == null)
        {
            filter = new IntentFilter("com.ixlerel.dev17782.app715443.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev17782.app715443.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev17782.app715443.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixlerel.dev17782.app715443.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixlerel.dev17782.app715443.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev17782.app715443.AudioCache.broadcast.ERROR");
            filter.addAction("com.ixlerel.dev17782.app715443.AudioCache.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev17782.app715443.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // If the audio service is not connected yet, this only refreshes the seekBar field; the
        // full setup runs again in onServiceConnected.
        setupSeekBar();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * setIntent makes later getIntent calls in onStart see this intent. The playlist is replaced
     * only when the manager has one, and an index of -1 leaves the shown episode unchanged.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);

            final Playlist currentPlaylist = Podcast_1589319566_08b9b72f89_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null)
            {
                playlist = currentPlaylist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1)
                loadTrack(index);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        // The cache save is requested before cacheService is cleared below, so it receives the
        // bound instance, or null if none.
        super.onStop();

        // Save the cache
        AudioCacheService.requestSave(this, cacheService);

        // Disconnect from the audio service
        if (audioConnected || audioBindPending)
        {
            // Unbinds when connected or when a bind is only pending, so a late connection does not
            // arrive after stop.
            unbindService(audioConnection);
            audioConnected = false;
            audioBindPending = false;
            audioService = null;
        }
        // Disconnect from the caching service
        if (cacheBound || cacheBindPending)
        {
            // Only the binding ends; the cache service was also started with startService in
            // onStart.
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            cacheService = null;
        }
        // Unregister the broadcast receiver
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        // Unregister the broadcast receiver
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Unregister the broadcast receiver
        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Release some members
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // finish is called before the base handling, so the activity closes even if the base class
        // would navigate elsewhere.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the same content ad slot that onCreate filled.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // Read back in onCreate with getInt, which yields 0 if the key were absent.
        bundle.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The four playback and cache items are captured here for the update methods. The share
        // item, when enabled, is pinned to the toolbar with the share icon.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled)
        {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null)
            {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null)
                {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Go to current track is shown only when our playlist is the service's, a track is
        // current, and it is not this one. For example, with track 3 playing and track 5 on screen
        // it shows, and selecting it loads track 3.
        if (gotoTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                final boolean sharedPlaylist = playlist.isSame(audioService.getPlaylist());
                final int currentIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(sharedPlaylist && currentIndex != -1 &&
                    currentIndex != trackIndex);
            }
            else
                gotoTrackItem.setVisible(false);
        }

        // Download and Cancel require a downloadable item that is not yet cached. Download also
        // needs a status canDownload accepts, and Cancel needs QUEUED or DOWNLOADING. Delete
        // depends only on the URI being cached.
        if (downloadEnabled && cacheService != null && playlist != null)
        {
            final String uri = getCurrentUri();
            final AudioItem item = playlist.getItem(trackIndex);
            final boolean isDownloadable = item != null && item.isDownloadable();
            final boolean showCacheItems = isDownloadable && !cacheService.isCached(uri);
            // Update the Download menu item
            if (downloadItem != null)
            {
                downloadItem.setVisible(showCacheItems && canDownload(uri));
            }
            // Update the Cancel menu item
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(showCacheItems && isQueuedOrDownloading(uri));
            }
            // Update Delete menu item
            if (deleteItem != null)
            {
                deleteItem.setVisible(cacheService.isCached(getCurrentUri()));
            }
        }
        else
        {
            // Update the Download menu item
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }
            // Update the Cancel menu item
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }
            // Update Delete menu item
            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // Loads the episode being played. A toast explains when no track is current or no
                // playlist exists.
                if (playlist != null)
                {
                    int track = playlist.getCurrentIndex();
                    if (track != -1)
                    {
                        loadTrack(track);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            // Cancelling needs the bound service; without it nothing is sent.
            case R.id.cancel_download:
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentUri());
                return true;

            // When bound, the service is called directly. Otherwise a DOWNLOAD intent carries the
            // URI with AUTOPLAY false, so the download runs without starting playback.
            case R.id.download:
                if (cacheService != null)
                {
                    cacheService.downloadFile(getCurrentUri(), false);
                }
                else
                {
                    final Intent intent = new Intent("com.ixlerel.dev17782.app715443.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.ixlerel.dev17782.app715443.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.delete:
                if (cacheService != null)
                {
                    // When unbound, a DELETE intent carries the URI to the cache service instead.
                    cacheService.deleteCache(getCurrentUri());
                }
                else
                {
                    final Intent intent = new Intent("com.ixlerel.dev17782.app715443.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            case R.id.share:
                // Builds "title (artist, album, date) uri". With title "Ep", artist "A", no album
                // and a parsable date, the text is "Ep (A, <short date>) uri". An unparsable date
                // adds nothing, so an item whose only extra is an unparsable date gives "Ep ()
                // uri". Without a playlist the activity title is shared. With a playlist but no
                // item at trackIndex, an empty string is passed to listening_to.
                String txt;
                String title;
                title = getTitle().toString();
                txt = "";

                if (playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null)
                    {
                        boolean hasArtist = false;
                        boolean hasAlbum = false;
                        boolean hasDate = false;
                        txt = playlistItem.title;
                        final String artist = playlistItem.artist;
                        final String album = playlistItem.album;
                        final String date = playlistItem.date;
                        if (artist != null && artist.length() > 0)
                        {
                            hasArtist = true;
                        }
                        if (album != null && album.length() > 0)
                        {
                            hasAlbum = true;
                        }
                        if (date != null && date.length() > 0)
                        {
                            hasDate = true;
                        }
                        if (hasArtist || hasAlbum || hasDate)
                        {
                            txt += " (";
                            if (hasArtist)
                            {
                                txt += artist;
                                if (hasAlbum)
                                {
                                    txt += ", " + album;
                                }
                                if (hasDate)
                                {
                                    final Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null)
                                    {
                                        // FORMAT_SHOW_DATE with FORMAT_ABBREV_ALL gives a short
                                        // date without a time.
                                        txt += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasAlbum)
                            {
                                txt += album;
                                if (hasDate)
                                {
                                    final Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null)
                                    {
                                        txt += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate)
                            {
                                final Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null)
                                {
                                    txt += DateUtils.formatDateTime(this, parsedDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            txt += ")";
                        }
                        txt += " ";
                        txt += playlistItem.uri;
                    }
                    title = txt;
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");

                // The text goes out as a plain-text ACTION_SEND, with the built text inserted into
                // the listening_to string.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(sendIntent);
                return true;

            case R.id.rewind:
                // Acts only when our playlist is the service's. The stored progress reset is
                // applied to the playlist's current item, while the bar and label are reset only
                // when that item is this episode.
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null)
                        {
                            cacheService.setProgress(playlistItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null)
                    {
                        if (isPlayingCurrentTrack())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            case R.id.stop:
                // Stop is sent as a STOP intent through startService, which also works if the
                // binding has just ended.
                if (isPlaylistActive())
                {
                    Intent stopIntent = new Intent("com.ixlerel.dev17782.app715443.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            case R.id.preferences:
                // Opens the preferences screen; a changed playback mode is read again in onStart.
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds the item only when its id is not already in the menu, so an id never appears twice.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int itemTitle)
    {
        if (menu.findItem(itemId) == null)
            menu.add(0, itemId, 0, itemTitle);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // The base class runs first, then the header title is set. Without the cache service or a
        // playlist the menu keeps only that header. Ids 11 to 19 correspond to the cases in
        // onContextItemSelected.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService == null || playlist == null)
            return;

        boolean showStreamOption = true;
        AudioItem item = playlist.getItem(trackIndex);
        // A downloadable episode that is not cached gets download, cancel and stream choices. Any
        // other episode gets a plain Play choice.
        if (item != null && item.isDownloadable() && !cacheService.isCached(getCurrentUri()))
        {
            if (downloadEnabled && canDownload(getCurrentUri()))
            {
                // Download and Play item
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                // Download item
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            // Cancel item
            if (isQueuedOrDownloading(getCurrentUri()))
            {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            // Stream is offered only when the cache status is none of STREAMING, DOWNLOADING,
            // DOWNLOADED, PLAYING or PAUSED.
            if (showStreamOption)
            {
                String uri = getCurrentUri();
                if (cacheService != null)
                {
                    CacheItem.Status cacheStatus = cacheService.getStatus(uri);
                    showStreamOption =
                        cacheStatus != CacheItem.Status.STREAMING &&
                        cacheStatus != CacheItem.Status.DOWNLOADING &&
                        cacheStatus != CacheItem.Status.DOWNLOADED &&
                        cacheStatus != CacheItem.Status.PLAYING &&
                        cacheStatus != CacheItem.Status.PAUSED;
                }
            }
            if (showStreamOption)
            {
                // Stream item
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
            // Pause appears only while this episode is playing, and Stop while it is playing or
            // paused.
            if (isPlayingCurrentTrack() && audioService.isPlaying())
            {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
            {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        else
        {
            // Play is offered unless the service is already playing this episode.
            if (audioService != null)
            {
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                {
                    // Already playing this track
                }
                else
                {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else
            {
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                {
                    // Already playing this track
                }
                else
                {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            if (isPlayingCurrentTrack() && audioService.isPlaying())
            {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
            {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        // Rewind appears once the bar has moved past zero, whether that position came from
        // playback or from stored progress.
        if (seekBar != null)
        {
            if (seekBar.getProgress() > 0)
            {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
        }
        // Delete depends only on the URI being cached, whichever branch ran above.
        if (cacheService.isCached(getCurrentUri()))
        {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // A fresh request code from RequestCodes.next() keeps this pending intent apart from
            // earlier ones. The pending intent, built for this playlist, index and title, goes to
            // startDownload or, when unbound, as AUTOPLAY_INTENT with AUTOPLAY true.
            case 11: // Download and play
                if (playlist != null)
                {
                    final AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null)
                    {
                        final int downloadId = RequestCodes.next();
                        final String title = playlistItem.title;
                        final PendingIntent clickIntent = Podcast_1589319566_08b9b72f89.createPlayPendingIntent(this,
                                playlist, trackIndex, title, downloadId);
                        if (cacheService != null)
                        {
                            cacheService.startDownload(getCurrentUri(), false, true, clickIntent);
                        }
                        else
                        {
                            final Intent intent = new Intent("com.ixlerel.dev17782.app715443.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.ixlerel.dev17782.app715443.extra.AUTOPLAY", true);
                            intent.putExtra("com.ixlerel.dev17782.app715443.extra.AUTOPLAY_INTENT", clickIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case 12: // Download
                if (cacheService != null)
                {
                    cacheService.downloadFile(getCurrentUri(), false);
                }
                else
                {
                    final Intent intent = new Intent("com.ixlerel.dev17782.app715443.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.ixlerel.dev17782.app715443.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 13: // Cancel download
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;

            // Stream forces STREAM mode whatever the preference says; Play below uses the
            // preference.
            case 14: // Stream
                play(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                return true;

            case 15: // Play
                play(playbackMode);
                getActivityTitleForAnalytics();
                return true;

            case 18: // Rewind
                // Same steps as the toolbar Rewind item.
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null)
                        {
                            cacheService.setProgress(playlistItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null)
                    {
                        if (isPlayingCurrentTrack())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            case 16: // Pause
                // Pause is sent only if the service is on this episode.
                if (isPlayingCurrentTrack())
                {
                    pausePlayback();
                }
                return true;

            case 17: // Stop
                // Same steps as the toolbar Stop item.
                if (isPlaylistActive())
                {
                    Intent stopIntent = new Intent("com.ixlerel.dev17782.app715443.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            case 19: // Delete
                // When unbound, the DELETE intent route is used as in the toolbar item.
                if (cacheService != null)
                {
                    cacheService.deleteCache(getCurrentUri());
                }
                else
                {
                    final Intent intent = new Intent("com.ixlerel.dev17782.app715443.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The bar is looked up on demand, since onStop clears the field.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Compares only playlist identity through isSame; the service may be on any index of that
     * list.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Reads only the playlist's current index, not the service.
     */
    private boolean isCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Checks that the service holds our playlist and sits on this episode. It says nothing about
     * playing or paused, so callers add isPlaying or isPaused where that matters.
     */
    private boolean isPlayingCurrentTrack()
    {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex;
    }

    /**
     * False when unbound. Otherwise any status except QUEUED, DOWNLOADING, DOWNLOADED or PLAYING
     * allows a download, so CANCELLED, ERROR and NONE can be downloaded again.
     */
    private boolean canDownload(String uri)
    {
        if (cacheService == null)
            return false;

        CacheItem.Status cacheStatus = cacheService.getStatus(uri);

        return cacheStatus != CacheItem.Status.QUEUED &&
            cacheStatus != CacheItem.Status.DOWNLOADING &&
            cacheStatus != CacheItem.Status.DOWNLOADED &&
            cacheStatus != CacheItem.Status.PLAYING;
    }

    /**
     * Unlike isQueuedOrDownloading, a QUEUED item counts as not downloading here.
     */
    private boolean isDownloading(String uri)
    {
        if (cacheService == null)
            return false;

        return cacheService.getStatus(uri) == CacheItem.Status.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String uri)
    {
        if (cacheService == null)
            return false;

        final CacheItem.Status cacheStatus = cacheService.getStatus(uri);

        return cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING;
    }

    private void pausePlayback()
    {
        // The same three checks as isPlayingCurrentTrack, made step by step.
        boolean proceed = audioService != null && playlist != null;
        if (proceed)
            proceed = playlist.isSame(audioService.getPlaylist());
        if (proceed)
            proceed = audioService.currentIndex == trackIndex;

        if (proceed)
        {
            // The cache status is marked PAUSED before the PAUSE intent is sent, so the stored
            // status already reflects the pause.
            if (cacheService != null)
            {
                cacheService.setStatus(getCurrentUri(), CacheItem.Status.PAUSED);
            }

            Intent intent = new Intent("com.ixlerel.dev17782.app715443.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);

            startService(intent);
        }
    }

    /**
     * Falls back to 0 when the bar cannot be found, so playback then starts from the beginning.
     */
    private int getSeekProgress()
    {
        if (getSeekBar() != null)
        {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Does nothing without a playlist or with an invalid trackIndex. A bound service is handed our
     * playlist with caching enabled. Local and stream-only items play at once. Downloadable items
     * need the cache service: cached or STREAM mode plays at once, and any other mode starts a
     * download. An item that is none of these gets no action.
     */
    private void play(PlaybackMode playbackMode)
    {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null)
        {
            // Local files and live streams play straight away from the seek bar position. That
            // position is also stored as the cache progress.
            if (item.isLocal() || item.isStreamOnly())
            {
                // SEEK_TO carries the bar position, so playback resumes where the bar shows,
                // including a position set by dragging before Play. startAndBind starts the
                // service and binds if needed.
                Intent startIntent = new Intent("com.ixlerel.dev17782.app715443.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                startIntent.putExtra("com.ixlerel.dev17782.app715443.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.ixlerel.dev17782.app715443.extra.PLAYER_TYPE", 2);
                final int seekProgress = getSeekProgress();
                startIntent.putExtra("com.ixlerel.dev17782.app715443.extra.SEEK_TO", seekProgress);
                if (cacheService != null)
                    cacheService.setProgress(item.uri, seekProgress);
                setStatus(CacheItem.Status.PLAYING);
                startAndBind(startIntent);
            }
            else
            {
                if (!item.isStreamOnly() && item.isDownloadable())
                {
                    if (cacheService != null)
                    {
                        if (cacheService.isCached(item.uri))
                        {
                            Intent startIntent = new Intent("com.ixlerel.dev17782.app715443.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            startIntent.putExtra("com.ixlerel.dev17782.app715443.extra.TRACK_INDEX", trackIndex);
                            startIntent.putExtra("com.ixlerel.dev17782.app715443.extra.PLAYER_TYPE", 2);
                            final int seekProgress = getSeekProgress();
                            startIntent.putExtra("com.ixlerel.dev17782.app715443.extra.SEEK_TO", seekProgress);
                            cacheService.setProgress(item.uri, seekProgress);
                            // The label stays STREAMING only if the service is already streaming
                            // this same URI; otherwise a cached item shows PLAYING.
                            if ((audioService == null || !isCurrentUri(audioService.getCurrentItem().uri) ||
                                    !audioService.isStreaming()))
                            {
                                setStatus(CacheItem.Status.PLAYING);
                            }
                            else
                            {
                                setStatus(CacheItem.Status.STREAMING);
                            }
                            startAndBind(startIntent);
                        }
                        else
                        {
                            if (playbackMode == PlaybackMode.STREAM)
                            {
                                Intent startIntent = new Intent("com.ixlerel.dev17782.app715443.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                startIntent.putExtra("com.ixlerel.dev17782.app715443.extra.TRACK_INDEX", trackIndex);
                                startIntent.putExtra("com.ixlerel.dev17782.app715443.extra.PLAYER_TYPE", 2);
                                final int seekProgress = getSeekProgress();
                                startIntent.putExtra("com.ixlerel.dev17782.app715443.extra.SEEK_TO", seekProgress);
                                cacheService.setProgress(item.uri, seekProgress);
                                // The reverse case: if the service is already playing this URI
                                // locally, the label says PLAYING, otherwise STREAMING.
                                if ((audioService == null || !isCurrentUri(audioService.getCurrentItem().uri) ||
                                        !audioService.isPlayingLocally()))
                                {
                                    setStatus(CacheItem.Status.STREAMING);
                                }
                                else
                                {
                                    setStatus(CacheItem.Status.PLAYING);
                                }
                                startAndBind(startIntent);
                            }
                            else
                            {
                                // The bar position is stored as progress before the download
                                // starts. downloadFile gets true here, while the plain Download
                                // actions pass false and send AUTOPLAY false when unbound.
                                if (canDownload(item.uri))
                                {
                                    final String itemUri = item.uri;
                                    if (itemUri != null && itemUri.length() > 0)
                                    {
                                        // Checks CachePrefs.isAvailable before downloading; if it
                                        // returns false a storage toast is shown instead.
                                        final boolean storageAvailable = CachePrefs.isAvailable();
                                        if (storageAvailable)
                                        {
                                            cacheService.setProgress(item.uri, getSeekProgress());
                                            if (!cacheService.downloadFile(itemUri, true))
                                            {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        else
                                        {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Returns an empty string when there is no item at trackIndex. isCurrentUri rejects empty
     * strings, so broadcasts never match that case.
     */
    private String getCurrentUri()
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                return item.uri;
            }
        }
        return "";
    }

    private boolean isCurrentUri(String uri)
    {
        // Returns false for a null or empty URI and otherwise compares it with the shown episode's
        // URI.
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    private void setStatus(CacheItem.Status status)
    {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
        {
            // STOPPED and READY clear the label; any other status shows its own label.
            if (status == CacheItem.Status.STOPPED || status == CacheItem.Status.READY)
                statusText.setText("");
            else
                statusText.setText(status.getLabel(this));
        }
    }

    private CacheItem.Status getCacheStatus(String uri)
    {
        // NONE stands for "unknown" when the cache service is not bound.
        if (cacheService != null)
        {
            return cacheService.getStatus(uri);
        }
        return CacheItem.Status.NONE;
    }

    private void setStatusText(String msg)
    {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(msg);
    }

    private void hideDownloadProgress()
    {
        // The bar is looked up on first use and stays cached afterwards.
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    private void loadTrack(int index)
    {
        if (playlist != null)
        {
            // An index with no item leaves everything unchanged, trackIndex included, so a
            // TRACK_CHANGED with -1 has no effect.
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                trackIndex = index;
                final String title = item.title;
                final String description = item.description;
                String dateStr = "";
                if (item.date != null && item.date.length() > 0)
                {
                    // A parsable date becomes a relative span; an unparsable one is shown as the
                    // raw string.
                    final Date date = DateParser.parse(item.date);
                    final Date now = new Date();
                    if (date != null)
                    {
                        // Minute resolution with abbreviated relative forms and months.
                        dateStr = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        dateStr = item.date;
                    }
                }

                TextView tv;

                tv = (TextView) findViewById(R.id.title_text);
                if (tv != null)
                    tv.setText(title);

                // Track number
                tv = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null)
                {
                    // Shown one-based: index 4 in a list of 10 gives x_of_y with 5 and 10.
                    final String trackText =
                        getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (tv != null)
                    {
                        tv.setText(trackText);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                // The date label is hidden when no date text was produced.
                tv = (TextView) findViewById(R.id.date_text);
                if (dateStr != null && dateStr.length() > 0)
                {
                    if (tv != null)
                    {
                        tv.setText(dateStr);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                // Description
                tv = (TextView) findViewById(R.id.description_text);
                if (tv != null)
                {
                    // A null description falls back to the no_description text; an empty one is
                    // shown as empty.
                    if (description != null)
                        tv.setText(description);
                    else
                        tv.setText(getString(R.string.no_description));
                }

                // Artist
                final TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
                final View artistLineView = findViewById(R.id.artist_line);
                final TextView artistTextView = (TextView) findViewById(R.id.artist_text);

                final String artistText = "";
                if (artistText.length() > 0)
                {
                    if (artistHeadingTextView != null)
                    {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setText(artistText);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingTextView != null)
                    {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                // Status text
                updateCacheStatus(item.uri);
                // Progress
                if (getCacheStatus(item.uri) != CacheItem.Status.DOWNLOADING)
                {
                    // The download bar is kept only while this episode is downloading, so a bar
                    // left from another episode's download disappears.
                    hideDownloadProgress();
                }

                if (item.duration > 0)
                {
                    // A duration of 125 sets the total label from formatDuration(125) and the bar
                    // maximum to 125000. A zero duration leaves the maximum as it was until
                    // setupSeekBar reads the service's duration.
                    setTotalTime(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null)
                    {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Stored progress is applied before updateFromService, so the live service state
                // has the last word.
                updateCacheProgress(item.uri);
                updateGotoButton();
                updateDownloadButtons();
                updateFromService();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AppIconHelper.getIconName(this, analyticsId)).append(")");
            }
        }
    }

    private void updateGotoButton()
    {
        // Visibility is changed and the menu rebuilt only when the wanted state differs, so
        // repeated calls cost nothing.
        if (gotoTrackItem != null)
        {
            boolean isVisible = gotoTrackItem.isVisible();
            boolean shouldShow = audioService != null && trackIndex != -1 && isPlaylistActive();
            if (shouldShow)
                shouldShow = !isCurrentTrack();
            if (isVisible != shouldShow)
            {
                gotoTrackItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateDownloadButtons()
    {
        // Applies the same rules as onPrepareOptionsMenu, except that Cancel here needs
        // DOWNLOADING while the menu also accepts QUEUED. The menu is rebuilt only if some item's
        // visibility changed.
        boolean needsInvalidate = false;
        if (cacheService != null && playlist != null)
        {
            boolean isVisible;
            final String uri = getCurrentUri();
            final AudioItem item = playlist.getItem(trackIndex);
            final boolean isDownloadable = item != null && item.isDownloadable();
            final boolean showCacheItems = isDownloadable && !cacheService.isCached(uri);
            if (downloadItem != null)
            {
                isVisible = downloadItem.isVisible();
                boolean rightDownloadStatus = showCacheItems && canDownload(uri);
                if (isVisible != rightDownloadStatus)
                {
                    downloadItem.setVisible(rightDownloadStatus);
                    needsInvalidate = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                isVisible = cancelDownloadItem.isVisible();
                boolean rightCancelStatus = showCacheItems && isDownloading(uri);
                if (isVisible != rightCancelStatus)
                {
                    cancelDownloadItem.setVisible(rightCancelStatus);
                    needsInvalidate = true;
                }
            }
            if (deleteItem != null)
            {
                isVisible = deleteItem.isVisible();
                boolean rightDeleteStatus = cacheService.isCached(getCurrentUri());
                if (isVisible != rightDeleteStatus)
                {
                    deleteItem.setVisible(rightDeleteStatus);
                    needsInvalidate = true;
                }
            }
        }
        else
        {
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                needsInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                needsInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                needsInvalidate = true;
            }
        }
        if (needsInvalidate)
        {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Prefers the cache's own status over the player state. A cached item reporting DOWNLOADED
     * keeps that label while playing, while NONE, or an unbound service, yields the given default.
     */
    private CacheItem.Status resolveStatus(String uri, CacheItem.Status defaultStatus)
    {
        CacheItem.Status status = CacheItem.Status.NONE;
        if (cacheService != null)
            status = cacheService.getStatus(uri);
        if (status == CacheItem.Status.NONE)
            return defaultStatus;
        return status;
    }

    private void updateFromService()
    {
        // Mirrors the state handling of the STATE_CHANGED receiver but reads the service directly.
        // Unlike the receiver, it does not compare the service's current item with trackIndex.
        if (audioService != null)
        {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlayerState state = audioService.getPlayerState();
            if (state == AudioService.PlayerState.Playing)
            {
                setupSeekBar();
                stopBlink();
                CacheItem.Status status = resolveStatus(getCurrentUri(), CacheItem.Status.PLAYING);
                setStatus(status);
            }
            else if (state == AudioService.PlayerState.Paused)
            {
                startBlink();
                setStatus(CacheItem.Status.PAUSED);
            }
            else if (state == AudioService.PlayerState.Stopped)
            {
                resetProgress();
                stopBlink();
                CacheItem.Status status = resolveStatus(getCurrentUri(), CacheItem.Status.STOPPED);
                setStatus(status);
            }
            else if (state == AudioService.PlayerState.Preparing)
            {
                // Buffering is shown only for a downloadable item not yet in the cache; otherwise
                // the status label is left as it is.
                stopBlink();
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable())
                    {
                        boolean cached = cacheService != null && cacheService.isCached(item.uri);
                        if (!cached)
                        {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    private void updateCacheStatus(String uri)
    {
        // Without the cache service the label keeps its current text.
        if (cacheService != null)
        {
            setStatus(cacheService.getStatus(uri));
        }
    }

    private void updateCacheProgress(String uri)
    {
        // Only a positive stored progress moves the bar; zero leaves it where it is.
        if (cacheService != null)
        {
            int progress = cacheService.getProgress(uri);
            if (progress > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            }
        }
    }

    private void resetProgress()
    {
        // The label is reset even when the bar cannot be found.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void setupSeekBar()
    {
        // Unlike getSeekBar, this always looks the bar up again. Setup needs both the bar and the
        // service. When the player is ready on this episode, duration, position and polling come
        // from it; otherwise the bar shows stored cache progress.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            boolean proceed = playlist != null && playlist.isSame(audioService.getPlaylist());
            if (proceed)
                proceed = audioService.currentIndex == trackIndex;
            if (audioService.isPlayerReady() && proceed)
            {
                seekBar.setMax(audioService.getDuration());
                final int currentPos = audioService.getPosition();
                if (currentPos > 0)
                {
                    seekBar.setProgress(currentPos);
                    setCurrentTime(TimeFormatter.formatTime(currentPos));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                final int duration = audioService.getDuration();
                if (duration > 0)
                {
                    setTotalTime(TimeFormatter.formatTime(duration));
                }
                else
                {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    // Polling is started only while the service is playing; progressUpdater keeps
                    // itself going from here.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                AudioItem audioItem = null;
                if (playlist != null)
                    audioItem = playlist.getItem(trackIndex);
                // Without the cache service or an item only the bar is zeroed; the time label
                // keeps its text.
                if (cacheService != null && audioItem != null)
                {
                    int progress = cacheService.getProgress(audioItem.uri);
                    if (progress > 0)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Dragging seeks the player only when it is on this episode. The label and
                    // stored cache progress change either way, so dragging a stopped episode sets
                    // where the next Play starts through SEEK_TO.
                    if (fromUser && audioService != null)
                    {
                        boolean proceed = playlist != null && playlist.isSame(audioService.getPlaylist());
                        if (proceed)
                            proceed = audioService.currentIndex == trackIndex;
                        if (proceed)
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        // Also update the cache
                        if (cacheService != null)
                        {
                            final String uri = getCurrentUri();
                            cacheService.setProgress(uri, progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });
            // The pause button shows only when the service is playing this very episode.
            updatePlayPauseButtons(audioService.isPlaying() && proceed);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Exactly one of play and pause is visible, and the button area's click listener matches
        // the visible one.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    private void setTotalTime(String timeText)
    {
        // Looked up on first use.
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(timeText);
    }

    private void setCurrentTime(String timeText)
    {
        // Looked up on first use; the blink runnable reads the same field.
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(timeText);
    }

    private void startAndBind(Intent intent)
    {
        // The service is always started so it keeps running after unbinding. A bind is added only
        // when not connected; an existing connection just gets the seek bar refreshed.
        startService(intent);
        if (!audioConnected)
        {
            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            setupSeekBar();
        }
    }

    private void startBlink()
    {
        // BlinkRunner's behaviour is not shown here; this only starts it when the field is set.
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void stopBlink()
    {
        // Requires the time label as well, since it is made visible again after stopping.
        if (blinkTimer != null && currentTimeText != null)
        {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Uses the preferred playback mode, like context item 15.
            play(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Does nothing unless the service is playing this episode.
            pausePlayback();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // STATE_CHANGED is applied only for player type 2, a present item, a playlist whose
            // current index is this episode, and an item matching the playlist's current item. Any
            // other state change resets this screen's progress and shows the play button. valueOf
            // requires STATE to be the exact name of a PlayerState constant.
            String action = intent.getAction();
            if ("com.ixlerel.dev17782.app715443.broadcast.STATE_CHANGED".equals(action))
            {
                String stateParameter = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.STATE");
                final int playerType = intent.getIntExtra("com.ixlerel.dev17782.app715443.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.ixlerel.dev17782.app715443.extra.CURRENT_ITEM");
                boolean proceed = playerType == 2;
                if (proceed)
                    proceed = playlist != null;
                if (proceed)
                    proceed = audioItem != null;
                if (proceed)
                    proceed = playlist.getCurrentIndex() == trackIndex;
                if (proceed)
                    proceed = audioItem.isSameAs(playlist.getCurrentItem());
                if (proceed)
                {
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateParameter);
                    updatePlayPauseButtons(state == AudioService.PlayerState.Playing);
                    if (state == AudioService.PlayerState.Playing)
                    {
                        setupSeekBar();
                        stopBlink();
                        CacheItem.Status status = resolveStatus(getCurrentUri(), CacheItem.Status.PLAYING);
                        setStatus(status);
                    }
                    else if (state == AudioService.PlayerState.Paused)
                    {
                        startBlink();
                        setStatus(CacheItem.Status.PAUSED);
                    }
                    else if (state == AudioService.PlayerState.Stopped)
                    {
                        resetProgress();
                        stopBlink();
                        CacheItem.Status status = resolveStatus(getCurrentUri(), CacheItem.Status.STOPPED);
                        setStatus(status);
                    }
                    else if (state == AudioService.PlayerState.Preparing)
                    {
                        stopBlink();
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable())
                            {
                                boolean cached = cacheService != null && cacheService.isCached(item.uri);
                                if (!cached)
                                {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // Go to current track is refreshed only when playback starts.
                    if (AudioService.PlayerState.valueOf(stateParameter) == AudioService.PlayerState.Playing)
                    {
                        updateGotoButton();
                    }
                }
                else
                {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            }
            else if ("com.ixlerel.dev17782.app715443.broadcast.POSITION_CHANGED".equals(action))
            {
                // Only positions for the shown episode's URI are applied. A missing SEEK_POSITION
                // counts as 0, and the position is also stored as cache progress.
                String uri = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FILE");
                if (isCurrentUri(uri))
                {
                    int position = intent.getIntExtra("com.ixlerel.dev17782.app715443.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (cacheService != null)
                    {
                        cacheService.setProgress(uri, position);
                    }
                }
            }
            else if ("com.ixlerel.dev17782.app715443.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // The now playing text is not shown on this screen
            }
            else if ("com.ixlerel.dev17782.app715443.broadcast.TRACK_CHANGED".equals(action))
            {
                // A missing index gives -1, which loadTrack ignores because the playlist has no
                // item there.
                final int newTrackIndex = intent.getIntExtra("com.ixlerel.dev17782.app715443.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex)
                {
                    loadTrack(newTrackIndex);
                }
            }
            else if ("com.ixlerel.dev17782.app715443.broadcast.ERROR".equals(action))
            {
                // The error status is shown only while the audio service is bound.
                if (audioService != null)
                {
                    setStatus(CacheItem.Status.ERROR);
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Only progress for the shown episode is displayed. With a known total, the text and a
            // kilobyte bar are updated, and the bar hides once progressKB reaches totalKB. With an
            // unknown total only the byte count is shown.
            if ("com.ixlerel.dev17782.app715443.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    final long progressBytes = intent.getLongExtra("com.ixlerel.dev17782.app715443.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.ixlerel.dev17782.app715443.extra.TOTAL_BYTES", 0);
                    if (totalBytes > 0)
                    {
                        setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        final int progressKB = TimeFormatter.toKilobytes(progressBytes);
                        final int totalKB = TimeFormatter.toKilobytes(totalBytes);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(totalKB);
                            downloadProgress.setProgress(progressKB);
                            downloadProgress.setVisibility(progressKB < totalKB ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        setStatusText(TimeFormatter.formatBytes(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Called on every progress tick; it rebuilds the menu only when an item's
                    // visibility actually changes.
                    updateDownloadButtons();
                }
            }
            else if ("com.ixlerel.dev17782.app715443.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI");
                // A cancelled download shows CANCELLED, hides the bar and refreshes the menu.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    setStatus(CacheItem.Status.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadButtons();
                }
            }
            else if ("com.ixlerel.dev17782.app715443.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI");
                // A non-empty error message is shown through error_message; otherwise the generic
                // ERROR label is used.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    String errorMsg = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0)
                    {
                        setStatusText(context.getString(R.string.error_message, errorMsg));
                    }
                    else
                    {
                        setStatus(CacheItem.Status.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadButtons();
                }
            }
        }
    }

    /**
     * Receiver for the broadcasts of the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Only the two cache files used in switchCache and mergeAndDelete trigger a menu
            // refresh.
            if ("com.ixlerel.dev17782.app715443.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FILENAME");
                if (filename != null &&
                    (filename.equals("audio_cache.dat") || filename.equals("Podcast_1589319566_08b9b72f89_cache.dat")))
                {
                    updateDownloadButtons();
                }
            }
            else if ("com.ixlerel.dev17782.app715443.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                // A download that has started for this episode refreshes the menu so Cancel can
                // appear.
                String fromUri = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    updateDownloadButtons();
                }
            }
            else if ("com.ixlerel.dev17782.app715443.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.ixlerel.dev17782.app715443.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // Both outcomes mean the file is now cached, so the bar is hidden and Download
                // gives way to Delete. When the audio service is bound, its getPosition value is
                // stored along with DOWNLOADED; otherwise only the status is set.
                String fromUri = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    hideDownloadProgress();
                    updateDownloadButtons();
                    setStatus(CacheItem.Status.DOWNLOADED);
                    if (cacheService != null && playlist != null)
                    {
                        int position = -1;
                        if (audioService != null)
                            position = audioService.getPosition();
                        if (position != -1)
                            cacheService.setProgressAndStatus(fromUri, position, CacheItem.Status.DOWNLOADED);
                        else
                            cacheService.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    }
                }
            }
            else if ("com.ixlerel.dev17782.app715443.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI");
                // The deleted label stays for 4500 ms. Then the status is rebuilt from the player,
                // PLAYING or PAUSED, or else from the cache, and the menu is refreshed.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null)
                    {
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                    {
                                        setStatus(CacheItem.Status.PLAYING);
                                    }
                                    else if (audioService.isPaused())
                                    {
                                        setStatus(CacheItem.Status.PAUSED);
                                    }
                                    else
                                    {
                                        if (cacheService != null)
                                        {
                                            setStatus(cacheService.getStatus(getCurrentUri()));
                                        }
                                    }
                                }
                                else
                                {
                                    if (cacheService != null)
                                    {
                                        setStatus(cacheService.getStatus(getCurrentUri()));
                                    }
                                }
                                updateDownloadButtons();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast_1589319566_08b9b72f89_Episode.this,
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.ixlerel.dev17782.app715443.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI");
                // Same handling as the downloader's CANCELLED, except that the download bar is
                // left as it is.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    setStatus(CacheItem.Status.CANCELLED);
                    updateDownloadButtons();
                }
            }
            else if ("com.ixlerel.dev17782.app715443.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI");
                // As with the downloader error, a non-empty message is shown with error_message,
                // otherwise the generic ERROR label.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    String errorMsg = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0)
                    {
                        setStatusText(context.getString(R.string.error_message, errorMsg));
                    }
                    else
                    {
                        setStatus(CacheItem.Status.ERROR);
                    }
                    updateDownloadButtons();
                }
            }
            else if ("com.ixlerel.dev17782.app715443.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // The FILE extra must equal the shown URI, and STATUS must be the exact name of a
                // CacheItem.Status constant for valueOf to accept it.
                String file = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentUri()))
                {
                    final String statusText = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.STATUS");
                    if (statusText != null)
                    {
                        final CacheItem.Status status = CacheItem.Status.valueOf(statusText);
                        setStatus(status);
                        updateDownloadButtons();
                    }
                }
            }
        }
    }
}
