/*
 * Runs a podcast episode list screen. It builds or loads a playlist, shows it in a RecyclerView
 * through PlaylistAdapter2, and sends play, pause, stop, seek and download commands as intents to
 * AudioService and AudioCacheService. onStart binds both services and registers four local
 * broadcast receivers; onStop undoes this, cancelling the cache task before the cache service is
 * unbound. The fields playlist, audioService and audioCacheService are shared by the service
 * connections, the receivers, the menus and CacheRefreshTask, and they are null-checked where
 * read. Expandable playlists are loaded, expanded and saved by the playlist manager service, whose
 * results return as broadcasts to PlaylistManagerReceiver.
 */
package com.ixlerel.dev17782.app715443;

import android.Manifest;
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
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player control buttons, and the item, menu and
 * adapter listener for both playlist adapters. Commands reach the services as intents, and their
 * state comes back through the receivers declared at the end of the class.
 */
public class Podcast_1589319566_08b9b72f89 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener, PlaylistAdapter2.AdapterItemListener, PlaylistAdapter2.AdapterMenuListener {
	/**
	 * Static, so the value is shared by every instance. When it is false, buildContextMenu adds
	 * neither download item, while cancel, stream and the other items are still offered.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * A single static checker serves every instance of this screen; isParentReachable passes it
	 * the activity and the key "material".
	 */
	private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1589319566_08b9b72f89_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The last text given to setTrackTitle, such as a player error message. It is saved in
	 * onSaveInstanceState and shown again in onCreate, so the message survives recreation.
	 */
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set when a refresh spinner is requested before the options menu exists. onCreateOptionsMenu
	 * replays the request once refreshMenuItem is known, and the flag is also kept in the saved
	 * state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True only for expandable playlists. When it is false, onCreateOptionsMenu removes the
	 * refresh item, so the list cannot be re-expanded from the toolbar.
	 */
	private boolean needRefreshAction;
	/**
	 * Result of Playlist.isExpandable over the track type and file resources. It selects the
	 * manager-based load, expand and save path in onCreate, onRestart and onStop instead of
	 * building the list directly.
	 */
	private boolean playlistExpandable;
	/**
	 * Null until onCreateOptionsMenu finds a refresh item. startRefreshProgress and
	 * stopRefreshProgress expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;

	private LocalBroadcastManager localBroadcast;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private TextView trackTitleView;
	private SeekBar progressBar;
	private TextView currentTimeView;

	/**
	 * The list shown on screen. onServiceConnected may swap in the player's own equivalent object,
	 * so this screen and the player can share one current index and player state, or they can hold
	 * separate objects.
	 */
	private Playlist playlist;
	/**
	 * Passed to AppIconHelper.getLabel to build the fallback share text when no title could be
	 * built.
	 */
	int selectedPosition = -1;
	/**
	 * pendingRequestCode and pendingPosition carry a sound request across the write-settings
	 * screen and the permission dialogs. Codes 1, 2 and 3 stand for ringtone, notification and
	 * alarm, and -1 in either field means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;

	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;

	/**
	 * Set by playerConnection and cleared only in onDestroy. Every reader checks it for null,
	 * because clicks and menus can arrive before the bind completes.
	 */
	private AudioService audioService;
	/**
	 * Reused by setRepeatMode, so repeated taps on the repeat indicator replace the shown text
	 * instead of queueing new toasts.
	 */
	private Toast toast = null;

	private int defaultVisibilityMask = -536870913;
	private int defaultUiMask = -536870913;

	/**
	 * playerBinding is set when bindService is called, and playerBound is set when the connection
	 * arrives. onStart checks both so it never binds twice, and onStop unbinds when either is set,
	 * which covers a bind that has not connected yet.
	 */
	private boolean playerBound = false;
	private boolean playerBinding = false;

	/**
	 * These flags gate context menu groups 1, 2 and 3 in onContextItemSelected. While they are
	 * false, those groups fall through without doing anything.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * Gates both the share item that buildContextMenu adds (group 4) and its handling in
	 * onContextItemSelected.
	 */
	private boolean shareEnabled = true;

	/**
	 * When false, onCreateOptionsMenu removes the toolbar share item.
	 */
	private boolean shareOptionVisible = true;

	/**
	 * Each place that starts a CacheRefreshTask first cancels the one held here, so a newer pass
	 * replaces an older one.
	 */
	private CacheRefreshTask cacheTask;

	/**
	 * audioCacheBound and audioCacheStarted mirror the player's two bind flags for the cache
	 * service: started means a bind was requested, bound means the connection arrived.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheStarted;
	private AudioCacheService audioCacheService;
	/**
	 * onServiceDisconnected sets this to null and then passes it to the adapter, which clears the
	 * adapter's cache reference.
	 */
	private CacheSnapshot cacheSnapshot;

