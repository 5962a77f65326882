/*
 * Shows one podcast episode from a playlist (title, position in the list, date, description) and
 * lets the user play, pause, stream, download, cancel, delete or share it through buttons, an
 * options menu and a long-press menu. Playback runs through a bound AudioService and caching
 * through a bound AudioCacheService. Both are bound in onStart and unbound in onStop, and
 * audioService and cacheService stay null until their connection callbacks run. Three local
 * broadcast receivers, live from onStart to onStop, feed player state, position, track changes,
 * download progress and cache status back into the views, keyed by the URI of the shown item. The
 * shown item is trackIndex into playlist, and its seek position is stored per URI in the cache
 * service so it outlasts the screen.
 */
package com.ixlerel.dev17782.app715443;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

/**
 * Overrides hooks of its base activity (content view, toolbar swatch, parent reachability,
 * analytics titles) and keeps all playback, cache and view state in instance fields that onStop
 * partly clears.
 */
@SuppressWarnings("all")
public class Podcast_1589319728_ee42ff93bf_Episode extends AndromoActivity {

    /**
     * Static, so one value serves every instance. While true, onPrepareOptionsMenu may show the
     * download, cancel and delete items and the long-press menu may offer its two download
     * entries; when false those options-menu items are hidden.
     */
    private static boolean downloadEnabled = true;
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected boolean isParentReachable() {return parentChecker.isReachable(this, "material");}

    // For UP navigation
    public String[] getParentClassNamesArray() {return getResources().getStringArray(R.array.activity_000_classes);}

