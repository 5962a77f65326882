/*
 * Drives a radio screen that builds or loads a playlist of stations, shows it in a RecyclerView,
 * and sends play, pause, stop, previous and next requests to AudioService as intents, while it
 * keeps a bound reference to the service to read its state. onStart binds to the service and
 * registers three local broadcast receivers; onStop saves an expandable playlist, unbinds and
 * unregisters them, so any code that touches audioService must cope with it being null. Expandable
 * playlists go through the playlist manager service: LOAD, or EXPAND when a load fails, is
 * answered by broadcasts that swap in the new list, sync it into the audio service and refresh the
 * adapter. Context menu groups drive the track info dialogs, sharing, cache downloads and ringtone
 * setting; the ringtone path is a permission flow that carries its request in pendingRequestCode
 * and pendingPosition.
 */
package com.ixlerel.dev17782.app715443;

import android.Manifest;
import android.app.AlarmManager;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for its own control buttons and as the item and menu listener of
 * the playlist adapter, which refreshPlaylistAdapter builds with this activity passed for both
 * listener roles.
 */
public class Shoutcastradio_1588376965_93d3e4da99 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener,
		PlaylistAdapter2.AdapterItemListener,
		PlaylistAdapter2.AdapterMenuListener {

	/**
	 * Stays -1 until onCreate resolves it once through StationInfo; the share paths use it to fall
	 * back to the station name when no other text is available.
	 */
	int stationId = -1;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	private static boolean autoPlayEnabled = true;

	/**
	 * Ids for the managed dialogs: showDialog with one of them leads to onCreateDialog the first
	 * time and to onPrepareDialog every time, and removeDialog drops the instance so the next
	 * showDialog builds it again.
	 */
	private static final int DIALOG_AUDIO_ITEM_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private int toolbarColor;
	/**
	 * Starting tint for the controls; applyThemeColor replaces it when the toolbar theme attribute
	 * resolves or when a swatch color arrives.
	 */
	private int playColor = -536870913;
	private int controlsColor = -536870913;

	private boolean shareOptionEnabled = true;
	/**
	 * When ringtone, notification or alarm is off, buildContextMenu leaves that entry out and
	 * onContextItemSelected ignores its group, so the permission flow cannot start for it.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;

	/**
	 * Set only in onServiceConnected and cleared on disconnect or in onStop; audioServiceBinding
	 * is set before bindService so that onStart does not bind a second time while a connection is
	 * pending.
	 */
	private boolean audioServiceBound = false;
	/**
	 * onStop unbinds when either flag is set, so that a bind still waiting for its connection is
	 * released as well.
	 */
	private boolean audioServiceBinding = false;
	private AudioService audioService;
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Made once and reused by showToast, so a new message replaces the text of the toast on screen
	 * instead of stacking another one.
	 */
	private Toast toast = null;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Root view of the track info dialog, kept so that refreshTrackInfoViews can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Every trackInfo field below is written to the saved state and read back in onCreate, so the
	 * info dialog can be rebuilt with the same text and scroll position after the activity is
	 * recreated.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; a non-null value in saved state makes onCreate act as
	 * if track info is showing.
	 */
	AudioItem pendingTrackInfoItem;
	MetadataTask trackInfoTask;
	/**
	 * Volatile, so a value written on one thread is seen by others; isNewTrack treats an item
	 * whose uri equals this value as not new, and onPrepareDialog then skips the remote lookup for
	 * it.
	 */
	volatile String lastBadHtml;

	/**
	 * True when Playlist.isExpandable says the track resources need expanding; it routes the
	 * playlist through the manager's LOAD and EXPAND actions, enables saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * -1 means no request is pending. The code is 1, 2 or 3, and pendingPosition is a playlist position.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Reset to -1 together with pendingRequestCode whenever a request completes, is declined or is
	 * cancelled, so a stale position is never acted on.
	 */
	private int pendingPosition = -1;

	/**
	 * When true, track 0 is played as soon as both the playlist and the service are available;
	 * both places that use it clear it afterwards.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	private Playlist playlist;
	private TextView trackTitleView;
	private SeekBar progressBar;
	private TextView timeCurrentView;
	/**
	 * Flipped on every blink tick, so the time view alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Remembers that the refresh spinner should be shown while the menu item does not exist yet;
	 * onCreateOptionsMenu replays it, and it is kept in saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is only set for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;

	/**
	 * Created on the thread that builds the activity, so runnables posted from task callbacks run
	 * on that thread and may touch views and dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display captured in onCreate; it stays -1 if no display is returned.
	 */
	private int displayRotation = -1;

	/** If >=0, automatically play this track once the service is connected. */
	private int autoPlayTrack = -1;

	/**
	 * Read again from PodcastPreferences in every onStart.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;

	private CacheSnapshot cacheSnapshot;
	/**
	 * When the cache service connects, switchCache is called with the shared file name before
	 * mergeAndDelete is called with this activity's own cache file name; that order is kept here.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound local services send a reference to themselves in the IBinder, so here we can get it
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Shoutcastradio_1588376965_93d3e4da99_cache.dat");
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// The snapshot is dropped with the connection, so it is not read from a service that
			// is gone.
			cacheSnapshot = null;
		}
	};

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound local services send a reference to themselves in the IBinder, so here we can get it
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioServiceBound = true;
			// Refreshes the controls first; updatePlaybackUi does nothing unless the service is
			// already playing this activity's playlist.
			updatePlaybackUi();

			// A paused player at connect time resumes the blinking time display that the PAUSED
			// broadcast would otherwise start.
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			// If the service already holds a non-empty list that isSame as ours, its instance is
			// adopted so the current index and player state match what is playing; an empty or
			// missing list is replaced by ours; a different non-empty list is left in the service
			// untouched.
			if (playlist != null && audioService != null) {
				Playlist otherList = audioService.getPlaylist();
				if (otherList != null && otherList.size() != 0) {
					// update playlist
					if (playlist.isSame(otherList)) {
						playlist = otherList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(otherList);
						}
					}
				} else {
					// set current playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// An AutoPlayTrack extra wins over the pending autoplay of track 0; both are
				// cleared after use so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService reference is kept until onDestroy sets it
			// to null.
			audioServiceBound = false;
		}
	};

	/**
	 * The runnable toggles the time view on each tick; the timer is started when playback pauses
	 * and stopped, with the view made visible again, on Playing, Preparing and Stopped.
	 */
	private BlinkRunner blinkTimer = new BlinkRunner(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time text from the service position, with -1 showing 0:00, and
	 * reposts itself after 1000 ms only while the service reports playing, so the loop stops on
	 * its own after pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				int seekPosition;
				if (progressBar != null) {
					seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						progressBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.formatTime(seekPosition));
					} else {
						progressBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// The repost goes through whichever view exists, the seek bar when present
						// and the time view otherwise.
						progressBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.formatTime(seekPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Shoutcastradio_1588376965_93d3e4da99_activity_title);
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

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The override has an empty body and does not call super, so any behaviour of the superclass
	 * for this callback is not run here.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: the controls stub is inflated and buttons wired first, then the list
		// view, then saved state is restored, then the playlist path is chosen, because
		// refreshPlaylistAdapter and setTrackTitle need those views.
		super.onCreate(savedInstanceState);

		Intent intent;

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Shoutcastradio_1588376965_93d3e4da99_activity_title);

		// The stub is swapped for the radio_controls layout; with NO_ID as the inflated id, the
		// inflated view keeps the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedContent = stub.inflate();
			if (inflatedContent == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if the field is still null, and a missing button just gets
		// no listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		boolean savedShowingTrackInfo = false;
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Resolved only once per instance, since the field starts at -1.
		if (stationId == -1) {
			stationId = StationInfo.getStationId(this);
		}

		if (savedInstanceState != null) {
			// savedShowingTrackInfo feeds the playlist max age below; an in-progress lookup also
			// counts as showing so that the list is not reused from disk.
			savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = savedShowingTrackInfo;
			// The key must match the one written in onSaveInstanceState exactly, including its
			// spelling.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				savedShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// trackTitleView is still null here, so setTrackTitle looks the view up and
				// restores the last status line.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		intent = getIntent();
		if (intent != null) {
			// -1 is the default, meaning no track is to be started automatically.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			// The result is not kept, so this extra has no effect on the activity's state.
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the manager is already loading or expanding, its broadcast will deliver the list,
		// so no new request is started; the else branch only restores the flags and the spinner.
		if (!Shoutcastradio_1588376965_93d3e4da99_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1588376965_93d3e4da99_track_types, R.array.Shoutcastradio_1588376965_93d3e4da99_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// reuse a saved playlist up to a day old, unless track info is being shown
				long maxAge = (savedShowingTrackInfo ? 0L : 24L * 60L * 60L * 1000L);
				loadPlaylist(maxAge);
			} else {
				// The fixed id string is the same one expandPlaylist uses, so both paths build
				// playlists under one id.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Shoutcastradio_1588376965_93d3e4da99/radio_playlist_1";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
				R.array.Shoutcastradio_1588376965_93d3e4da99_track_files,
				R.array.Shoutcastradio_1588376965_93d3e4da99_track_titles,
				R.array.Shoutcastradio_1588376965_93d3e4da99_track_descriptions,
				R.array.Shoutcastradio_1588376965_93d3e4da99_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlayMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.detailActivityClass = getClass().getName();
				playlist = tracksBuilder.build();
				// audioService is still null in onCreate, because binding starts in onStart, so
				// the autoplay branch of refreshPlaylistAdapter is skipped here and
				// onServiceConnected handles autoplay instead.
				refreshPlaylistAdapter();
			}
		} else {
			// On a fresh start the flags are computed from the resources; after recreation the
			// restored values from saved state are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1588376965_93d3e4da99_track_types, R.array.Shoutcastradio_1588376965_93d3e4da99_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Shoutcastradio_1588376965_93d3e4da99_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColor to take its color from the toolbar theme rather than from a
		// swatch.
		applyThemeColor(-1);
	}

	/**
	 * swatchColor -1 means no swatch: playColor comes from the toolbar theme's control color when
	 * that theme attribute resolves, and otherwise keeps its current value. controlsColor equals
	 * playColor unless the theme resolves, in which case ThemeUtils.adjustColor derives it. Every
	 * control that is found is tinted with playColor.
	 */
	private void applyThemeColor(int swatchColor) {
		if (swatchColor == -1) {
			int toolbarThemeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				playColor = ThemeUtils.getControlColor(ThemeUtils.obtainTheme(this, toolbarThemeRes));
			}
		} else {
			playColor = swatchColor;
		}

		controlsColor = playColor;
		int toolbarThemeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			controlsColor = ThemeUtils.adjustColor(ThemeUtils.obtainTheme(this, toolbarThemeRes), playColor);
		}

		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			// SRC_IN keeps the icon's shape and fills its opaque pixels with the given color.
			imageView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(playColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(playColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchPrimaryColor, int swatchColor) {
		// -1 means no primary swatch color, and the controls background is then left as it is;
		// swatchColor is passed on as is, so -1 there falls back to the theme color.
		if (swatchPrimaryColor != -1) {
			toolbarColor = swatchPrimaryColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(swatchColor);
	}

	/**
	 * Worked value: "Radio" lowercased plus "_event" gives "radio_event".
	 */
	private static String getEventKey() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlaybackMode(this);

		// BIND_AUTO_CREATE creates the service if it is not running; the PLAYER_TYPE extra 3
		// matches the playerType value this activity sets on the service everywhere else.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			// Bind to the service if it's running
			Intent intent = new Intent("com.ixlerel.dev17782.app715443.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlerel.dev17782.app715443.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and sets the field back to null, so every start and stop pair registers it once.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev17782.app715443.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixlerel.dev17782.app715443.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixlerel.dev17782.app715443.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixlerel.dev17782.app715443.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixlerel.dev17782.app715443.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev17782.app715443.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixlerel.dev17782.app715443.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev17782.app715443.Shoutcastradio_1588376965_93d3e4da99.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixlerel.dev17782.app715443.Shoutcastradio_1588376965_93d3e4da99.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixlerel.dev17782.app715443.Shoutcastradio_1588376965_93d3e4da99.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixlerel.dev17782.app715443.Shoutcastradio_1588376965_93d3e4da99.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixlerel.dev17782.app715443.Shoutcastradio_1588376965_93d3e4da99.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// The service is usually not connected yet at this point, so this call often does nothing
		// and onServiceConnected repeats it.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react to a restart: an EXPANDED status triggers a new expand,
		// a SAVED status reloads with a one-day maximum age (AlarmManager.INTERVAL_DAY, 86,400,000
		// ms), and any other status leaves the list as it is.
		if (playlistExpandable) {
			AdHelper.refresh();
			LoadStatus status = Shoutcastradio_1588376965_93d3e4da99_PlaylistManager.readStatus(this);
			if (status == LoadStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == LoadStatus.SAVED) {
				loadPlaylist(AlarmManager.INTERVAL_DAY);
			}
		}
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
		// The scroll position and current track are saved on every pause, so restoreListPosition
		// can return to them.
		saveListState();
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is still saving or expanding.
		if (playlistExpandable && !Shoutcastradio_1588376965_93d3e4da99_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind that has not connected yet; audioService keeps its
		// reference after this.
		if (audioServiceBound || audioServiceBinding) {
			// Unbind from the service
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing these view references makes the next updatePlaybackUi set the title again and
		// makes the next update look the views up again.
		trackTitleView = null;

		progressBar = null;

		// Collapses the spinner and clears startProgressWhenReady so it is not replayed when the
		// menu is rebuilt.
		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// A running lookup is cancelled so its callback does not show a dialog for a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise no
		// value is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * A placeholder playlist with the fixed id and the current modes is handed to the manager
	 * through setCurrentPlaylist before the EXPAND intent starts; the resource ids and file name
	 * go as extras, and SAVE_AFTER_EXPANDING asks for a save once done. The spinner stays until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ixlerel.dev17782.app715443.Shoutcastradio_1588376965_93d3e4da99.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1588376965_93d3e4da99_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Shoutcastradio_1588376965_93d3e4da99/radio_playlist_1";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlayMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClass = getClass().getName();
		Shoutcastradio_1588376965_93d3e4da99_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.ixlerel.dev17782.app715443.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1588376965_93d3e4da99_track_files);
		intent.putExtra("com.ixlerel.dev17782.app715443.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1588376965_93d3e4da99_track_titles);
		intent.putExtra("com.ixlerel.dev17782.app715443.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1588376965_93d3e4da99_track_descriptions);
		intent.putExtra("com.ixlerel.dev17782.app715443.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1588376965_93d3e4da99_track_types);
		intent.putExtra("com.ixlerel.dev17782.app715443.PlaylistManager.extra.FILENAME", "Shoutcastradio_1588376965_93d3e4da99_playlist.json");

		intent.putExtra("com.ixlerel.dev17782.app715443.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll position. With the service connected, an AutoPlayTrack or pending autoplay
	 * starts playback only if the service is stopped, or paused on a different list, so playback
	 * of the same list is not interrupted. autoPlayTrack is cleared in either case.
	 */
	private void refreshPlaylistAdapter() {
		if (playlistView == null) {
			return;
		}

		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(
					new PlaylistAdapter(Shoutcastradio_1588376965_93d3e4da99.this, this, this, playlist)
			);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// check to see if current playlist is same as newly retrieved
				boolean same = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				// check to see if current playlist is same as newly retrieved
				boolean same = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrackAt(0);
				}
			} else {
				// With nothing pending for autoplay, it returns before autoPlayPending would be
				// cleared.
				return;
			}
			autoPlayPending = false;
		}
	}

	@Override
	public final void openEpisode(int position) {
		// Negative positions, such as -1 for no item, are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);
		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the current index on the local playlist, then takes the item from the adapter; if there
	 * is no adapter, no item at that position or no service, nothing is sent. Otherwise the
	 * service gets this playlist and a play intent carrying the index, and it is bound if it is
	 * not already.
	 */
	private void playTrackAt(int position) {
		Intent intent;

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(position);
		}

		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.ixlerel.dev17782.app715443.extra.TRACK_INDEX", position);
				startService(intent);
				// Nulling the view reference makes updatePlaybackUi write the now-playing text
				// into the title again.
				trackTitleView = null;
				if (!audioServiceBound) {
					// bind the AudioService to this activity
					audioServiceBinding = true;
					// Binds with the same intent that carries the play action, and marks binding
					// as pending so that onStart does not bind again.
					bindService(intent, audioServiceConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	private SharedPreferences getPrefs() {
		// A named preferences file shared by every activity that uses this name, unlike the
		// activity-private getPreferences used for the list position.
		return getSharedPreferences("com.ixlerel.dev17782.app715443.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and to the local list and stores its enum name with commit,
	 * which writes synchronously; a toast appears only for a non-empty message, and the menu path
	 * passes null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the local list and on the service's list, which may be the same object, and
	 * stores the enum name under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist otherList = null;
		if (audioService != null) {
			otherList = audioService.getPlaylist();
		}
		if (otherList != null) {
			otherList.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * mode starts as null, so the branch always runs: the local playlist's mode wins, then the
	 * service's, and SEQUENTIAL is the default when neither exists.
	 */
	private Playlist.ShuffleMode getPlayMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void restoreListPosition() {
		// Reads the activity-private preferences; without a saved value it scrolls to position 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no item is fully visible, for
			// example on an empty list, and that is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// The player state is stored by enum name together with the current index.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced into the toolbar with its own icon; otherwise it is removed
		// from the menu.
		if (shareOptionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			// refreshItem is kept so that showRefreshAction can expand it later, and a spinner
			// that was requested before the menu existed is shown now.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.goto_current_track:
				Toast.makeText(this,
						R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The shuffle cases leave handled false, so the item is also passed to the superclass.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// Each repeat case acts and counts as handled only when a playlist exists; otherwise
			// the superclass gets the item.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// The list position is saved before a fresh expand, so the view can return to it once
			// the new list arrives.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share: {
				// With an active service, the message is the now-playing text, skipped if it
				// equals the no_track string, followed by the item uri when shouldShareUri allows
				// it; without one, the current playlist item is described; if that leaves the text
				// empty, the station name is used.
				String message = "";
				if (audioService != null && audioService.isActive()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.shouldShareUri()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					message = getTrackDescription(audioItem);
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			}
		}
		// call super if not handled
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service's playlist isSame as this activity's; the broadcast receiver and
	 * the UI updates use it to ignore playback started from another list.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null &&
				playlist.isSame(audioService.getPlaylist()));
	}

	/**
	 * The item id of each entry is the playlist position and its group id is the action code (6
	 * info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected reads back.
	 * An invalid position adds nothing to the menu.
	 */
	@Override
	public final void buildContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && isPhoneCapable()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the playlist position that buildContextMenu put there.
		int listPosition = item.getItemId();
		// check for valid list item... -1 means the No Items item is selected
		if (listPosition == -1) {
			return super.onContextItemSelected(item);
		}
		// The group id selects the action; groups 11 to 19 are handled here as well as the ones
		// buildContextMenu adds.
		int menuGroup = item.getGroupId();
		switch (menuGroup) {
			case 6: {
				// track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listPosition);
					if (audioItem != null) {
						// The item is kept so that onPrepareDialog knows which track to look up
						// when the progress dialog is shown.
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			case 1: {
				if (ringtoneMenuEnabled) {
					// The flow first needs permission to write system settings, and only after
					// that the storage permission; both steps carry the same code and position.
					if (canWriteSettings()) {
						requestSaveToStorage(1, listPosition);
					} else {
						requestWriteSettings(1, listPosition);
					}
				}
				break;
			}
			case 2: {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestSaveToStorage(2, listPosition);
					} else {
						requestWriteSettings(2, listPosition);
					}
				}
				break;
			}
			case 3: {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestSaveToStorage(3, listPosition);
					} else {
						requestWriteSettings(3, listPosition);
					}
				}
				break;
			}
			case 4: {
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listPosition);
						if (audioItem != null) {
							String message = getTrackDescription(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case 11: {
				// download the item, then play it
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listPosition);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Two PendingIntents are built: one starts AudioService on this position,
						// with the playlist id and the manager prefix, and one wraps a manager
						// load intent attached as an extra. Each gets its own request code from
						// RequestCodes.next().
						int interimRequestCode = RequestCodes.next();
						Playlist pl = playlist;
						String title = audioItem.title;
						Intent intent = new Intent("com.ixlerel.dev17782.app715443.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.ixlerel.dev17782.app715443.extra.TRACK_INDEX", listPosition);
						intent.putExtra("com.ixlerel.dev17782.app715443.extra.PLAYER_TYPE", 3);
						if (pl != null) {
							intent.putExtra("com.ixlerel.dev17782.app715443.extra.PLAYLIST_ID", pl.id);
						}
						intent.putExtra("com.ixlerel.dev17782.app715443.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1588376965_93d3e4da99_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.ixlerel.dev17782.app715443.extra.TITLE", title);
						}
						// create intent to load playlist
						Intent loadIntent = Shoutcastradio_1588376965_93d3e4da99_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1588376965_93d3e4da99_playlist.json");
						intent.putExtra("com.ixlerel.dev17782.app715443.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent pi = PendingIntent.getService(this, interimRequestCode, intent, 0);
						if (pi != null) {
							// A connected cache service is asked directly; otherwise
							// AudioCacheService is started with a DOWNLOAD intent that carries the
							// same autoplay PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, pi);
							} else {
								// start AudioCache service with a request to download the file
								Intent downloadIntent = new Intent("com.ixlerel.dev17782.app715443.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.ixlerel.dev17782.app715443.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.ixlerel.dev17782.app715443.extra.AUTOPLAY_INTENT", pi);
								startService(downloadIntent);
							}
							getEventKey();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: {
				// download the item without playing it
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listPosition);
					// Only items that can be downloaded and are not live streams are queued; no
					// playback is started.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri, false);
						} else {
							Intent intent = new Intent("com.ixlerel.dev17782.app715443.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.ixlerel.dev17782.app715443.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(listPosition);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrackAt(listPosition);
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: {
				// Pause and stop act only when the service plays this list and the chosen row is
				// its current track.
				if (audioService != null && playlist != null
						&& playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null
						&& playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 18: {
				// rewind the item to its start
				if (audioService != null && playlist != null) {
					boolean updated = false;
					// On the current track the player seeks to 0 and the cached progress is reset;
					// for any other row only the cached progress is reset, which needs the cache
					// service; the adapter redraws when either happened.
					if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(listPosition), 0);
						}
						updated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(listPosition), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listPosition);
					if (audioItem != null) {
						// A connected cache service deletes the file directly; otherwise
						// AudioCacheService is started with a DELETE intent for the uri.
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
						} else {
							// start AudioCache service with a request to delete the audio file
							Intent intent = new Intent("com.ixlerel.dev17782.app715443.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * The permission request code doubles as the action code: 1 is ringtone, 2 is notification and
	 * 3 is alarm. onRequestPermissionsResult maps those codes back to RingtoneManager types. The
	 * playlist position is kept in pendingPosition until the result arrives.
	 */
	private void requestSaveToStorage(int code, int position) {
		pendingRequestCode = code;
		pendingPosition = position;

		// if permission not already granted
		if (ContextCompat
				.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									// The code sent with the request is read from
									// pendingRequestCode when the button is pressed, so
									// onRequestPermissionsResult gets the action code back.
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Shoutcastradio_1588376965_93d3e4da99.this,
														new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
														pendingRequestCode);
										break;
									}
									// Any choice other than OK, and cancelling the dialog, drops
									// the pending request.
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										pendingRequestCode = -1;
										pendingPosition = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingPosition = -1;
							}
						});

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
			}
		} else {
			// With storage permission already granted, the action runs at once and the pending
			// values are cleared, since no result callback will follow.
			switch (code) {
				case 1: // Ringtone
					setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2: // Notification Sound
					setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3: // Alarm Sound
					setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * The same listener handles both buttons, which tell themselves apart by the which value; back
	 * or touching outside calls the cancel listener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener buttonClickListener,
								   DialogInterface.OnCancelListener cancelListener) {

		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonClickListener)
				.setNegativeButton(android.R.string.cancel, buttonClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Codes 1, 2 and 3 map back to the ringtone, notification and alarm types using the
		// position saved in pendingPosition; a denied or empty result does nothing more.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending values are cleared after every result, including codes passed on to the
		// superclass.
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	private void requestWriteSettings(int code, int position) {
		pendingRequestCode = code;
		pendingPosition = position;

		DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int choice) {
				switch (choice) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system page for this package where the user grants permission
						// to write settings; request code 50 brings the answer to
						// onActivityResult.
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixlerel.dev17782.app715443"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				buttonClickListener, cancelListener);
	}

	/**
	 * Below SDK 23 the result is always true, so the write-settings step is skipped there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		// From SDK 23 (Marshmallow) on, writing system settings needs a runtime check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Drops the task handle and pending item first, then does the UI work in a runnable posted to
	 * the handler, so a callback from another thread does not touch dialogs directly.
	 */
	void onTrackInfoLoaded(final AudioItem audioItem, final TrackInfo trackInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String NEWLINE = System.getProperty("line.separator");

					// The check compares references, so only an object identical to the one
					// TrackInfo.empty() returns counts as empty here.
					if (trackInfo != null && trackInfo != TrackInfo.empty()) {
						if (trackInfo.getSongTitle().length() > 0) {
							// Worked example: an item title "Jazz" and a song title "Blue" give
							// "Jazz", two line separators, then "Blue".
							trackInfoTitle = audioItem.title + NEWLINE + NEWLINE + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						String text = "";
						// A nonzero serverStatus picks the online text; the listener and bitrate
						// lines follow, separated by line separators, with no separator after the
						// last one.
						text += getString((trackInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + NEWLINE;
						text += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + NEWLINE;
						text += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + NEWLINE;
						text += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + NEWLINE;
						text += getString(R.string.metadata_bitrate, trackInfo.bitrate);
						trackInfoShoutcast = text;
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked, so refreshTrackInfoViews hides those
					// rows for this item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showDialog leads to onPrepareDialog, which fills the views from the fields
					// set above.
					showDialog(DIALOG_AUDIO_ITEM_INFO);
					isNewTrack(audioItem.uri);
				}
			});
		}
	}

	private boolean isNewTrack(String fromUri) {
		return fromUri != null && !fromUri.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		LayoutInflater layoutInflater;
		switch (id) {
			case DIALOG_AUDIO_ITEM_INFO:
				layoutInflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so that refreshTrackInfoViews and
				// onSaveInstanceState can reach it.
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									// OK and cancel both clear showingTrackInfo, so a closed
									// dialog is not restored after recreation.
									public void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the running task and removes the
						// dialog, so the next showDialog builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Writes the track-info fields into the info dialog's views while it is shown.
	 */
	void refreshTrackInfoViews() {
		// Nothing is written unless the dialog is flagged as shown and its view exists.
		if (showingTrackInfo && trackInfoView != null) {
			TextView textView;
			textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				// An empty or null title shows the track_has_no_title text instead.
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					textView.setText(trackInfoTitle);
				} else {
					textView.setText(getString(R.string.track_has_no_title));
				}
			}
			View headingView = null;
			View lineView = null;
			TextView contentView = null;

			headingView = trackInfoView.findViewById(R.id.artist_heading);
			lineView = trackInfoView.findViewById(R.id.artist_line);
			contentView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each section below follows the same rule: heading, divider and text are visible only
			// when the field is a non-empty string, and are GONE otherwise.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (contentView != null) {
					contentView.setText(trackInfoArtist);
					contentView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (contentView != null) {
					contentView.setVisibility(View.GONE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			contentView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (contentView != null) {
					contentView.setText(trackInfoAlbum);
					contentView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (contentView != null) {
					contentView.setVisibility(View.GONE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			contentView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (contentView != null) {
					contentView.setText(trackInfoYear);
					contentView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (contentView != null) {
					contentView.setVisibility(View.GONE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			contentView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (contentView != null) {
					contentView.setText(trackInfoShoutcast);
					contentView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (contentView != null) {
					contentView.setVisibility(View.GONE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			contentView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (contentView != null) {
					contentView.setText(trackInfoDescription);
					contentView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so that it runs after the new text has been laid
						// out; scrolling at once would use the old content height.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (contentView != null) {
					contentView.setVisibility(View.GONE);
				}
			}

			return;
		}
	}

	/** Blanks the track-info fields, so that nothing of a previous item is shown. */
	void clearTrackInfo() {
		// Empty strings rather than null, so every optional row of the dialog is hidden.
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
		trackInfoScrollY = 0;
	}

	/** The lookup is over: drops the task handle and the item waiting for its info. */
	void prepareTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_AUDIO_ITEM_INFO) {
			refreshTrackInfoViews();
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Each time the progress dialog is shown, a lookup starts for the pending item: live
			// streams use RemoteDownloadTask on the uri, assets use AssetLoadTask on an asset
			// descriptor, and anything else uses HttpMetadataTask; each task reports through
			// onTrackInfoLoaded.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream that isNewTrack rejects gets no network lookup; the empty info
					// goes straight to onTrackInfoLoaded.
					if (isNewTrack(item.uri)) {
						pendingTrackInfoItem = item;
						AudioTaskCallback<TrackInfo> audioTaskCallback =
								new AudioTaskCallback<TrackInfo>() {
									@Override
									public void onTaskComplete(TrackInfo result) {
										onTrackInfoLoaded(item, result);
									}
								};
						RemoteDownloadTask task = new RemoteDownloadTask(audioTaskCallback);
						// keep a handle on the current task so we can cancel it if necessary via the progress dialog
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						onTrackInfoLoaded(item, TrackInfo.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					AudioTaskCallback<TrackInfo> audioTaskCallback =
							new AudioTaskCallback<TrackInfo>() {
								@Override
								public void onTaskComplete(TrackInfo result) {
									onTrackInfoLoaded(item, result);
								}
							};
					if (item.isAsset()) {
						AssetLoadTask task = new AssetLoadTask(audioTaskCallback);
						trackInfoTask = task;
						try {
							String itemUri = item.uri;
							String folder = playlist.folder;
							// Worked example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a
							// null or empty folder leaves "a.mp3".
							String filePath = folder != null && !"".equals(folder) ? folder + "/" + itemUri : itemUri;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
						} catch (IOException e) {
							e.printStackTrace();
							// release task handle
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										onTrackInfoLoaded(item, null);
									}
								});
							}
						}
					} else {
						HttpMetadataTask task = new HttpMetadataTask(audioTaskCallback);
						// keep a handle on the current task so we can cancel it if necessary via the progress dialog
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// Without a pending item there is nothing to fetch, so the progress dialog is
				// removed through a posted runnable.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 50 matches the request started in requestWriteSettings; if the permission is now
		// granted, the saved request moves on to the storage permission step, and otherwise it is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPosition != -1) {
					requestSaveToStorage(pendingRequestCode, pendingPosition);
				}
			} else {
				// permission not granted, clear the pending request
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE reports no phone.
	 */
	private boolean isPhoneCapable() {
		boolean isCapable = true;
		TelephonyManager tm =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				isCapable = false;
			}
		}
		return isCapable;
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, valid position, not a
	 * live stream, and a phone for the ringtone type. Only when every check passes does
	 * SetRingtoneService receive the item, the playlist folder and the type; each failure shows
	 * its own toast.
	 */
	private void setRingtoneFromItem(int listPosition, int ringtoneType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(listPosition)) {
					audioItem = playlist.getItem(listPosition);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixlerel.dev17782.app715443.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.ixlerel.dev17782.app715443.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixlerel.dev17782.app715443.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws IllegalArgumentException for any type other than ringtone, notification or alarm; the
	 * callers here pass only those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String result;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return result;
	}

	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Worked examples: title "Song" with artist "A" and year "1999" gives "Song (A, 1999)"; with
	 * only album "B" it gives "Song (B)"; with no extras just "Song". The uri is appended when
	 * shouldShareUri allows; without a title the uri alone is used. The result is always formatted
	 * through the listening_to string.
	 */
	private String getTrackDescription(AudioItem audioItem) {
		String message = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.date;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					message = title + " (";
					if (hasArtist) {
						if (hasAlbum) {
							message += artist + ", " + album;
						} else {
							message += artist;
						}
						if (hasYear) {
							message += ", " + year;
						}
					} else if (hasAlbum) {
						message += album;
						if (hasYear) {
							message += ", " + year;
						}
					} else if (hasYear) {
						message += year;
					}
					message += ")";
				} else {
					message = title;
				}
				if (audioItem.shouldShareUri()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += audioItem.uri;
				}
			} else {
				String audioItemUri = audioItem.uri;
				if (audioItemUri != null && audioItemUri.length() > 0) {
					message = audioItem.uri;
				} else {
					message = "";
				}
			}
		} else {
			message = "";
		}
		return getString(R.string.listening_to, message);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		Intent intent;
		// Play hands this playlist to the service and sends its current index, or 0 when there is
		// no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.ixlerel.dev17782.app715443.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.ixlerel.dev17782.app715443.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventKey();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// While the service plays this list, previous and next go to the service; otherwise
			// only the local cursor moves and the list is redrawn, with no playback.
			if (isPlayingPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
			// cycle starts from OFF.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * If the menu item does not exist yet, the request is remembered and onCreateOptionsMenu shows
	 * the spinner when it builds the menu.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Works only while the service plays this list. The title is set from the now-playing text
	 * only when the view reference is null, which happens after onStop or playTrackAt; position -1
	 * shows 0:00, and the progress loop starts when playing.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setTimeText(TimeFormatter.formatTime(seekPosition));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist() {
		// The playlist goes to the manager through setCurrentPlaylist before the SAVE intent is
		// started, with the same file name used by load and expand.
		Intent intent = new Intent("com.ixlerel.dev17782.app715443.Shoutcastradio_1588376965_93d3e4da99.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1588376965_93d3e4da99_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev17782.app715443.PlaylistManager.extra.FILENAME", "Shoutcastradio_1588376965_93d3e4da99_playlist.json");
		Shoutcastradio_1588376965_93d3e4da99_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	private void loadPlaylist(long maxAgeMillis) {
		// The answer is handled by PlaylistManagerReceiver: PLAYLIST_LOADED installs the list and
		// PLAYLIST_NOT_LOADED falls back to expandPlaylist.
		Intent intent = new Intent("com.ixlerel.dev17782.app715443.Shoutcastradio_1588376965_93d3e4da99.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1588376965_93d3e4da99_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev17782.app715443.PlaylistManager.extra.FILENAME", "Shoutcastradio_1588376965_93d3e4da99_playlist.json");
		intent.putExtra("com.ixlerel.dev17782.app715443.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/** Hands the given playlist to the audio service, keeping the service's current track if it plays the same list. */
	private void syncServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist playingList = audioService.getPlaylist();
			if (playingList != null) {
				Playlist.isLoggingEnabled();
				// When the service's list is not identical to the field playlist and not isSame as
				// the new list, it returns without touching the service, so another list keeps
				// playing.
				if (!playingList.isIdentical(playlist)) {
					if (!playingList.isSame(newList)) {
						return;
					}
					// The service list's index is kept if its item matches the service's current
					// item; otherwise the current item is searched in the new list by item, then
					// by uri, and -1 results when it is not found.
					int trackIndex = playingList.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(playingList.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newList.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newList.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newList.isValidIndex(trackIndex)) {
						newList.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes over the service's player state before it is installed, so
				// the adapter shows the right playing or paused state.
				newList.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	private void updatePlayButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible; pause shows only while this activity's own
		// list is playing.
		boolean ourListPlaying = (isPlaying && isPlayingPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (ourListPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (ourListPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The toast is made once with empty text and its text replaced on each call; empty or
			// null messages are ignored.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTimeText(String time) {
		// The view is looked up lazily, so the reference cleared in onStop is restored on the next
		// update.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * The last text set on the title, kept in saved state and compared with the no_track string
	 * when playback stops.
	 */
	private String statusText;

	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// disregard any broadcasts that are not relevant to playlist
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.ixlerel.dev17782.app715443.broadcast.STATE_CHANGED".equals(action)) {
				AudioService.PlayerState state;
				String stateStr = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.STATE");
				intent.getIntExtra("com.ixlerel.dev17782.app715443.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws on a null or unknown name, so the STATE extra must hold a
				// PlayerState name.
				state = AudioService.PlayerState.valueOf(stateStr);
				if (state == AudioService.PlayerState.Playing) {
					updatePlaybackUi();
					updatePlayButtons(true);
					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
				} else if (state == AudioService.PlayerState.Preparing) {
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setTimeText("0:00");
				} else if (state == AudioService.PlayerState.Paused) {
					updatePlayButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				} else if (state == AudioService.PlayerState.Stopped) {
					if (progressBar == null) {
						progressBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayButtons(false);
					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					// On stop the title is blanked unless it already shows the no_track text.
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
				}
				// Every state change redraws the list so the rows reflect the new playing state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlerel.dev17782.app715443.broadcast.POSITION_CHANGED".equals(action)) {
				int seekPosition;
				if (progressBar != null) {
					seekPosition = intent.getIntExtra("com.ixlerel.dev17782.app715443.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.formatTime(seekPosition));
				} else {
					seekPosition = intent.getIntExtra("com.ixlerel.dev17782.app715443.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.formatTime(seekPosition));
				}
			} else if ("com.ixlerel.dev17782.app715443.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string; a non-empty text received while the
				// service is stopped, with a title other than no_track showing, is replaced by an
				// empty title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if (!"com.ixlerel.dev17782.app715443.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ixlerel.dev17782.app715443.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Compares the action with RINGTONE_SET and ERROR but changes no state for either.
			if (!"com.ixlerel.dev17782.app715443.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixlerel.dev17782.app715443.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED and EXPANDED both replace the list with the manager's current playlist, reset
			// repeat to OFF and keep the shuffle mode read before the swap, sync it into the
			// service and refresh the adapter. LOADED also saves the list and restarts the blink
			// when paused; EXPANDED hides the spinner.
			if ("com.ixlerel.dev17782.app715443.Shoutcastradio_1588376965_93d3e4da99.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// check to see if the service plays the current playlist
				boolean same = true;
				// same is computed before the swap: true when the service exists and holds no list
				// or one isSame as the old list, since && binds tighter than ||.
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSame(playlist)) {
					same = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayMode();
				Playlist theList = Shoutcastradio_1588376965_93d3e4da99_PlaylistManager.getCurrentPlaylist();
				if (theList != null) {
					playlist = theList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					savePlaylist();
					// When the service was on the same list it receives the new instance directly;
					// otherwise only syncServicePlaylist may have changed it.
					if (same) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null) {
						if (isPlayingPlaylist()) {
							if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else if ("com.ixlerel.dev17782.app715443.Shoutcastradio_1588376965_93d3e4da99.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.ixlerel.dev17782.app715443.Shoutcastradio_1588376965_93d3e4da99.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// check to see if the service plays the current playlist
				boolean same = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSame(playlist)) {
					same = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayMode();
				Playlist theList = Shoutcastradio_1588376965_93d3e4da99_PlaylistManager.getCurrentPlaylist();
				if (theList != null) {
					playlist = theList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (same) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if (!"com.ixlerel.dev17782.app715443.Shoutcastradio_1588376965_93d3e4da99.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ixlerel.dev17782.app715443.Shoutcastradio_1588376965_93d3e4da99.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.ixlerel.dev17782.app715443.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Enum valueOf throws for a status name it does not know; only ERROR_EXPANDING
					// changes the UI, by hiding the spinner.
					LoadStatus status = LoadStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles cache records with the files on disk and with the player state on a worker
	 * thread; each loop checks isCancelled so onStop's cancel stops it early, and onPostExecute
	 * redraws the list when anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {

		@Override
		protected Boolean doInBackground(Object... params) {
			Boolean updated = false;

			if (playlist != null && audioCacheService != null) {
				boolean storageReady = CachePrefs.isAvailable();
				boolean downloadAllowed = CachePrefs.isAvailable();
				if (audioService != null) {
					boolean isPlayingPlaylist = playlist.isSame(audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() stands in, so no row
					// counts as the current item.
					AudioItem currentItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (audioCacheService.containsItem(uri)) {
								CacheItem item = audioCacheService.getItem(uri);
								// A flagged record keeps its flag only while storage is ready
								// and its named file still exists. Otherwise the flag is cleared.
								if (item.downloaded) {
									boolean exists = false;
									if (storageReady && audioCacheService != null) {
										if (item.fileName != null &&
												item.fileName.length() > 0 &&
												new File(audioCacheService.getFilePath(item.fileName)).exists()) {
											exists = true;
										}
									}
									if (!exists) {
										audioCacheService.setItemFlag(uri, false);
										updated = true;
									}
								} else if (item.status == CacheItem.Status.DOWNLOADED) {
									boolean exists = false;
									if (storageReady && audioCacheService != null) {
										if (item.fileName != null &&
												item.fileName.length() > 0 &&
												new File(audioCacheService.getFilePath(item.fileName)).exists()) {
											exists = true;
										}
									}
									if (exists) {
										audioCacheService.setItemFlag(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									updated = true;
								}

								CacheItem.Status status = item.status;
								// Queued downloads are restarted only when downloads are allowed and
								// the item can be downloaded. Live streams are never queued again.
								if (downloadAllowed && status == CacheItem.Status.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										audioCacheService.downloadFile(audioItem.uri, false);
									}
								} else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
									if (!isPlayingPlaylist || !isCurrentItem) {
										audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
										updated = true;
									}
								}
							}
							// The current item's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused; in any other state continue skips
							// it and updated stays unchanged.
							if (isPlayingPlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
									} else {
										audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
								} else {
									continue;
								}
								updated = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run; no play status is changed.
					int size = playlist.size();
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean exists = false;
									if (storageReady && audioCacheService != null) {
										if (cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
											exists = true;
										}
									}
									if (!exists) {
										audioCacheService.setItemFlag(uri, false);
										updated = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									boolean exists = false;
									if (storageReady && audioCacheService != null) {
										if (cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
											exists = true;
										}
									}
									if (exists) {
										audioCacheService.setItemFlag(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}

			// report result so UI can be updated
			return updated;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// task is done, update UI if view is not destroyed
			if (!isCancelled() && result) {
				if (playlistView != null) {
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