	/**
	 * Flipped on every blinkTimer run to alternate the time label between visible and invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created when the activity is constructed, on the main thread, so runnables posted from task
	 * callbacks run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// audioService may be null after this cast; the block below runs only when both it and
			// playlist are set.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			playerBound = true;
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// If the player holds no list, this screen's list is handed to it. If it holds an
				// equivalent list (isSame), that object is adopted here and given to the adapter,
				// so both sides share one current index. A different non-empty list is left alone,
				// which keeps other audio playing.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				} else if (playlist.isSame(serviceList)) {
					playlist = serviceList;
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
				// The cache pass is restarted because the player's current item decides which row
				// gets the PLAYING, STREAMING or PAUSED status.
				if (cacheTask != null) {
					cacheTask.cancel(true);
				}
				cacheTask = new CacheRefreshTask();
				if (cacheTask != null) {
					cacheTask.execute();
				}
				// An explicit track from the launch intent wins over the generic auto-play of
				// track 0. Both flags are cleared here, so auto-play fires at most once per
				// launch. As in the list update, audio playing anywhere is not interrupted.
				boolean playerFree = audioService.isStopped() || (audioService.isPaused() && !playlist.isSame(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (playerFree) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (playerFree) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
			// Rebuilds the menu so that goto_current_track visibility reflects the newly bound
			// player.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. audioService keeps its reference until onDestroy.
			playerBound = false;
		}
	};

	/**
	 * The track index from the launch intent's AutoPlayTrack extra, or -1 for none. It is consumed
	 * by whichever of onServiceConnected and refreshList first sees both the service and the
	 * playlist.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True for a fresh launch that did not come from a notification. It asks for track 0 to play
	 * when no explicit track was given.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance when the activity is being retained across a
	 * configuration change, and cleared on each onPause.
	 */
	private boolean configRetained;

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			audioCacheBound = true;
			// The shared cache file is selected first and this screen's own cache file is passed
			// to mergeAndDelete after it. onStart repeats the same pair when the service is
			// already bound.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Podcast_1589319566_08b9b72f89_cache.dat");
			// The player's cache flag is turned on only while it plays this screen's list.
			if (audioService != null && playlist != null) {
				if (playlist.isSame(audioService.getPlaylist())) {
					audioService.setCacheEnabled(true);
				}
			}
			// The adapter needs the cache service to show each episode's status. If no adapter
			// exists yet, refreshList passes the service when it creates the adapter.
			PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}
			if (cacheTask != null) {
				cacheTask.cancel(true);
			}
			cacheTask = new CacheRefreshTask();
			if (cacheTask != null) {
				cacheTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioCacheBound = false;
			cacheSnapshot = null;
			PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(cacheSnapshot);
			}
		}
	};

	/**
	 * Each run switches currentTimeView between visible and invisible, which makes the time text
	 * blink. The runnable does nothing until that view has been looked up.
	 */
	private BlinkRunner blinkTimer = new BlinkRunner(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the player's position to the seek bar and time label, then reposts itself after 1000
	 * ms while the player is playing, so it stops on its own when playback pauses or stops. A
	 * position of -1 is written to the bar as is, and the label resets to 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && progressBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					progressBar.setProgress(position);
					if (currentTimeView == null) {
						// Looked up on first use, because the controls come from the stub inflated
						// in onCreate.
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(position));
					}
				} else {
					progressBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					progressBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1589319566_08b9b72f89_activity_title);

		// The player controls fill the layout's stub; their buttons call onClick.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		// The controls layout must be set before inflate() replaces the stub; afterwards the stub
		// is no longer in the view tree.
		controls.setLayoutResource(R.layout.podcast_list_controls);
		controls.inflate();

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Changes in the number of items do not resize the RecyclerView itself, so item updates do
		// not force a layout pass of the whole view.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Becomes true when the track info dialog was showing or a metadata fetch was running. In
		// either case the first load below is sent with a max age of 0 instead of one day.
		boolean needRestoreInfo = false;
		if (savedInstanceState != null) {
			needRestoreInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = needRestoreInfo;
			// The key LastBad7Html must match the one in onSaveInstanceState, or the value is lost
			// on recreation.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				needRestoreInfo = true;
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
				// Shows the saved status text again in the title view.
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		boolean fromNotification = false;
		if (startIntent != null) {
			// An AutoPlayTrack of -1 or a missing extra means no explicit track was requested.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}
		// Example: a first start from the launcher gives true, while a start from a notification
		// or a recreation after rotation gives false, so playback is not restarted.
		autoPlayPending = (savedInstanceState == null && !fromNotification) || false;

		// If the manager is already loading or expanding, no new request is sent, because its
		// broadcast will deliver the list. needRefreshAction is derived only on a fresh start,
		// since a recreation restored it above.
		if (Podcast_1589319566_08b9b72f89_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1589319566_08b9b72f89_track_types, R.array.Podcast_1589319566_08b9b72f89_track_files);
			}
			if (Podcast_1589319566_08b9b72f89_PlaylistManager.isExpanding(this)) {
				// The options menu does not exist yet, so this may only set startProgressWhenReady
				// for onCreateOptionsMenu to act on.
				startRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1589319566_08b9b72f89_track_types, R.array.Podcast_1589319566_08b9b72f89_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is one day: a saved copy younger than that is accepted. While the
				// info dialog is being restored, 0 is passed instead.
				loadPlaylist((!showingTrackInfo && !needRestoreInfo) ? 86400000L : 0L);
			} else {
				// A list that is not expandable is built directly from four string-array
				// resources, so no manager round trip or refresh item is needed.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// expandPlaylist sets the same playlist id on the list it hands to the manager.
				builder.id = "Podcast_1589319566_08b9b72f89/podcast_playlist_6";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
								R.array.Podcast_1589319566_08b9b72f89_track_files,
								R.array.Podcast_1589319566_08b9b72f89_track_titles,
								R.array.Podcast_1589319566_08b9b72f89_track_descriptions,
								R.array.Podcast_1589319566_08b9b72f89_track_types);
				trackBuilder.source = Playlist.PlaylistSource.MANUAL;
				// On a fresh start playlist is still null here, so currentShuffleMode falls back
				// to the service's mode or to SEQUENTIAL.
				trackBuilder.shuffleMode = currentShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.detailActivityClass = "com.ixlerel.dev17782.app715443.Podcast_1589319566_08b9b72f89_Episode";
				playlist = trackBuilder.build();
				// Creates the adapter for the built list and, if the player is already bound,
				// handles any pending auto-play.
				refreshList();
			}
		}

		// While this screen is in front, the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The content ad goes into contentAdLayout; onDelayedAdLoad places it again later.
		AdHelper.loadContentAd(Podcast_1589319566_08b9b72f89.this, linearLayout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Stores the display rotation seen at creation.
			lastRotation = display.getRotation();
		}
	}

	private static String buildEventName() {
		// Always returns "podcast_event"; its callers only test that the length is above zero.
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	public void onStart() {
		super.onStart();

		// Read again on every start, so a change made on the PodcastPreferences screen applies
		// when the user returns.
		playbackMode = PodcastPreferences.getPlaybackMode(this);

		// BIND_AUTO_CREATE creates the player service if needed. The START action and player type
		// 2 travel in the bind intent.
		if (!playerBound && !playerBinding) {
			playerBinding = true;
			Intent intent = new Intent("com.ixlerel.dev17782.app715443.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlerel.dev17782.app715443.extra.PLAYER_TYPE", 2);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, so it keeps running after onStop unbinds.
		// BIND_IMPORTANT raises its priority while it is bound, and the application context keeps
		// the start request independent of this activity.
		if (!audioCacheBound && !audioCacheStarted) {
			audioCacheStarted = true;
			Intent intent = new Intent("com.ixlerel.dev17782.app715443.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Podcast_1589319566_08b9b72f89_cache.dat");
		}

		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// sets the field to null, so a receiver is never registered twice.
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev17782.app715443.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev17782.app715443.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ixlerel.dev17782.app715443.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ixlerel.dev17782.app715443.AudioCache.broadcast.DELETED");
			filter.addAction("com.ixlerel.dev17782.app715443.AudioCache.broadcast.LOADED");
			filter.addAction("com.ixlerel.dev17782.app715443.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev17782.app715443.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcast.registerReceiver(audioCacheReceiver, filter);
			}
		}

		// Player broadcasts. AudioServiceReceiver ignores them unless the player holds this
		// screen's list.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev17782.app715443.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev17782.app715443.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev17782.app715443.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev17782.app715443.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev17782.app715443.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcast.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev17782.app715443.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlerel.dev17782.app715443.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcast.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Results of the load, expand and save requests sent by loadPlaylist, expandPlaylist and
		// savePlaylist.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev17782.app715443.Podcast_1589319566_08b9b72f89.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlerel.dev17782.app715443.Podcast_1589319566_08b9b72f89.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlerel.dev17782.app715443.Podcast_1589319566_08b9b72f89.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlerel.dev17782.app715443.Podcast_1589319566_08b9b72f89.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlerel.dev17782.app715443.Podcast_1589319566_08b9b72f89.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcast.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return from a stopped state, an EXPANDED status from the manager triggers a new
		// expansion, and a SAVED status reloads the saved copy if it is under one day old. Any
		// other status sends nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			final LoadStatus status = Podcast_1589319566_08b9b72f89_PlaylistManager.readStatus(this);
			if (status == LoadStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == LoadStatus.SAVED) {
				loadPlaylist(86400000L);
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
		// The scroll position and playback state are written on every pause, so
		// restoreListPosition can scroll back on the next refreshList.
		savePlaybackState();
		configRetained = false;
	}

	/**
	 * The body is empty, so the superclass's handling of this hint is skipped.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Repeats the content ad load from onCreate.
		AdHelper.loadContentAd(Podcast_1589319566_08b9b72f89.this, linearLayout);
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable list is saved on stop, unless the manager is already saving or expanding,
		// so a second request is not sent while it is busy.
		if (playlistExpandable) {
			if (!Podcast_1589319566_08b9b72f89_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// The cache task must be cancelled before the cache service is unbound and its field
		// nulled below, because the task uses that service.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind that was started but has not connected yet must still be unbound, which is why
		// playerBinding is checked too.
		if (playerBound || playerBinding) {
			unbindService(playerConnection);
			playerBound = false;
			playerBinding = false;
		}

		// The adapter drops its cache reference before the cache service is unbound below.
		PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache(null);
		}

		// Saving is requested while audioCacheService still holds the service; the field is set to
		// null a few lines later.
		AudioCacheService.requestSave(this, audioCacheService);
		if (audioCacheBound || audioCacheStarted) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null) {
			localBroadcast.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcast.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcast.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Both views are looked up again on demand, by setTrackTitle and by AudioServiceReceiver.
		trackTitleView = null;
		progressBar = null;

		// Collapses the refresh action view and clears startProgressWhenReady.
		stopRefreshProgress();
	}

	@Override
	public void onDestroy() {
		// A running metadata task is cancelled and the pending item dropped before the superclass
		// tears the activity down.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is keeping the activity's state; onPause clears the
		// mark.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The fields from here to lastBadHtml hold the state of the track info dialog (id 2) and of
	 * the metadata fetch behind the progress dialog (id 3). They are saved in onSaveInstanceState
	 * and restored in onCreate, so both dialogs survive recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Display rotation recorded in onCreate, -1 until then.
	 */
	private int lastRotation = -1;

	MetadataTask metadataTask;
	AudioItem pendingTrackItem;

	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Compared with a live stream URL by isDifferentFromLastHtml. When the two are equal, the
	 * fetch is skipped and the info dialog shows empty metadata.
	 */
	volatile String lastBadHtml;

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Stored only while a fetch is running; onCreate treats its presence as a reason to
		// restore the info.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view. When the dialog is not showing, no
		// offset is saved and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// These three flags, with StatusText below, let onCreate restore the toolbar spinner, the
		// refresh item and the load path without asking the manager again.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void expandPlaylist() {
		// Sends an EXPAND request to the playlist manager. A list built without tracks, but with
		// this screen's id, modes and detail screen, is handed over through setCurrentPlaylist,
		// and the resource ids of the four track arrays go as extras. With SAVE_AFTER_EXPANDING
		// set to true, the result also goes to the JSON file, and PLAYLIST_EXPANDED later brings
		// the list back to PlaylistManagerReceiver.
		final Intent intent = new Intent("com.ixlerel.dev17782.app715443.Podcast_1589319566_08b9b72f89.PlaylistManager.action.EXPAND",
						null, getApplicationContext(), Podcast_1589319566_08b9b72f89_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast_1589319566_08b9b72f89/podcast_playlist_6";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClass = "com.ixlerel.dev17782.app715443.Podcast_1589319566_08b9b72f89_Episode";
		Podcast_1589319566_08b9b72f89_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.ixlerel.dev17782.app715443.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1589319566_08b9b72f89_track_files);
		intent.putExtra("com.ixlerel.dev17782.app715443.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1589319566_08b9b72f89_track_titles);
		intent.putExtra("com.ixlerel.dev17782.app715443.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1589319566_08b9b72f89_track_descriptions);
		intent.putExtra("com.ixlerel.dev17782.app715443.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1589319566_08b9b72f89_track_types);
		intent.putExtra("com.ixlerel.dev17782.app715443.PlaylistManager.extra.FILENAME", "Podcast_1589319566_08b9b72f89_playlist.json");
		intent.putExtra("com.ixlerel.dev17782.app715443.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner is stopped on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
		startRefreshProgress();
	}

	private void refreshList() {
		// Puts playlist into the adapter, creating the adapter on the first call, and scrolls to
		// the saved position. It then runs any pending auto-play with the same rule as
		// onServiceConnected. onCreate calls it for built lists, and PlaylistManagerReceiver calls
		// it for loaded or expanded ones.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
							new PlaylistAdapter2(this, this, this, playlist,
											audioCacheService, R.layout.podcast_list_row_podcast_1589319566_08b9b72f89));
		} else {
			PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCache(audioCacheService);
				}
			}
		}
		restoreListPosition();

		// If the player is not bound yet, both auto-play flags stay set and onServiceConnected
		// handles them.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isAudioPlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isAudioPlaylist)) {
					playTrack(autoPlayTrack);
				}
				// The explicit track is consumed whether or not the player was free to play it.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isAudioPlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isAudioPlaylist)) {
					playTrack(0);
				}
			} else {
				// Nothing was pending, so autoPlayPending is already false and needs no reset.
				return;
			}
			autoPlayPending = false;
		}
	}

	@Override
	public final void openEpisode(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}

		Intent intent = new Intent(this, Podcast_1589319566_08b9b72f89_Episode.class);
		// FLAG_ACTIVITY_CLEAR_TOP brings back an existing episode screen in the task and closes
		// anything above it, instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		// The episode screen gets the list through the manager's static current playlist, since
		// the intent carries only the index.
		Podcast_1589319566_08b9b72f89_PlaylistManager.setCurrentPlaylist(playlist);

		// The launch goes through AdHelper, which receives a factory for the intent together with
		// the activity.
		AdHelper.showInterstitial(Podcast_1589319566_08b9b72f89.this, new EpisodeIntentFactory(this, intent));
	}

	private boolean isPlaylistActive() {
		// True when the player holds a list equivalent to this one. It decides whether prev and
		// next go to the service or only move the local index, and whether AudioServiceReceiver
		// handles a broadcast.
		return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
	}

	private void playTrack(int trackIndex) {
		// Selects the index and gives the player this list, then sends the play action with the
		// track index. If the cache holds a saved position of 0 or more for the item, it goes as
		// SEEK_TO so playback resumes there. Nothing is sent when the adapter has no item at that
		// index or no player is bound.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
		final AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);

			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlerel.dev17782.app715443.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				int seekTo = audioCacheService.getProgress(item.uri);
				if (seekTo >= 0) {
					intent.putExtra("com.ixlerel.dev17782.app715443.extra.SEEK_TO", seekTo);
				}
			}
			startService(intent);

			// Makes setTrackTitle look the title view up again.
			trackTitleView = null;

			// If the player is not bound yet, the same intent is used to bind it, so later
			// commands have a target.
			if (!playerBound) {
				playerBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service, the local list and the stored preference are all updated. The mode is
		// stored by name under REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		final SharedPreferences settings = getSharedPreferences("com.ixlerel.dev17782.app715443.SoundBoardActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes the preference synchronously on the main thread.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Both this screen's list and the player's are updated, since they can be separate objects.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Changes only the mode field; the preference written by setRepeatMode has no shuffle
		// counterpart.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		if (audioService != null && audioService.getPlaylist() != null) {
			audioService.getPlaylist().shuffleMode = mode;
		}
		if (message != null && message.length() > 0) {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	private Playlist.ShuffleMode currentShuffleMode() {
		// The local list's mode comes first, then the player's mode, then SEQUENTIAL. Example: in
		// onCreate before any list exists or the service is bound, both are null, so SEQUENTIAL is
		// used.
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
		// Reads listIndex from this activity's private preferences, as written by
		// savePlaybackState, and uses 0 when none is stored.
		SharedPreferences p = getPreferences(MODE_PRIVATE);
		if (p != null) {
			int listIndex = p.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// Example: when no row is fully visible, the call gives NO_POSITION and 0 is stored.
			// The player state name and the current index are saved along with it, but only when a
			// list exists.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences p = getPreferences(MODE_PRIVATE);
			if (p != null) {
				SharedPreferences.Editor e = p.edit();
				if (e != null) {
					e.putInt("listIndex", listIndex);
					if (playlist != null) {
						e.putString("playerState", playlist.playerState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}
					e.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share item is forced to always show as an action with the share icon.
		if (shareOptionVisible) {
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

		// A spinner requested before the menu existed is started now that refreshMenuItem is
		// known.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi = menu.findItem(R.id.goto_current_track);
		if (mi != null) {
			// goto_current_track is shown only when the player holds this list and the list has a
			// current track. Example: a player bound to another list hides it.
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				mi.setVisible(isCurrentPlaylist && currentTrack != -1);
			} else {
				mi.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Refresh saves the scroll position first and then asks the manager to expand the list
			// again.
			case R.id.refresh:
				handled = true;
				savePlaybackState();
				expandPlaylist();
				String eventName = buildEventName();
				if (eventName.length() > 0) {
					String activityTitleForAnalytics = getActivityTitleForAnalytics();
				}
				break;
			case R.id.preferences:
				Intent settingsIntent = new Intent(Podcast_1589319566_08b9b72f89.this, PodcastPreferences.class);
				startActivity(settingsIntent);
				handled = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// The two shuffle items leave handled false, so they are also passed to the
			// superclass.
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;
			}
			// Opens the episode screen for the player's current track directly, without the
			// AdHelper step used by openEpisode. With no current track in this list, a toast is
			// shown instead.
			case R.id.goto_current_track:
				handled = true;
				if (playlist != null && audioService != null) {
					boolean isCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					if (isCurrentPlaylist && currentTrack != -1) {
						final Intent intent = new Intent(this, Podcast_1589319566_08b9b72f89_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						Podcast_1589319566_08b9b72f89_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			// The share text takes the first of these that is available. While the player is
			// active, it is the now-playing text (unless it equals the no_track placeholder)
			// followed by the current item's URI. Otherwise it is describeItem for the local
			// current item, and if the text is still empty, a label from AppIconHelper.
			case R.id.share:
				handled = true;
				String outString = "";
				if (audioService != null && audioService.isActive()) {
					String titleString = audioService.getNowPlayingText();
					if (titleString != null && titleString.length() > 0) {
						if (!titleString.equals(getString(R.string.no_track))) {
							outString = getString(R.string.listening_to, titleString);
						}
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (outString.length() > 0) {
							outString += " ";
						}
						outString += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					outString = describeItem(playlist.getCurrentItem());
				}
				if (outString.length() == 0) {
					outString = getString(R.string.listening_to, AppIconHelper.getLabel(this, selectedPosition));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, outString);
				startActivity(shareIntent);
				break;
			case R.id.stop:
				handled = true;
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
		}

		// Items not handled above fall through to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public final void buildContextMenu(ContextMenu menu, int position) {
		// Builds the long-press menu for one row. The group id selects the action, labelled as
		// download and play (11), download (12), cancel download (13), stream (14), play (15),
		// pause (16), stop (17), rewind (18), delete (19) and share (4). The item id carries the
		// row position, which onContextItemSelected decodes.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Without a bound cache service, only the share item can be added.
		if (audioCacheService != null) {
			// Remote items that are neither local nor cached get the download and stream choices;
			// all other items get play, pause, stop, rewind and delete.
			if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isCached(item.uri)) {
				if (downloadEnabled) {
					CacheItem.Status status;
					// Example: an item that is QUEUED or DOWNLOADING gets no download items, while
					// a STREAMING item gets download but not download and play.
					boolean canDownload = audioCacheService != null
									&& (status = audioCacheService.getStatus(item.uri)) != CacheItem.Status.QUEUED
									&& status != CacheItem.Status.DOWNLOADING
									&& status != CacheItem.Status.DOWNLOADED
									&& status != CacheItem.Status.PLAYING;
					if (canDownload) {
						if (audioCacheService.getStatus(item.uri) != CacheItem.Status.STREAMING) {
							menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
					}
				}
				if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.Status.DOWNLOADING) {
					menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
				}
				CacheItem.Status streamStatus;
				// Stream is offered unless the item is already streaming, downloading, downloaded
				// or playing; a QUEUED item can still be streamed.
				boolean canStream = audioCacheService != null
								&& (streamStatus = audioCacheService.getStatus(item.uri)) != CacheItem.Status.STREAMING
								&& streamStatus != CacheItem.Status.DOWNLOADING
								&& streamStatus != CacheItem.Status.DOWNLOADED
								&& streamStatus != CacheItem.Status.PLAYING;
				if (canStream) {
					menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
				}

				// The row is the selected track only when the player holds this list and this row
				// is its current index.
				boolean isSelectedTrack = (audioService != null && playlist.isSame(audioService.getPlaylist())) && playlist.isCurrentIndex(position);
				if (isSelectedTrack && audioService.isPlaying()) {
					menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
				}
				if (isSelectedTrack && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
					// Rewind is added only once playback has moved past 0.
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(item.uri) > 0) {
					menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
				}
			} else {
				boolean isSelectedTrack = (audioService != null && playlist.isSame(audioService.getPlaylist())) && playlist.isCurrentIndex(position);
				// For these items, pause and stop follow the local list's playerState, which
				// syncServicePlaylist copies from the player.
				AudioService.PlayerState state = playlist.playerState;
				// Example: the current row while Playing gets pause and stop but no play, and a
				// Paused current row gets play and stop.
				if (!isSelectedTrack || state != AudioService.PlayerState.Playing) {
					menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
				}
				if (isSelectedTrack) {
					if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
						menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
					}
					if (state != AudioService.PlayerState.Stopped) {
						menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(item.uri) > 0) {
					menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
				}
				if (item != null) {
					// Delete appears only for items that the cache reports as cached.
					if (audioCacheService.isCached(item.uri)) {
						menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
					}
				}
			}
		}
		if (shareEnabled) {
			// Share is added for every valid row, whether or not a cache service is bound.
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the list position. -1 marks an item not added by buildContextMenu
		// and is passed to the superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		// Groups 1 to 3 set the item as a sound, but only when their enabled flag is on.
		switch (group) {
			case 1:
				if (ringtoneEnabled) {
					// The write-settings right is checked first. If it is missing, the system
					// settings screen opens, and onActivityResult continues with the storage
					// permission.
					if (canWriteSettings()) {
						requestStoragePermission(1, position);
					} else {
						requestWriteSettings(1, position);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
					} else {
						requestWriteSettings(2, position);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
					} else {
						requestWriteSettings(3, position);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					// A missing list or item shows an error toast, and no share sheet is opened.
					Intent shareIntent = null;
					if (playlist != null) {
						final AudioItem mediaItem = playlist.getItem(position);
						if (mediaItem != null) {
							String outString = describeItem(mediaItem);
							if (outString.length() == 0) {
								outString = getString(R.string.listening_to, AppIconHelper.getLabel(this, selectedPosition));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, outString);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Stores the item and shows progress dialog 3; its onPrepareDialog starts the metadata
			// fetch.
			case 6:
				if (playlist != null) {
					final AudioItem mediaItem = playlist.getItem(position);
					if (mediaItem != null) {
						pendingTrackItem = mediaItem;
						showDialog(3);
					}
				}
				break;
			case 15:
				playTrack(position);
				String eventName = buildEventName();
				if (eventName.length() > 0) {
					String activityTitleForAnalytics = getActivityTitleForAnalytics();
				}
				break;
			case 16:
				// Pause and stop act only on the player's current row of this list, so a menu
				// opened before the track changed does nothing.
				if (audioService != null && playlist != null) {
					if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				// On the playing row the player seeks to 0; on any row the cache's saved position
				// is reset to 0. The list is redrawn when either of these happened.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							changed = true;
						}
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem mediaItem = playlist.getItem(position);
					if (mediaItem != null) {
						// Without a bound cache service, the delete goes as a DELETE intent, which
						// also starts the service.
						if (audioCacheService != null) {
							audioCacheService.deleteCache(mediaItem.uri);
						} else {
							Intent intent = new Intent("com.ixlerel.dev17782.app715443.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI", mediaItem.uri);
							startService(intent);
						}
					}
				}
				break;
			case 14:
				// Stream goes through playTrack, the same path as play.
				playTrack(position);
				String eventName2 = buildEventName();
				if (eventName2.length() > 0) {
					String activityTitleForAnalytics = getActivityTitleForAnalytics();
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem mediaItem = playlist.getItem(position);
					if (mediaItem != null) {
						// Download and play: live streams are skipped. For other remote items, a
						// PendingIntent that plays this track is passed to the cache service, or
						// sent as the AUTOPLAY_INTENT extra when the service is not bound.
						if (mediaItem.isRemote() && !mediaItem.type.isLiveStream()) {
							// Each pending intent gets a new request code, so it is not merged
							// with an earlier one whose intent differs only in its extras.
							int requestCode = RequestCodes.next();
							PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, position, mediaItem.title, requestCode);
							if (pendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(mediaItem.uri, false, true, pendingIntent);
								} else {
									Intent intent = new Intent("com.ixlerel.dev17782.app715443.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI", mediaItem.uri);
									intent.putExtra("com.ixlerel.dev17782.app715443.extra.AUTOPLAY", true);
									intent.putExtra("com.ixlerel.dev17782.app715443.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								String eventName3 = buildEventName();
								if (eventName3.length() > 0) {
									String activityTitleForAnalytics = getActivityTitleForAnalytics();
								}
							} else {
								// Shown when no pending intent could be made, and no download is
								// started in that case.
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem mediaItem = playlist.getItem(position);
					if (mediaItem != null) {
						// Download only: like group 11, but with no autoplay intent; the extra is
						// set to false when the request goes by intent.
						if (mediaItem.isRemote() && !mediaItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(mediaItem.uri, false);
							} else {
								Intent intent = new Intent("com.ixlerel.dev17782.app715443.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI", mediaItem.uri);
								intent.putExtra("com.ixlerel.dev17782.app715443.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			case 13:
				// Cancel works only through a bound cache service; without one nothing happens.
				if (playlist != null && audioCacheService != null) {
					final AudioItem mediaItem = playlist.getItem(position);
					if (mediaItem != null) {
						audioCacheService.cancelDownload(mediaItem.uri);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group returns true, even when a guard skipped the action.
		return true;
	}

	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		// Wraps the play intent in a service PendingIntent with flags 0 under the given request
		// code.
		Intent intent = createPlayIntent(context, playlist, trackIndex, title);
		if (intent != null) {
			return PendingIntent.getService(context, requestCode, intent, 0);
		} else {
			return null;
		}
	}

	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		// Builds a PLAY intent that needs no other state from this activity. It carries the track
		// index, player type 2, the playlist id, the manager's action prefix and an optional
		// title, plus a nested PendingIntent that loads the saved JSON playlist.
		Intent intent = new Intent("com.ixlerel.dev17782.app715443.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.ixlerel.dev17782.app715443.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.ixlerel.dev17782.app715443.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.ixlerel.dev17782.app715443.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.ixlerel.dev17782.app715443.extra.PLAYLIST_MANAGER_PREFIX",
						Podcast_1589319566_08b9b72f89_PlaylistManager.getActionPrefix());
		// The title extra is added only when the title is non-empty.
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.ixlerel.dev17782.app715443.extra.TITLE", title);
		}
		final Intent playlistLoadIntent = Podcast_1589319566_08b9b72f89_PlaylistManager
						.createLoadIntent(context, "Podcast_1589319566_08b9b72f89_playlist.json");
		PendingIntent pendingLoadIntent = PendingIntent.getService(context,
						RequestCodes.next(), playlistLoadIntent, 0);
		intent.putExtra("com.ixlerel.dev17782.app715443.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
		return intent;
	}

	private void requestStoragePermission(int requestCode, int position) {
		// The request and position are stored first, because the dialog callbacks and
		// onRequestPermissionsResult read them later. When storage permission is already granted,
		// the sound is set at once, with codes 1, 2 and 3 mapping to ringtone, notification and
		// alarm.
		pendingRequestCode = requestCode;
		pendingPosition = position;
		// Check if we have write permission
		if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why we need to write the permission.
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode is used as the permission request code, so
								// onRequestPermissionsResult receives 1, 2 or 3.
								ActivityCompat.requestPermissions(Podcast_1589319566_08b9b72f89.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining or dismissing the rationale drops the pending request.
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			// After a direct grant the pending fields are cleared, since no callback follows.
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A denied or cancelled request (empty results) sets nothing. The pending fields are
		// cleared in every case, including other codes passed to the superclass.
		switch (requestCode) {
			case 1:
				// if request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// pendingPosition still holds the position stored by requestStoragePermission.
					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// if request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// if request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	private void requestWriteSettings(int requestCode, int position) {
		// Opens the system write-settings screen for this package with request code 50, after a
		// confirm dialog. onActivityResult then continues with the storage permission if the right
		// was granted.
		pendingRequestCode = requestCode;
		pendingPosition = position;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixlerel.dev17782.app715443"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		});
	}

	private boolean canWriteSettings() { // check Android 6 permission
		// Before API 23 the right comes with installation, so the result is true; from API 23 on,
		// Settings.System.canWrite decides.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
						Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(this);
	}

	private void showTrackInfo(final AudioItem item, final TrackInfo metadata) {
		// The task and pending item are cleared first, since the fetch is done. The dialog work is
		// posted to uiHandler so it runs on the main thread whatever thread calls this.
		metadataTask = null;
		pendingTrackItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// With real metadata, the title gets the song title after a blank line; for
					// example item "Ep 1" and song "Intro" give "Ep 1", an empty line, then
					// "Intro". The listener statistics text is built from server status, listener
					// counts, peak, maximum and bitrate. Null or empty metadata leaves only the
					// item title.
					if (metadata != null && metadata != TrackInfo.empty()) {
						String nl = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title +
											nl + nl +
											metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = getString(metadata.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
										getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
										getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
										getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
										getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared, so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog(2) leads to onPrepareDialog, which fills the view from the fields
					// set above.
					showDialog(2);

					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	private boolean isDifferentFromLastHtml(String newUrl) {
		// True only for a non-null URL that differs from lastBadHtml; a null URL counts as not
		// different.
		return (newUrl != null && !newUrl.equals(lastBadHtml));
	}

	private View trackInfoView;

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 is the track info view and dialog 3 the indeterminate fetch progress.
		// Dismissing dialog 2 clears showingTrackInfo, and cancelling dialog 3 cancels a running
		// metadata task.
		Dialog answer = null;
		switch (id) {
			case 2:
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				answer =
								new AlertDialog.Builder(this)
												.setTitle(R.string.track_info_dialog_title)
												.setView(trackInfoView)
												.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
													@Override
													public final void onClick(DialogInterface dialog, int which) {
														showingTrackInfo = false;
													}
												})
												.setOnCancelListener(new DialogInterface.OnCancelListener() {
													@Override
													public final void onCancel(DialogInterface dialog) {
														showingTrackInfo = false;
													}
												}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				answer = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Only a running task is cancelled and the dialog removed; without one,
						// the cancel just closes the dialog.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				answer = super.onCreateDialog(id);
				break;
		}
		return answer;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// For dialog 2, each section (artist, album, year, listener statistics, description) has a
		// heading, a divider line and a text view. All three are shown with the value when it is
		// non-empty and set to GONE otherwise.
		switch (id) {
			case 2:
				if (showingTrackInfo) {
					View v = trackInfoView;
					if (v != null) {
						TextView titleTextView = (TextView) v.findViewById(R.id.title_text);
						if (titleTextView != null) {
							// An empty or null title falls back to the track_has_no_title text.
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								titleTextView.setText(trackInfoTitle);
							} else {
								titleTextView.setText(getString(R.string.track_has_no_title));
							}
						}

						final View artist_heading = v.findViewById(R.id.artist_heading);
						final View artist_line = v.findViewById(R.id.artist_line);
						final TextView artistTextView = (TextView) v.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artist_heading != null) {
								artist_heading.setVisibility(View.VISIBLE);
							}
							if (artist_line != null) {
								artist_line.setVisibility(View.VISIBLE);
							}
							if (artistTextView != null) {
								artistTextView.setText(trackInfoArtist);
								artistTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (artist_heading != null) {
								artist_heading.setVisibility(View.GONE);
							}
							if (artist_line != null) {
								artist_line.setVisibility(View.GONE);
							}
							if (artistTextView != null) {
								artistTextView.setVisibility(View.GONE);
							}
						}

						final View album_heading = v.findViewById(R.id.album_heading);
						final View album_line = v.findViewById(R.id.album_line);
						final TextView albumTextView = (TextView) v.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (album_heading != null) {
								album_heading.setVisibility(View.VISIBLE);
							}
							if (album_line != null) {
								album_line.setVisibility(View.VISIBLE);
							}
							if (albumTextView != null) {
								albumTextView.setText(trackInfoAlbum);
								albumTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (album_heading != null) {
								album_heading.setVisibility(View.GONE);
							}
							if (album_line != null) {
								album_line.setVisibility(View.GONE);
							}
							if (albumTextView != null) {
								albumTextView.setVisibility(View.GONE);
							}
						}

						final View year_heading = v.findViewById(R.id.year_heading);
						final View year_line = v.findViewById(R.id.year_line);
						final TextView yearTextView = (TextView) v.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (year_heading != null) {
								year_heading.setVisibility(View.VISIBLE);
							}
							if (year_line != null) {
								year_line.setVisibility(View.VISIBLE);
							}
							if (yearTextView != null) {
								yearTextView.setText(trackInfoYear);
								yearTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (year_heading != null) {
								year_heading.setVisibility(View.GONE);
							}
							if (year_line != null) {
								year_line.setVisibility(View.GONE);
							}
							if (yearTextView != null) {
								yearTextView.setVisibility(View.GONE);
							}
						}

						final View shoutcast_heading = v.findViewById(R.id.shoutcast_heading);
						final View shoutcast_line = v.findViewById(R.id.shoutcast_line);
						final TextView shoutcastTextView = (TextView) v.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcast_heading != null) {
								shoutcast_heading.setVisibility(View.VISIBLE);
							}
							if (shoutcast_line != null) {
								shoutcast_line.setVisibility(View.VISIBLE);
							}
							if (shoutcastTextView != null) {
								shoutcastTextView.setText(trackInfoShoutcast);
								shoutcastTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcast_heading != null) {
								shoutcast_heading.setVisibility(View.GONE);
							}
							if (shoutcast_line != null) {
								shoutcast_line.setVisibility(View.GONE);
							}
							if (shoutcastTextView != null) {
								shoutcastTextView.setVisibility(View.GONE);
							}
						}

						final View description_heading = v.findViewById(R.id.description_heading);
						final View description_line = v.findViewById(R.id.description_line);
						final TextView descriptionTextView = (TextView) v.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (description_heading != null) {
								description_heading.setVisibility(View.VISIBLE);
							}
							if (description_line != null) {
								description_line.setVisibility(View.VISIBLE);
							}
							if (descriptionTextView != null) {
								descriptionTextView.setText(trackInfoDescription);
								descriptionTextView.setVisibility(View.VISIBLE);

								final ScrollView scrollView = (ScrollView) v.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// Posted so the saved scroll offset is applied after the
									// description has been laid out.
									scrollView.post(new Runnable() {
										@Override
										public final void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (description_heading != null) {
								description_heading.setVisibility(View.GONE);
							}
							if (description_line != null) {
								description_line.setVisibility(View.GONE);
							}
							if (descriptionTextView != null) {
								descriptionTextView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case 3:
				// For dialog 3 the fetch starts for pendingTrackItem. Live streams use
				// RemoteDownloadTask unless their URL equals lastBadHtml, assets are read through
				// an AssetFileDescriptor, and other items use HttpMetadataTask. Each path ends in
				// showTrackInfo, or in removing dialog 3 on error.
				if (pendingTrackItem != null) {
					if (pendingTrackItem.type.isLiveStream()) {
						String url = pendingTrackItem.uri;
						if (isDifferentFromLastHtml(url)) {
							final AudioItem item = pendingTrackItem;
							pendingTrackItem = item;
							AudioTaskCallback<TrackInfo> listener = new AudioTaskCallback<TrackInfo>() {
								@Override
								public final void onTaskComplete(TrackInfo trackMetadata) {
									showTrackInfo(item, trackMetadata);
								}

								@Override
								public final void onShowErrorDialog(Integer messageResId) {
									// On error the pending item is dropped at once, and the dialog
									// removal is posted to the main thread.
									pendingTrackItem = null;
									if (uiHandler != null) {
										uiHandler.post(new Runnable() {
											@Override
											public final void run() {
												removeDialog(3);
											}
										});
									}
								}
							};
							MetadataTask task = new RemoteDownloadTask(listener);
							metadataTask = task;
							task.execute(new String[]{pendingTrackItem.uri});
						} else {
							showTrackInfo(pendingTrackItem, TrackInfo.empty());
						}
					} else {
						final AudioItem item = pendingTrackItem;
						pendingTrackItem = item;
						AudioTaskCallback<TrackInfo> listener = new AudioTaskCallback<TrackInfo>() {
							@Override
							public final void onTaskComplete(TrackInfo trackMetadata) {
								showTrackInfo(item, trackMetadata);
							}

							@Override
							public final void onShowErrorDialog(Integer messageResId) {
								pendingTrackItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
										}
									});
								}
							}
						};
						if (pendingTrackItem.isAsset()) {
							final AssetLoadTask task = new AssetLoadTask(listener);
							metadataTask = task;
							try {
								String assetPath = pendingTrackItem.uri;
								// Asset paths are relative to the playlist folder when one is set;
								// for example folder "audio" and uri "ep1.mp3" give
								// "audio/ep1.mp3".
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder)) {
									assetPath = folder + "/" + assetPath;
								}
								final AssetFileDescriptor assetDescriptor = getAssets().openFd(assetPath);
								task.execute(new AssetFileDescriptor[]{assetDescriptor});
							} catch (IOException e) {
								e.printStackTrace();
								metadataTask = null;
								pendingTrackItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
										}
									});
								}
								return;
							}
						} else {
							final HttpMetadataTask task = new HttpMetadataTask(listener);
							metadataTask = task;
							task.execute(new String[]{pendingTrackItem.uri});
						}
					}
				} else if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the return from the write-settings screen. If the right is now granted and a
		// request is pending, it continues with the storage permission step; otherwise the request
		// is dropped.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingPosition != -1) {
						requestStoragePermission(pendingRequestCode, pendingPosition);
					}
				} else {
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPhone() {
		// A null manager counts as a phone, so only a device that reports PHONE_TYPE_NONE is
		// treated as having no phone.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void setAsSound(int position, int type) {
		// The checks run in order: external storage is mounted, a list exists, the index is valid,
		// the item is not a live stream, and for ringtones the device is a phone. Only then is
		// SetRingtoneService started with the item, folder and type. Each failed check shows its
		// own toast.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(Podcast_1589319566_08b9b72f89.this, SetRingtoneService.class);
						intent.putExtra("com.ixlerel.dev17782.app715443.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ixlerel.dev17782.app715443.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixlerel.dev17782.app715443.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type) {
		// Throws for any type other than the three RingtoneManager types used by setAsSound.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
	}

	private String describeItem(AudioItem item) {
		// Builds share text: the title, then an optional part in parentheses with artist, album
		// and abbreviated date joined by commas, then a space and the URI. Without a title, only
		// the URI is used. The result always goes through the listening_to string. Example: a
		// title "Ep 1" with an artist "Host", no album and no date gives "Ep 1 (Host) " followed
		// by the URI.
		String outString = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String date = item.date;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasDate = (date != null && date.length() > 0);
				if (hasArtist || hasAlbum || hasDate) {
					String parens = " (";
					if (hasArtist) {
						parens += artist;
						if (hasAlbum) {
							parens += ", " + album;
						}
						if (hasDate) {
							// The date string is parsed by DateParser and formatted with the day
							// shown and the month abbreviated.
							parens += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (hasAlbum) {
						parens += album;
						if (hasDate) {
							parens += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (hasDate) {
						parens += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}
					parens += ")";
					title += parens;
				}
				if (title.length() > 0) {
					title += " ";
				}
				outString = title + item.uri;
			} else {
				// With no title and no URI, outString stays empty and only the listening_to text
				// is returned.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					outString = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, outString);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no list, track 0 is requested.
					intent.putExtra("com.ixlerel.dev17782.app715443.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.ixlerel.dev17782.app715443.extra.PLAYER_TYPE", 2);
					startService(intent);
					String eventName = buildEventName();
					if (eventName.length() > 0) {
						String activityTitleForAnalytics = getActivityTitleForAnalytics();
					}
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast. Any mode other
				// than SEQUENTIAL counts as on, so a tap turns it off.
				Playlist.ShuffleMode mode = currentShuffleMode();
				String message = "";
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(mode, message);
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step. Without a list the cycle starts from OFF.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	private void startRefreshProgress() {
		// When the menu item does not exist yet, the request is remembered in
		// startProgressWhenReady and replayed by onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared even when there is no item, so a remembered request is not replayed later.
		startProgressWhenReady = false;
	}

	private void loadPlaylist(long maxAge) {
		// Asks the manager to load the saved JSON playlist if it is no older than maxAge ms. The
		// outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an
		// expansion.
		final Intent intent = new Intent("com.ixlerel.dev17782.app715443.Podcast_1589319566_08b9b72f89.PlaylistManager.action.LOAD",
						null, this, Podcast_1589319566_08b9b72f89_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev17782.app715443.PlaylistManager.extra.FILENAME", "Podcast_1589319566_08b9b72f89_playlist.json");
		intent.putExtra("com.ixlerel.dev17782.app715443.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		final Intent intent = new Intent("com.ixlerel.dev17782.app715443.Podcast_1589319566_08b9b72f89.PlaylistManager.action.SAVE",
						null, this, Podcast_1589319566_08b9b72f89_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev17782.app715443.PlaylistManager.extra.FILENAME", "Podcast_1589319566_08b9b72f89_playlist.json");
		// The list is passed through the manager's static current playlist before the SAVE
		// request, since the intent carries only the file name.
		Podcast_1589319566_08b9b72f89_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setTrackTitle(String title) {
		// The text is stored first, so it is saved for recreation even when the view cannot be
		// found.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	// Checks that the cache service knows a file for this name and that it exists on disk.
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
						&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.isLoggingEnabled();
				// When the player's list is not the identical object but the same playlist, its
				// current track is carried into the new list. The player's index is used first; if
				// that index no longer holds the playing item, the new list is searched for the
				// item and then for its URI. Example: the player at index 3 plays X, and the new
				// list has X at 5, so index 5 is selected. A different playlist leaves the player
				// untouched.
				if (!serviceList.isIdentical(playlist)) {
					if (!serviceList.isSame(newPlaylist)) {
						return;
					}
					int track = serviceList.getCurrentIndex();
					if (track == -1 || !AudioItem.areSame(serviceList.getItem(track), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							track = newPlaylist.indexOf(currentItem);
							if (track == -1) {
								track = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							track = -1;
						}
					}
					if (newPlaylist.isValidIndex(track)) {
						newPlaylist.setCurrentIndex(track);
					}
				}
				// buildContextMenu reads this state to choose pause and stop for cached items.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			// Also reached when the player holds no list, so the new list is handed over in that
			// case too.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Reconciles the cache service's per-item state with the files on disk and with the player,
	 * off the main thread. It checks isCancelled() on every item, because onStop cancels it before
	 * unbinding the cache service. It returns true if any state was changed.
	 */
	final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
		public CacheRefreshTask() {
		}

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed = false;
			// The services are read once, since onStop and onDestroy clear the fields while a
			// cancelled pass still finishes its item.
			final AudioCacheService audioCacheService = Podcast_1589319566_08b9b72f89.this.audioCacheService;
			final AudioService audioService = Podcast_1589319566_08b9b72f89.this.audioService;

			if (playlist != null && audioCacheService != null) {
				final boolean storageReady = CachePrefs.isAvailable();
				final boolean downloadAllowed = CachePrefs.isAvailable();
				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
					// Items of another list are compared with an empty item, so no row counts as
					// current.
					AudioItem currentItem =
									isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					final int count = playlist.size();
					for (int i = 0; !this.isCancelled() && i < count; i++) {
						final AudioItem mediaItem = playlist.getItem(i);
						if (mediaItem != null) {
							final String uri = mediaItem.uri;
							boolean isCurrentItem = mediaItem.isSameAs(currentItem);
							if (audioCacheService.containsItem(uri)) {
								CacheItem item = audioCacheService.getItem(uri);
								// A downloaded flag is cleared when storage is unavailable or the
								// file is gone.
								if (item.downloaded) {
									if (!(storageReady && isCachedFileAvailable(item.fileName))) {
										audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (item.status == CacheItem.Status.DOWNLOADED) {
									if (storageReady && isCachedFileAvailable(item.fileName)) {
										audioCacheService.setItemFlag(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}

								CacheItem.Status status = item.status;
								// Queued remote items that are not live streams are passed to
								// downloadFile again.
								if (downloadAllowed && status == CacheItem.Status.QUEUED) {
									if (mediaItem.isRemote() && !mediaItem.type.isLiveStream()) {
										audioCacheService.downloadFile(mediaItem.uri, false);
									}
								} else {
									// A PLAYING or STREAMING status on any row other than the
									// player's current item is set to STOPPED.
									if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
										if (!isCurrentPlaylist || !isCurrentItem) {
											audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
											changed = true;
										}
									}
								}
							}

							// The current item's status follows the player: STREAMING or PLAYING
							// while playing, and PAUSED when paused.
							if (isCurrentPlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
									} else {
										audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a player, only the downloaded flag and the DOWNLOADED status are
					// reconciled, and rows that need no change are skipped with continue.
					final int count = playlist.size();
					for (int i = 0; !this.isCancelled() && i < count; i++) {
						final AudioItem mediaItem = playlist.getItem(i);
						if (mediaItem != null) {
							final String uri = mediaItem.uri;
							if (audioCacheService.containsItem(uri)) {
								CacheItem item = audioCacheService.getItem(uri);
								if (item.downloaded) {
									if (storageReady && isCachedFileAvailable(item.fileName)) {
										continue;
									}
									audioCacheService.setItemFlag(uri, false);
								} else {
									if (item.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (storageReady && isCachedFileAvailable(item.fileName)) {
										audioCacheService.setItemFlag(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// A cancelled task's result is dropped, and only a pass that changed something redraws
			// the list.
			if (!this.isCancelled() && changed) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Keeps the swatch color from onToolbarSwatchReady; a swatch of -1 leaves the previous value.
	 */
	private int toolbarColor;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb) {
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Status changes redraw the list, and a delete of an item in this list shows a toast. A
		 * LOADED event for either of this screen's cache files restarts CacheRefreshTask and
		 * redraws, and errors that carry a message are shown as toasts.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev17782.app715443.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlerel.dev17782.app715443.AudioCache.broadcast.DOWNLOADED".equals(action) ||
							"com.ixlerel.dev17782.app715443.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(uri);
					}
				}
			} else if ("com.ixlerel.dev17782.app715443.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						if (playlist.indexOfUri(uri) != -1) {
							Toast.makeText(Podcast_1589319566_08b9b72f89.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.ixlerel.dev17782.app715443.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.FILENAME");
				if (fileName != null) {
					// Only the shared cache file and this screen's own cache file trigger the
					// refresh.
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1589319566_08b9b72f89_cache.dat")) {
						if (cacheTask != null) {
							cacheTask.cancel(true);
						}
						cacheTask = new CacheRefreshTask();
						if (cacheTask != null) {
							cacheTask.execute();
						}
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("com.ixlerel.dev17782.app715443.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.ixlerel.dev17782.app715443.AudioCache.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.ERROR_MESSAGE");
				if (error != null && error.length() > 0) {
					Toast.makeText(Podcast_1589319566_08b9b72f89.this, error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Player broadcasts are ignored unless the player holds this list. State changes redraw
		 * the list, position changes update the seek bar's maximum and progress and the time
		 * label, and errors replace the title text.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistActive()) {
				return;
			}
			if ("com.ixlerel.dev17782.app715443.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.STATE");
				int playerType = intent.getIntExtra("com.ixlerel.dev17782.app715443.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlerel.dev17782.app715443.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.ixlerel.dev17782.app715443.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar == null) {
					// Looked up again here because onStop sets progressBar to null.
					progressBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (progressBar != null) {
					int position = intent.getIntExtra("com.ixlerel.dev17782.app715443.extra.SEEK_POSITION", 0);
					// audioService is non-null here, because isPlaylistActive checked it above.
					progressBar.setMax(audioService.getDuration());
					progressBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(position));
					}
				}
			} else if ("com.ixlerel.dev17782.app715443.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlerel.dev17782.app715443.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.ixlerel.dev17782.app715443.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Both ringtone results are received but cause no change on this screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev17782.app715443.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ixlerel.dev17782.app715443.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED both replace the local list with the manager's current playlist,
		 * reset repeat to OFF, keep the shuffle mode, sync the player and redraw. Only LOADED
		 * saves again, and only EXPANDED stops the spinner. NOT_LOADED starts an expansion.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev17782.app715443.Podcast_1589319566_08b9b72f89.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares with the old list; a player
				// that holds no list also counts as current.
				boolean isCurrentPlaylist = (audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist) : false);
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the swap, so the old list's shuffle mode carries over to the new
				// one.
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				final Playlist newPlaylist = Podcast_1589319566_08b9b72f89_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					// The loaded list is written back through savePlaylist.
					savePlaylist();

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.ixlerel.dev17782.app715443.Podcast_1589319566_08b9b72f89.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy exists, so the list is built again by expansion.
				expandPlaylist();
			} else if ("com.ixlerel.dev17782.app715443.Podcast_1589319566_08b9b72f89.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentPlaylist = (audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist) : false);
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				final Playlist newPlaylist = Podcast_1589319566_08b9b72f89_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// Stopped even when the manager returned no playlist.
				stopRefreshProgress();
			} else if ("com.ixlerel.dev17782.app715443.Podcast_1589319566_08b9b72f89.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ixlerel.dev17782.app715443.Podcast_1589319566_08b9b72f89.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status string names a LoadStatus constant.
				String status = intent.getStringExtra("com.ixlerel.dev17782.app715443.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status string not in
					// LoadStatus.
					LoadStatus managerStatus = LoadStatus.valueOf(status);
					switch (managerStatus) {
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						// Only an expansion error stops the spinner; the saving and loading errors
						// change nothing on screen.
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
					}
				}
			}
		}
	}
}