    /**
     * Returns the title used for analytics.
     */
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1589319728_ee42ff93bf_activity_title);
    }

    /**
     * Icon resource id used by loadTrack with AppIconHelper.getIconName; -1 means it has not been
     * resolved yet.
     */
    int analyticsId = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    private AudioService audioService;
    /**
     * audioServiceConnected becomes true only after onServiceConnected obtains a non-null service,
     * while audioServiceBinding is set as soon as bindService is requested. onStop unbinds when
     * either is true, so a bind still in flight is released too.
     */
    private boolean audioServiceConnected;
    private boolean audioServiceBinding;
    /**
     * Loads the content ad again after the base class's delayed ad load; onCreate also loads it
     * once.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * cacheServiceStarted marks that startService and bindService were issued, cacheServiceBound
     * that the connection arrived; onStart issues them only when neither is set, and onStop clears
     * both after unbinding.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    /**
     * Flipped on each blink tick; it decides whether the next tick shows or hides the current
     * time.
     */
    private boolean blinkVisible;

    private int toolbarColor;

    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    /**
     * Index of the shown item in playlist, -1 before any load. loadTrack changes it only when the
     * playlist has an item at the new index, and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    private boolean shareEnabled = true;
    /**
     * applyTextColor replaces this with the toolbar theme's control colour or with the swatch body
     * text colour.
     */
    private int tintColor = 0xdfffffff; // text and icons
    /**
     * Mode used by the play button and the long-press Play entry, reread from PodcastPreferences
     * in onStart; in play(), STREAM plays an uncached item from its URI, any other mode starts a
     * download with autoplay.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Kept from onCreateOptionsMenu so updateGoToTrackMenuItem and updateDownloadMenuItems can
     * change visibility when broadcasts arrive, not only in onPrepareOptionsMenu; all stay null
     * until the menu is created.
     */
    private MenuItem goToTrackMenuItem;
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;

    /**
     * Found lazily and cached; updateControls shows one of play and pause and points the buttons
     * container's click at the matching listener.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * onStop clears seekBar and statusText; getSeekBar, setupSeekBar and updateStatus look them up
     * again on next use.
     */
    private SeekBar seekBar;
    private TextView statusText;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private ProgressBar downloadProgress;

    /**
     * Bound to the thread that creates the activity; used to post the delayed status refresh after
     * a cached file is deleted.
     */
    private final Handler handler = new Handler();

    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1589319728_ee42ff93bf_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID the inflated root keeps the id declared in episode_controls instead of
            // taking one from the stub.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedLayout = stub.inflate();
            if (inflatedLayout == null) {
                // collapse the empty space we no longer need
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons get click listeners and are registered for the long-press
        // menu built in onCreateContextMenu.
        if (this.playButton == null) {this.playButton = findViewById(R.id.play);}
        if (this.playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {pauseButton = findViewById(R.id.pause);}
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        // The buttons container also opens the long-press menu; its click listener is set later by
        // updateControls.
        if (buttonsView == null) {buttonsView = findViewById(R.id.buttons);}
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        // Resolved once per instance; the -1 check stops a second lookup.
        if (analyticsId == -1) {
            analyticsId = AppIconHelper.getIconRes(this, "com.ixlerel.dev17782.app715443.Podcast_1589319728_ee42ff93bf");
        }
        // Restores the index written by onSaveInstanceState; onStart loads that track once it has
        // fetched the playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                final int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1589319728_ee42ff93bf_PlaylistManager.getCurrentPlaylist();
                loadTrack(intentTrackIndex);
            }
        }

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Hardware volume keys then change the music stream while this screen is in front, not the
        // ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC); // Important!
        // Apply default style
        applyTextColor(Color.WHITE);

    }

    /**
     * WHITE means "use the default": the tint becomes the toolbar theme's control colour when the
     * toolbar_theme attribute resolves, and otherwise keeps its current value. Any other colour
     * becomes the tint directly. The tint then goes to the play and pause icons and to five text
     * views, skipping any view the layout lacks.
     */
    private void applyTextColor(int textColor) {
        if (textColor == Color.WHITE) {
            // Retrieve default value and convert it to Color
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // 0 means the attribute did not resolve, so tintColor keeps its previous value.
            if (toolbarThemeId != 0) {
                this.tintColor = ThemeUtils.getControlColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
            }
        } else {
            this.tintColor = textColor;
        }
        {
            // SRC_IN keeps the icon's shape and alpha but paints it entirely in the tint.
            ImageView imageView = findViewById(R.id.play);
            if (imageView != null) {
                imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView imageView = findViewById(R.id.pause);
            if (imageView != null) {
                imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            TextView textView = findViewById(R.id.time_current);
            if (textView != null) {
                textView.setTextColor(this.tintColor);
            }
        }
        {
            TextView textView = findViewById(R.id.status_text);
            if (textView != null) {
                textView.setTextColor(this.tintColor);
            }
        }
        {
            TextView textView = findViewById(R.id.time_total);
            if (textView != null) {
                textView.setTextColor(this.tintColor);
            }
        }
        {
            TextView textView = findViewById(R.id.track_text);
            if (textView != null) {
                textView.setTextColor(this.tintColor);
            }
        }
        {
            TextView textView = findViewById(R.id.date_text);
            if (textView != null) {
                textView.setTextColor(this.tintColor);
            }
        }
    }    @Override

    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        // here you can tint any view of the activity based on the source image's swatches
        if (swatchColor != Color.WHITE) {
            // A white swatch leaves the controls bar and episode header backgrounds as they are;
            // any other swatch colours both. The body text colour is applied in either case.
            this.toolbarColor = swatchColor;
            {
                LinearLayout layout = findViewById(R.id.music_controls);
                if (layout != null) {
                    layout.setBackgroundColor(this.toolbarColor);
                }
            }
            {
                LinearLayout layout = findViewById(R.id.episode_header);
                if (layout != null) {
                    layout.setBackgroundColor(this.toolbarColor);
                }
            }
        }
        // A WHITE body text colour falls back to the toolbar theme colour inside applyTextColor.
        applyTextColor(bodyTextColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist manager's current playlist is taken only when none is held yet. A restored
        // index is loaded first; otherwise the intent's TRACK_INDEX, and an intent without it
        // loads nothing here.
        if (playlist == null) {
            playlist = Podcast_1589319728_ee42ff93bf_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    final int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (intentTrackIndex != -1) {
                        loadTrack(intentTrackIndex);
                    }
                }
            }
        }
        // Reread on every start, so a change made in PodcastPreferences applies when the user
        // returns.
        playbackMode = PodcastPreferences.getPlaybackMode(this);
        // audioServiceBinding is set before bindService, so a repeated call before the connection
        // arrives does not bind twice; BIND_AUTO_CREATE creates the service if it is not running.
        if (!audioServiceConnected && !audioServiceBinding) {
            audioServiceBinding = true;
            final Intent audioServiceIntent = new Intent("com.ixlerel.dev17782.app715443.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Player type 2 is also used in play(), the PLAY intents, audioService.playerType and the
            // STATE_CHANGED check. All of these must carry the same value.
            audioServiceIntent.putExtra("com.ixlerel.dev17782.app715443.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, so it keeps running after onStop unbinds;
        // BIND_IMPORTANT raises its priority while bound.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent intent = new Intent("com.ixlerel.dev17782.app715443.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            // Same switch and merge as in cacheServiceConnection, for a connection that is already
            // in place and will not call back again.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast_1589319728_ee42ff93bf_cache.dat");
        }

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
        // arrive; each receiver is created only after onStop has cleared the previous one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev17782.app715443.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev17782.app715443.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev17782.app715443.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev17782.app715443.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev17782.app715443.broadcast.ERROR");
            // Adding CATEGORY_DEFAULT lets intents that carry that category still match the
            // filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev17782.app715443.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev17782.app715443.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev17782.app715443.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev17782.app715443.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev17782.app715443.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev17782.app715443.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev17782.app715443.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixlerel.dev17782.app715443.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixlerel.dev17782.app715443.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev17782.app715443.AudioCache.broadcast.ERROR");
            filter.addAction("com.ixlerel.dev17782.app715443.AudioCache.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev17782.app715443.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Does nothing until audioService is set; the audio connection callback calls it again
        // once the service arrives.
        setupSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls, such as the one in onStart, see this intent. A
        // null current playlist keeps the old one, and a missing TRACK_INDEX keeps the shown
        // track.
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast_1589319728_ee42ff93bf_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            final int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrack != -1) {
                loadTrack(newTrack);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs before cacheService is cleared below, so the save request can still reach the bound
        // service.
        AudioCacheService.requestSave(this, cacheService);
        // Each unbind must match a bind from onStart or startAudioService; the flags keep
        // unbindService, which rejects an unknown connection, from being called for one never
        // requested.
        if (audioServiceConnected || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioServiceBinding = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Dropped view references are looked up again on next use.
        this.statusText = null;
        this.seekBar = null; // to avoid leaks
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate; -1 is saved when no track was loaded.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.goToTrackMenuItem = menu.findItem(R.id.goto_current_track);
        this.downloadMenuItem = menu.findItem(R.id.download);
        this.cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        this.deleteMenuItem = menu.findItem(R.id.delete);

        // When sharing is enabled, Share is pinned to the action bar with its own icon; otherwise
        // it is removed from the menu.
        if (shareEnabled) {
            final MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-track shows only when the service holds this playlist, the playlist has a current
        // index, and that index is not the shown track. E.g. trackIndex 2 with current index 5
        // shows it, and current index 2 hides it.
        if (goToTrackMenuItem != null) {
            if (playlist != null && audioService != null) {
                final boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                final int currentIndex = playlist.getCurrentIndex();
                goToTrackMenuItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                goToTrackMenuItem.setVisible(false);
            }
        }

        // Download shows for a downloadable, uncached item whose status is not QUEUED,
        // DOWNLOADING, DOWNLOADED or PLAYING; cancel shows for the same item while QUEUED or
        // DOWNLOADING; delete shows whenever the URI is cached.
        if (downloadEnabled && cacheService != null && playlist != null) {
            final String uri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            final boolean showCacheItems = audioItem != null && audioItem.isDownloadable() && !cacheService.isCached(uri);
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(showCacheItems && canDownload(uri));
            }
            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(showCacheItems && isQueuedOrDownloading(uri));
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(cacheService.isCached(getCurrentUri()));
            }
        } else {
            if (downloadMenuItem != null) {downloadMenuItem.setVisible(false);}
            if (cancelDownloadMenuItem != null) {cancelDownloadMenuItem.setVisible(false);}
            if (deleteMenuItem != null) {deleteMenuItem.setVisible(false);}
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.preferences: {
                final Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
            }
            return true;
            // Moves the screen to the playlist's current index; -1 means there is no current item
            // and a toast is shown instead.
            case R.id.goto_current_track: {
                if (playlist != null) {
                    final int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return true;
            // Acts only when the service holds this playlist. The service seeks to 0 and the
            // stored progress of the playlist's current item is zeroed. The bar on screen resets
            // only when the shown track is the one the service is on, since otherwise it shows
            // another item's position.
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Stop is sent as a STOP action through startService rather than a direct call, and
            // only while the service holds this playlist.
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    final Intent intent = new Intent("com.ixlerel.dev17782.app715443.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Bound cache service: direct call. Not bound: a DOWNLOAD action with AUTOPLAY false,
            // which also starts the service if it is not running.
            case R.id.download:
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentUri(), false);
                } else {
                    Intent intent = new Intent("com.ixlerel.dev17782.app715443.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.ixlerel.dev17782.app715443.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            // Same bound-or-intent split as download, using a DELETE action.
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.ixlerel.dev17782.app715443.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            // Shares plain text built from the item and placed in the listening_to string. E.g.
            // title "Ep 5", artist "Host", no album and a parseable date give "Ep 5 (Host, D) U",
            // where D is the abbreviated date and U the item URI; with no artist, album or date
            // the result is "Ep 5 U".
            case R.id.share: {
                    String title = getTitle().toString();
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            title = audioItem.title;
                            final String artist = audioItem.artist;
                            final String album = audioItem.album;
                            final String date = audioItem.date; // publish date

                            final boolean hasArtist = artist != null && artist.length() > 0;
                            final boolean hasAlbum = album != null && album.length() > 0;
                            final boolean hasDate = date != null && date.length() > 0;

                            if (hasArtist || hasAlbum || hasDate) {
                                title = title + " (";
                                if (hasArtist) {
                                    title = title + artist;
                                    if (hasAlbum) {
                                        title = title + ", " + album;
                                    }
                                    if (hasDate) {
                                        // A date DateParser cannot parse is left out, while the
                                        // other parts stay.
                                        final Date show = DateParser.parse(date);
                                        if (show != null) {
                                            title = title + ", " + DateUtils.formatDateTime(this, show.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (hasAlbum) {
                                    title = title + album;
                                    if (hasDate) {
                                        final Date show = DateParser.parse(date);
                                        if (show != null) {
                                            title = title + ", " + DateUtils.formatDateTime(this, show.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (hasDate) {
                                    final Date show = DateParser.parse(date);
                                    if (show != null) {
                                        title = title + DateUtils.formatDateTime(this, show.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                                title = title + ")";
                            }
                            
                            title = title + " ";
                            title = title + audioItem.uri;
                        } else {
                            // No item at trackIndex shares an empty title; with no playlist the
                            // activity title is used.
                            title = "";
                        }
                    }
                    final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                    startActivity(sendIntent);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }    private static void addContextMenuItem(ContextMenu menu, int id, int titleResId) {
        // Adds the item only when the menu lacks that id, so an id added earlier, by the base
        // class or by another call, is not listed twice.
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleResId);
        }
    }

    /**
     * Builds the long-press menu whose ids onContextItemSelected dispatches on: 11 download and
     * play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
     * Only the header is set until both the cache service and the playlist are present.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Downloadable, uncached items get the download, cancel, stream, pause and stop
            // entries. Others use the playback branches, and the last one runs only with
            // audioService null: isCurrentTrackPlaying is then false, so Play is added without the
            // service being touched.
            if (audioItem != null && audioItem.isDownloadable() && !cacheService.isCached(getCurrentUri())) {
                if (downloadEnabled && canDownload(getCurrentUri())) {
                    addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                final String uri = getCurrentUri();
                final CacheItem.Status status = cacheService != null ? cacheService.getStatus(uri) : CacheItem.Status.NONE;
                // Stream is offered unless the entry is STREAMING, DOWNLOADING, DOWNLOADED,
                // PLAYING or PAUSED, so a QUEUED or NONE entry still offers it.
                final boolean showStreamOption = cacheService != null && !(status == CacheItem.Status.STREAMING || status == CacheItem.Status.DOWNLOADING || status == CacheItem.Status.DOWNLOADED || status == CacheItem.Status.PLAYING || status == CacheItem.Status.PAUSED);
                if (showStreamOption) {
                    addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // playback controls
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService != null) {
                // playback controls
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                // playback controls
                addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
            // Rewind appears when the bar is past zero, which may be a saved position for a track
            // that is not playing.
            if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (cacheService.isCached(getCurrentUri())) {
                addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }    @Override

    public boolean onContextItemSelected(MenuItem item) {
        // Ids must match those added in onCreateContextMenu; handled ids return true, and any
        // other id goes to the base class.
        switch (item.getItemId()) {
            // A play PendingIntent for this playlist and track is built with a new request code
            // from RequestCodes, because the system reuses a PendingIntent whose intent and
            // request code match an existing one. It goes to the cache service with autoplay on,
            // either directly or as AUTOPLAY_INTENT in a DOWNLOAD action.
            case 11: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        final int requestCode = RequestCodes.next();
                        final PendingIntent pendingIntent = Podcast_1589319728_ee42ff93bf.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentUri(), false, true, pendingIntent);
                        } else {
                            Intent intent = new Intent("com.ixlerel.dev17782.app715443.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.ixlerel.dev17782.app715443.extra.AUTOPLAY", true);
                            intent.putExtra("com.ixlerel.dev17782.app715443.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
            }
            break;
            case 12: {
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentUri(), false);
                } else {
                    Intent intent = new Intent("com.ixlerel.dev17782.app715443.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.ixlerel.dev17782.app715443.extra.AUTOPLAY", false);
                    startService(intent);
                }
            }
            break;
            case 13: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
            }
            break;
            // Streams whatever the playback preference says.
            case 14: {
                play(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
            }
            break;
            // Plays with the mode read from PodcastPreferences.
            case 15: {
                play(playbackMode);
                getActivityTitleForAnalytics();
            }
            break;
            case 16: {
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
            }
            break;
            case 17: {
                if (isPlaylistPlaying()) {
                    final Intent intent = new Intent("com.ixlerel.dev17782.app715443.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
            }
            break;
            // Same steps as the options-menu rewind.
            case 18: {
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
            break;
            case 19: {
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.ixlerel.dev17782.app715443.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        return true; // return true if handled here
    }

    /**
     * Plays the shown track in the preferred mode; serves the play button and, through
     * updateControls, the buttons container.
     */
    final class PlayClickListener implements ImageButton.OnClickListener {
        @Override
        public void onClick(View view) {
            play(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Serves the pause button and the buttons container; pausePlayback ignores the click unless
     * the service is on this exact track.
     */
    final class PauseClickListener implements ImageButton.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Returns null when the layout has no seekbar view; callers test the result and then use the
     * field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True when the service holds the same playlist, whatever track it is on.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Compares with the playlist's current index, not with the service's currentIndex.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Stricter than isPlaylistPlaying because the service's currentIndex must equal trackIndex
     * too; it does not check that audio is actually playing.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
    }

    /**
     * False without a cache service; otherwise true unless the URI is QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING, so e.g. NONE, CANCELLED or ERROR allow a new download.
     */
    private boolean canDownload(final String uri) {
        if (cacheService == null) {return false;}
        final CacheItem.Status status = cacheService.getStatus(uri);
        return status != CacheItem.Status.QUEUED &&
                status != CacheItem.Status.DOWNLOADING &&
                status != CacheItem.Status.DOWNLOADED &&
                status != CacheItem.Status.PLAYING;
    }

    private boolean isDownloading(final String uri) {
        if (cacheService == null) {return false;}
        return cacheService.getStatus(uri) == CacheItem.Status.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(final String uri) {
        if (cacheService == null) {return false;}
        final CacheItem.Status status = cacheService.getStatus(uri);
        return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Acts only when the service is on this playlist and track; the cache entry is set to PAUSED
     * before the PAUSE action goes to the service.
     */
    private void pausePlayback() {
        final boolean samePlaylist = audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
        final boolean sameTrack = samePlaylist && audioService.currentIndex == trackIndex;
        if (samePlaylist && sameTrack) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentUri(), CacheItem.Status.PAUSED);
            }
            final Intent intent = new Intent("com.ixlerel.dev17782.app715443.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * play() sends this as SEEK_TO; 0 when the layout has no seek bar.
     */
    private int getSeekProgress() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * There are four routes. Local files and live streams play at once. Cached files play at once.
     * With STREAM mode, the file plays without caching. Otherwise a download starts with autoplay.
     * In every route the seek bar position is stored first, so playback, or playback after the
     * download, resumes where the bar stands.
     */
    private void play(final PlaybackMode mode) {
        // play() does nothing unless isValidIndex accepts trackIndex.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The service gets this playlist, player type and cache setting before any PLAY
            // action, so the TRACK_INDEX extra refers to this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
            }
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                // Local and stream-only items play without asking the cache service, so they work
                // even when it is not bound.
                if (audioItem.isLocal() || audioItem.isStreamOnly()) {
                    Intent intent = new Intent("com.ixlerel.dev17782.app715443.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.ixlerel.dev17782.app715443.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlerel.dev17782.app715443.extra.PLAYER_TYPE", 2);
                    final int seekTo = getSeekProgress();
                    intent.putExtra("com.ixlerel.dev17782.app715443.extra.SEEK_TO", seekTo);
                    if (cacheService != null) {
                        cacheService.setProgress(audioItem.uri, seekTo);
                    }
                    updateStatus(CacheItem.Status.PLAYING);
                    startAudioService(intent);
                } else if (!audioItem.isStreamOnly() && audioItem.isDownloadable()) {
                    if (cacheService != null) {
                        if (cacheService.isCached(audioItem.uri)) { // cached items play immediately
                            Intent intent = new Intent("com.ixlerel.dev17782.app715443.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.ixlerel.dev17782.app715443.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.ixlerel.dev17782.app715443.extra.PLAYER_TYPE", 2);
                            final int seekTo = getSeekProgress();
                            intent.putExtra("com.ixlerel.dev17782.app715443.extra.SEEK_TO", seekTo);
                            cacheService.setProgress(audioItem.uri, seekTo);
                            // Shows STREAMING when the service is already streaming this same URI,
                            // PLAYING otherwise.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                updateStatus(CacheItem.Status.STREAMING);
                            } else {
                                updateStatus(CacheItem.Status.PLAYING);
                            }
                            startAudioService(intent);
                        } else if (mode == PlaybackMode.STREAM) {
                            // STREAM mode on an uncached item plays from its URI; the label is
                            // PLAYING only when the service already plays this URI from a local
                            // file.
                            Intent intent = new Intent("com.ixlerel.dev17782.app715443.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.ixlerel.dev17782.app715443.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.ixlerel.dev17782.app715443.extra.PLAYER_TYPE", 2);
                            final int seekTo = getSeekProgress();
                            intent.putExtra("com.ixlerel.dev17782.app715443.extra.SEEK_TO", seekTo);
                            cacheService.setProgress(audioItem.uri, seekTo);
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocally()) {
                                updateStatus(CacheItem.Status.PLAYING);
                            } else {
                                updateStatus(CacheItem.Status.STREAMING);
                            }
                            startAudioService(intent);
                        } else if (canDownload(audioItem.uri)) {
                            // Reached only when canDownload allows it; an empty URI, unavailable
                            // storage or a refused downloadFile call leaves playback unstarted,
                            // the last two with a toast.
                            final String uri = audioItem.uri;
                            if (uri != null && uri.length() > 0) {
                                if (CachePrefs.isAvailable()) {
                                    cacheService.setProgress(audioItem.uri, getSeekProgress());
                                    if (!cacheService.downloadFile(uri, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // Without a bound cache service a downloadable item cannot be played from
                        // here.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * URI of the shown item, or an empty string when the playlist or the item is missing;
     * receivers compare incoming URIs with it to ignore other tracks.
     */
    private String getCurrentUri() {
        String uri = "";
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                uri = audioItem.uri;
            }
        }
        return uri;
    }

    /**
     * Null and empty never match, so an empty getCurrentUri result matches nothing.
     */
    private boolean isCurrentFile(final String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /**
     * STOPPED and READY clear the text; every other status shows its label.
     */
    private void updateStatus(final CacheItem.Status status) {
        if (this.statusText == null) {this.statusText = findViewById(R.id.status_text);}
        if (this.statusText != null) {
            if (status == CacheItem.Status.STOPPED || status == CacheItem.Status.READY) {
                this.statusText.setText("");
            } else {
                this.statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * NONE when the cache service is not bound.
     */
    private CacheItem.Status getCacheStatus(final String uri) {
        return cacheService != null ? cacheService.getStatus(uri) : CacheItem.Status.NONE;
    }

    private void setStatusText(String text) {
        if (this.statusText == null) {this.statusText = findViewById(R.id.status_text);}
        if (this.statusText != null) {
            this.statusText.setText(text);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {downloadProgress = findViewById(R.id.download_progress);}
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the screen to the item at index and refreshes texts, status, download bar, seek bar
     * range and saved position, menu items and player controls. An index with no item leaves
     * everything, including trackIndex, unchanged.
     */
    private void loadTrack(final int index) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                this.trackIndex = index;
                String title = audioItem.title;
                String date = "";
                String description = audioItem.description;
                // A parseable date shows as time relative to now at minute resolution; an
                // unparseable one shows as stored; a missing one hides the date view.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    final Date show = DateParser.parse(audioItem.date);
                    final Date now = new Date();
                    if (show != null) {
                        date = DateUtils.getRelativeTimeSpanString(show.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    } else {
                        date = audioItem.date;
                    }
                }
                {
                    TextView textView = findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(title);
                    }
                }
                {
                    TextView textView = findViewById(R.id.track_text);
                    if (this.trackIndex != -1 && playlist != null) {
                        // The caption is 1-based: trackIndex 2 in a 10-item playlist passes 3 and
                        // 10 to x_of_y.
                        final String trackCaption = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                        if (textView != null) {
                            textView.setText(trackCaption);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    TextView textView = findViewById(R.id.date_text);
                    if (date != null && date.length() > 0) {
                        if (textView != null) {
                            textView.setText(date);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    TextView textView = findViewById(R.id.description_text);
                    if (textView != null) {
                        // A null description shows the no_description text.
                        if (description != null) {
                            textView.setText(description);
                        } else {
                            textView.setText(getString(R.string.no_description));
                        }
                    }
                }
                String artist = "";
                final TextView artistHeading = findViewById(R.id.artist_heading);
                final View artistLine = findViewById(R.id.artist_line);
                final TextView artistText = findViewById(R.id.artist_text);

                if (artist.length() > 0) {
                    if (artistHeading != null) {artistHeading.setVisibility(View.VISIBLE);}
                    if (artistLine != null) {artistLine.setVisibility(View.VISIBLE);}
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {artistHeading.setVisibility(View.GONE);}
                    if (artistLine != null) {artistLine.setVisibility(View.GONE);}
                    if (artistText != null) {artistText.setVisibility(View.GONE);}
                }

                // The status comes from the cache entry, and the download bar stays only while
                // that entry is DOWNLOADING.
                updateStatusFor(audioItem.uri);
                if (getCacheStatus(audioItem.uri) != CacheItem.Status.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // The bar's max is the item's duration times 1000, e.g. 90 gives 90000; a duration
                // of 0 or less leaves the previous max and total time text.
                if (audioItem.duration > 0) {
                    this.setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                // Saved progress is applied first; syncWithService then applies the live player
                // state on top.
                restoreSeekProgress(audioItem.uri);
                updateGoToTrackMenuItem();
                updateDownloadMenuItems();
                syncWithService();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AppIconHelper.getIconName(this, analyticsId)).append(")");
            }
        }
    }

    /**
     * Shown when the service holds this playlist and trackIndex differs from the playlist's
     * current index. The menu is invalidated only when visibility actually changes, so frequent
     * broadcasts do not rebuild it every time.
     */
    private void updateGoToTrackMenuItem() {
        if (goToTrackMenuItem != null) {
            final boolean isVisible = goToTrackMenuItem.isVisible();
            final boolean shouldShow = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());
            if (isVisible != shouldShow) {
                goToTrackMenuItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Download shows for a downloadable, uncached item that canDownload allows; cancel only while
     * it is DOWNLOADING; delete whenever it is cached. Each item changes only on a real
     * difference, and the menu is invalidated once if any changed.
     */
    private void updateDownloadMenuItems() {
        if (cacheService != null && playlist != null) {
            final String uri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            final boolean showCacheItems = audioItem != null && audioItem.isDownloadable() && !cacheService.isCached(uri);
            boolean needsInvalidate = false;

            if (downloadMenuItem != null) {
                boolean isVisible = downloadMenuItem.isVisible();
                boolean shouldShow = (showCacheItems && canDownload(uri));
                if (isVisible != shouldShow) {
                    downloadMenuItem.setVisible(shouldShow);
                    needsInvalidate = true;
                }
            }
            if (cancelDownloadMenuItem != null) {
                boolean isVisible = cancelDownloadMenuItem.isVisible();
                boolean shouldShow = (showCacheItems && isDownloading(uri));
                if (isVisible != shouldShow) {
                    cancelDownloadMenuItem.setVisible(shouldShow);
                    needsInvalidate = true;
                }
            }
            if (deleteMenuItem != null) {
                boolean isVisible = deleteMenuItem.isVisible();
                boolean shouldShow = (cacheService.isCached(getCurrentUri()));
                if (isVisible != shouldShow) {
                    deleteMenuItem.setVisible(shouldShow);
                    needsInvalidate = true;
                }
            }
            if (needsInvalidate) {
                supportInvalidateOptionsMenu();
            }
        } else {
            // Without a cache service or playlist all three items are hidden.
            boolean needsInvalidate = false;
            if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
                downloadMenuItem.setVisible(false);
                needsInvalidate = true;
            }
            if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
                cancelDownloadMenuItem.setVisible(false);
                needsInvalidate = true;
            }
            if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
                deleteMenuItem.setVisible(false);
                needsInvalidate = true;
            }
            if (needsInvalidate) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Prefers the cache entry's status, and NONE, which includes the unbound case, yields
     * fallbackStatus. E.g. a DOWNLOADED entry keeps its label while playing, while a URI with no
     * entry shows the fallback PLAYING.
     */
    private CacheItem.Status resolveStatus(final String uri, final CacheItem.Status fallbackStatus) {
        CacheItem.Status status = (cacheService != null ? cacheService.getStatus(uri) : CacheItem.Status.NONE);
        return (status != CacheItem.Status.NONE) ? status : fallbackStatus;
    }

    /**
     * Applies the service's current player state to controls, blink, seek bar and status, as a
     * STATE_CHANGED broadcast would, for a track loaded without a fresh broadcast; does nothing
     * until audioService is set.
     */
    private void syncWithService() {
        if (audioService != null) {
            updateControls(audioService.isPlaying());
            final AudioService.PlayerState playerState = audioService.getPlayerState();
            if (playerState == AudioService.PlayerState.Playing) {
                setupSeekBar();
                stopBlink();
                updateStatus(resolveStatus(getCurrentUri(), CacheItem.Status.PLAYING));
            } else if (playerState == AudioService.PlayerState.Paused) {
                // Paused makes the current time blink.
                startBlink();
                updateStatus(CacheItem.Status.PAUSED);
            } else if (playerState == AudioService.PlayerState.Stopped) {
                resetProgress();
                stopBlink();
                updateStatus(resolveStatus(getCurrentUri(), CacheItem.Status.STOPPED));
            } else if (playerState == AudioService.PlayerState.Preparing) {
                // While preparing, a downloadable item that is not cached shows the buffering
                // text.
                stopBlink();
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && (cacheService == null || !cacheService.isCached(audioItem.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    private void updateStatusFor(final String uri) {
        if (cacheService != null) {
            updateStatus(cacheService.getStatus(uri));
        }
    }

    /**
     * Shows the progress saved for uri; a saved value of 0 or below leaves the bar and time text
     * unchanged.
     */
    private void restoreSeekProgress(final String uri) {
        if (cacheService != null) {
            final int progress = cacheService.getProgress(uri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            }
        }
    }

    /**
     * Looks the bar up again if onStop cleared it, then zeroes it and the time text.
     */
    private void resetProgress() {
        if (seekBar == null) {seekBar = findViewById(R.id.seekbar);}
        if (seekBar != null) {seekBar.setProgress(0);}
        setCurrentTime("0:00");
    }

    /**
     * Looks the bar up again, then, once the service is connected, fills it from the live player
     * when the service is ready and on this track, and from progress saved per URI otherwise. It
     * also installs the drag listener and sets the play and pause buttons. While playing,
     * progressUpdater is scheduled to refresh once a second.
     */
    private void setupSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            final boolean samePlaylist = playlist != null && playlist.isSame(audioService.getPlaylist());
            final boolean sameTrack = samePlaylist && audioService.currentIndex == trackIndex;
            if (audioService.isPlayerReady() && sameTrack) {
                // The service's duration replaces the max loadTrack derived from the item.
                seekBar.setMax(audioService.getDuration());
                final int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                final int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatTime(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // postDelayed on the bar runs progressUpdater on the UI thread after 1000 ms;
                    // the runnable reposts itself while playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                final AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (cacheService != null && currentItem != null) {
                    final int progress = cacheService.getProgress(currentItem.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act, so setProgress calls from the updater and receivers
                    // never seek the player.
                    if (fromUser && audioService != null) {
                        final boolean samePlaylist = playlist != null && playlist.isSame(audioService.getPlaylist());
                        final boolean sameTrack = samePlaylist && audioService.currentIndex == trackIndex;
                        if (samePlaylist && sameTrack) {
                            audioService.seekTo(progress);
                        } // still set to save the position for later
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }
            });
            // Pause shows only when the service is playing this exact track.
            final boolean showPause = audioService.isPlaying() && samePlaylist && sameTrack;
            updateControls(showPause);
        }
    }

    /**
     * While playing or paused, copies the service position into the bar and time text when the
     * service is on this track, and reposts itself every 1000 ms only while playing; setupSeekBar
     * starts it again on the next Playing state.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                final boolean samePlaylist = playlist != null && playlist.isSame(audioService.getPlaylist());
                final boolean sameTrack = samePlaylist && audioService.currentIndex == trackIndex;
                if (samePlaylist && sameTrack) {
                    final int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // Checked after the update, so a paused player gets one last refresh and the loop
                // ends.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Switches between the play and pause views; the buttons container's click follows the visible
     * button, so a tap anywhere in it does what the visible icon shows.
     */
    private void updateControls(final boolean showPause) {
        if (this.playButton == null) {this.playButton = findViewById(R.id.play);}
        if (this.pauseButton == null) {this.pauseButton = findViewById(R.id.pause);}
        if (this.buttonsView == null) {this.buttonsView = findViewById(R.id.buttons);}
        if (buttonsView != null) {buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);}
        if (this.playButton != null) {this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);}
        if (this.pauseButton != null) {this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);}
    }

    private void setTotalTime(final String time) {
        if (this.totalTimeText == null) {
            this.totalTimeText = findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(time);
        }
    }

    private void setCurrentTime(final String time) {
        if (this.currentTimeText == null) {
            this.currentTimeText = findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(time);
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The binder holds a reference to the service; if that reference is empty the activity
            // stays unconnected.
            ServiceBinder binder = (ServiceBinder)iBinder;
            Podcast_1589319728_ee42ff93bf_Episode.this.audioService = (AudioService)binder.serviceRef.get();
            if (Podcast_1589319728_ee42ff93bf_Episode.this.audioService == null) {
                return;
            }
            audioServiceConnected = true;
            // Run first, now that position and duration can be read from the service.
            setupSeekBar();
            if (Podcast_1589319728_ee42ff93bf_Episode.this.playlist != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Same playlist: the service's instance is taken, so both sides share its
                    // current index and state.
                    if (Podcast_1589319728_ee42ff93bf_Episode.this.playlist.isSame(servicePlaylist)) {
                        Podcast_1589319728_ee42ff93bf_Episode.this.playlist = servicePlaylist;
                    } else if (servicePlaylist.playerState != AudioService.PlayerState.Preparing &&
                            servicePlaylist.playerState != AudioService.PlayerState.Playing &&
                            servicePlaylist.playerState != AudioService.PlayerState.Paused) {
                        // A different playlist replaces the service's only when that one is not
                        // preparing, playing or paused, so playback from another playlist keeps
                        // running.
                        audioService.setPlaylist(Podcast_1589319728_ee42ff93bf_Episode.this.playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // A missing or empty service playlist just receives this one.
                    audioService.setPlaylist(Podcast_1589319728_ee42ff93bf_Episode.this.playlist);
                    audioService.playerType = 2;
                }
                // Items such as go-to-track depend on audioService, so the menu is rebuilt.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // If the playlist's current item is the shown track and the service has it
                    // paused, the time starts blinking as on a PAUSED broadcast.
                    if (playlist.getCurrentIndex() == trackIndex && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        final AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            } else {
                // Holding no playlist, the screen adopts the service's only when it is non-empty,
                // was set with player type 2 and names this activity class, fully or by suffix,
                // and then shows its current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.playerType == 2) {
                    final String className = Podcast_1589319728_ee42ff93bf_Episode.this.getClass().getName();
                    if (className.equals(servicePlaylist.className) || className.contains(servicePlaylist.classNameSuffix)) {
                        Podcast_1589319728_ee42ff93bf_Episode.this.playlist = servicePlaylist;
                        loadTrack(Podcast_1589319728_ee42ff93bf_Episode.this.playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Runs when the service's process goes away; audioServiceBinding stays set, so onStop
            // still unbinds.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            // cacheServiceBound is set even when the reference is empty, so onStop still unbinds.
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            if (cacheService != null) {
                cacheService.switchCache("audio_cache.dat");
                cacheService.mergeAndDelete("Podcast_1589319728_ee42ff93bf_cache.dat");
                if (playlist != null) {
                    final AudioItem currentFile = playlist.getItem(trackIndex);
                    if (currentFile != null) {
                        updateStatusFor(currentFile.uri);
                        // When the service is not on this track, the bar shows the saved progress;
                        // when it is, setupSeekBar's live position stays.
                        final boolean inSync = audioService != null ?
                                playlist.isSame(audioService.getPlaylist()) && audioService.currentIndex == trackIndex : false;
                        if (!inSync) {
                            restoreSeekProgress(currentFile.uri);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * startService keeps the service running beyond this binding; with no connection yet, the same
     * intent also binds it, and with one the seek bar is refreshed right away.
     */
    private void startAudioService(final Intent intent) {
        startService(intent);
        if (!audioServiceConnected) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Each tick shows the current time text if blinkVisible is set and hides it otherwise, then
     * flips the flag; BlinkRunner sets the timing. Ticks change nothing until currentTimeText has
     * been looked up.
     */
    private BlinkRunner blinkTimer = new BlinkRunner(new Runnable() {
        @Override
        public void run() {
            final TextView currentTimeText = Podcast_1589319728_ee42ff93bf_Episode.this.currentTimeText;
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops only when the time view is known and then leaves it visible, so a stop during a hidden
     * phase does not leave the time hidden.
     */
    private void stopBlink() {
        final TextView currentTimeText = this.currentTimeText;
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the audio service's local broadcasts to this screen; state changes count only when
     * they concern the shown track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev17782.app715443.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.STATE");
                final int playerType = intent.getIntExtra("com.ixlerel.dev17782.app715443.extra.PLAYER_TYPE", 0);
                final AudioItem currentFile = intent.getParcelableExtra("com.ixlerel.dev17782.app715443.extra.CURRENT_ITEM");
                // Applies only for player type 2 with a CURRENT_ITEM equal to the playlist's
                // current item, and only when that current index is the shown track.
                if (playerType == 2 && playlist != null && currentFile != null &&
                        playlist.getCurrentIndex() == trackIndex && currentFile.isSameAs(playlist.getCurrentItem())) {
                    // STATE must name a PlayerState constant; valueOf throws for a null or unknown
                    // name.
                    final AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                    updateControls(playerState == AudioService.PlayerState.Playing);
                    if (playerState == AudioService.PlayerState.Playing) {
                        setupSeekBar();
                        stopBlink();
                        updateStatus(resolveStatus(getCurrentUri(), CacheItem.Status.PLAYING));
                    } else if (playerState == AudioService.PlayerState.Paused) {
                        startBlink();
                        updateStatus(CacheItem.Status.PAUSED);
                    } else if (playerState == AudioService.PlayerState.Stopped) {
                        resetProgress();
                        stopBlink();
                        updateStatus(resolveStatus(getCurrentUri(), CacheItem.Status.STOPPED));
                    } else if (playerState == AudioService.PlayerState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isDownloadable() && (cacheService == null || !cacheService.isCached(audioItem.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                    final AudioService.PlayerState currentState = AudioService.PlayerState.valueOf(state);
                    if (currentState == AudioService.PlayerState.Playing) {
                        updateGoToTrackMenuItem();
                    }
                } else {
                    // Any other player or track: the screen falls back to a stopped look with the
                    // play button and no blink.
                    resetProgress();
                    updateControls(false);
                    stopBlink();
                }
            } else if ("com.ixlerel.dev17782.app715443.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates for the shown URI move the bar and are stored in the cache
                // service, so the position is there on the next visit.
                final String uri = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FILE");
                if (isCurrentFile(uri)) {
                    final int progress = intent.getIntExtra("com.ixlerel.dev17782.app715443.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(uri, progress);
                    }
                }
            } else if ("com.ixlerel.dev17782.app715443.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update on this screen
            } else if ("com.ixlerel.dev17782.app715443.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing extra arrives as -1; any index other than the shown one reloads the
                // screen, so it follows the service to the next track.
                final int newIndex = intent.getIntExtra("com.ixlerel.dev17782.app715443.extra.TRACK_INDEX", -1);
                if (newIndex != trackIndex) {
                    loadTrack(newIndex);
                }
            } else if ("com.ixlerel.dev17782.app715443.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the service is connected.
                if (audioService != null) {
                    updateStatus(CacheItem.Status.ERROR);
                }
            }
        }
    }

    /**
     * Shows download progress, cancellation and errors, each only for the URI on screen.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev17782.app715443.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    final long progress = intent.getLongExtra("com.ixlerel.dev17782.app715443.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.ixlerel.dev17782.app715443.extra.TOTAL_BYTES", 0);
                    // With a known total both the status text and the bar show progress; without
                    // one only the byte count is shown and the bar keeps its last state.
                    if (total > 0) {
                        setStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts go through toKilobytes so they share one scale. The bar
                        // hides itself once current reaches max.
                        int current = TimeFormatter.toKilobytes(progress);
                        int max = TimeFormatter.toKilobytes(total);
                        if (downloadProgress == null) {downloadProgress = findViewById(R.id.download_progress);}
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(current);
                            downloadProgress.setVisibility(current < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.ixlerel.dev17782.app715443.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateStatus(CacheItem.Status.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            } else if ("com.ixlerel.dev17782.app715443.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    final String errorMessage = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.ERROR_MESSAGE");
                    // A non-empty message is shown through error_message; otherwise the generic
                    // ERROR label.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatus(CacheItem.Status.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Handles cache events for the URI on screen, except LOADED, which is matched by cache file
     * name.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev17782.app715443.AudioCache.broadcast.LOADED".equals(action)) {
                final String cacheName = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FILENAME");
                // Only the two cache files this screen uses refresh the menu.
                if (cacheName != null && (cacheName.equals("audio_cache.dat") || cacheName.equals("Podcast_1589319728_ee42ff93bf_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            } else if ("com.ixlerel.dev17782.app715443.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateDownloadMenuItems();
                }
            } else if ("com.ixlerel.dev17782.app715443.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ixlerel.dev17782.app715443.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the download bar hides,
                    // the menus are recomputed now that isCached has changed, and the label reads
                    // DOWNLOADED.
                    updateStatus(CacheItem.Status.DOWNLOADED);
                    if (cacheService != null && playlist != null) {
                        // -1 marks "no service" or another track playing; in that case only the
                        // status is stored and the saved position is left untouched.
                        final int currentPosition = audioService != null && isCurrentTrackPlaying() ? audioService.getPosition() : -1;
                        if (currentPosition != -1) { // preserve the progress if we can
                            cacheService.setProgressAndStatus(fromUri, currentPosition, CacheItem.Status.DOWNLOADED);
                        } else {
                            cacheService.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.ixlerel.dev17782.app715443.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // The deleted text stays for 4500 ms, then gives way to a status matching the
                    // player: PLAYING or PAUSED when the service reports it, else the cache
                    // entry's status.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // show a reasonable status after deleting a file
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatus(CacheItem.Status.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatus(CacheItem.Status.PAUSED);
                                    } else if (cacheService != null) {
                                        updateStatus(cacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (cacheService != null) {
                                    updateStatus(cacheService.getStatus(getCurrentUri()));
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast_1589319728_ee42ff93bf_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.ixlerel.dev17782.app715443.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateStatus(CacheItem.Status.CANCELLED);
                    updateDownloadMenuItems();
                }
            } else if ("com.ixlerel.dev17782.app715443.AudioCache.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    final String errorMessage = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatus(CacheItem.Status.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.ixlerel.dev17782.app715443.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries its URI in FILE rather than FROM_URI, and STATUS must be a
                // CacheItem.Status name, since valueOf throws otherwise.
                final String fromUri = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String statusText = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.STATUS");
                    if (statusText != null) {
                        final CacheItem.Status status = CacheItem.Status.valueOf(statusText);
                        updateStatus(status);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }
}
