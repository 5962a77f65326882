/*
 * An IntentService that loads, expands and saves a Playlist and reports each result through local
 * broadcasts. LOAD, EXPAND and SAVE intents are handled one at a time on the worker thread in
 * onHandleIntent, while CANCEL is acted on in onStartCommand on the main thread so it can flag the
 * loader or expander already running. A playlist from a successful load or expand is kept in the
 * static currentPlaylist, which later EXPAND and SAVE requests read, so they rely on an earlier
 * load or on setCurrentPlaylist. Each status change after the initial UNKNOWN goes through
 * setStatus, which also stores it in SharedPreferences so readStatus can report progress outside
 * the service.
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

public class Shoutcastradio_1588376965_93d3e4da99_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and set its state while
	 * the worker thread is loading or saving with it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	/**
	 * Set by a CANCEL and never cleared, so each later intent handled by this instance sees it.
	 */
	private volatile boolean cancelled;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	private static final String UNDEFINED = "";

	private static final String ACTION_PREFIX = "com.ixlerel.dev17782.app715443.Shoutcastradio_1588376965_93d3e4da99.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev17782.app715443.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.ixlerel.dev17782.app715443.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.ixlerel.dev17782.app715443.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev17782.app715443.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev17782.app715443.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev17782.app715443.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev17782.app715443.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev17782.app715443.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev17782.app715443.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public Shoutcastradio_1588376965_93d3e4da99_PlaylistManager() {
		super("Shoutcastradio_1588376965_93d3e4da99_PlaylistManager");
	}
	
	@Override
    public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
		// During SAVING the loader field holds the loader that savePlaylist is writing with, so it
		// is left running.
		if(status != LoadStatus.SAVING && (loader != null)) {
			if(loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.FetchState.CANCELLED;
			}
		}
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			// This runs before the intent is queued, so the cancel reaches work already in
			// progress; the intent still goes to super and onHandleIntent ignores it.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.FetchState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			Playlist playlist;
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a saved playlist older than 86400000 ms (24 hours) counts as
				// stale; createLoadIntent passes 0, which turns the age check off.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Any cancel signal turns the result into CANCELLED_LOADING, even when
					// loadPlaylist already produced a playlist and notified AudioService.
					if(!cancelled && (!((loader != null) && loader.isCancelled())) && (!((expander != null) && expander.isCancelled()))) {
						// status then holds STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// when the loader reported failure without throwing, and receivers get
						// that name in EXTRA_STATUS.
						if(playlist == null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else {
							if(playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast, so a receiver can
								// read it through getCurrentPlaylist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
					else {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				if(currentPlaylist == null) {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					playlist = currentPlaylist;
					String playlistId = playlist.id;
					// The four ids fall back to 0, so all four must be supplied; getStringArray
					// throws Resources.NotFoundException for an id that resolves to nothing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!(UNDEFINED.equals(filename)))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist;
					// A cancel that arrived before this point skips the build and sends its error
					// here, which is why the failure branch below only reports when not cancelled.
					if(cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						expandedPlaylist = null;
						broadcastError(null, playlist.id);
					}
					else if(playlist == null) {
						expandedPlaylist = null;
					}
					else {
						Resources res = getResources();
						if(res == null) {
							expandedPlaylist = null;
						}
						else {
							// The new builder is stored in the field before building, so a cancel
							// in onStartCommand can reach it while addTracks runs.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if(expander == null) {
								expandedPlaylist = null;
							}
							else {
								String[] tracks = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.genre = playlist.genre;
								expander.imageUrl = playlist.imageUrl;
								expander.category = playlist.category;
								// The four arrays are passed to addTracks together; author, genre,
								// image and category are copied from the source playlist, and the
								// id and title go to the constructor.
								expandedPlaylist = expander.addTracks(tracks, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that lands during the build wins over a finished playlist.
					if((expander != null) && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if(expandedPlaylist != null) {
							setStatus(LoadStatus.EXPANDED);
							// AudioService gets the expanded playlist before currentPlaylist is
							// replaced and the EXPANDED broadcast goes out.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if(expandedPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Saving happens after the broadcast, so status moves EXPANDED, then
							// SAVING, then SAVED or ERROR_SAVING.
							if(saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else if(!cancelled) {
							setStatus(LoadStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist or missing filename ends
				// in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	/**
	 * Returns the playlist only when the load wasn't cancelled, didn't fail and isn't stale; each
	 * other outcome returns null and leaves a status explaining why, apart from the cancelled and
	 * failed cases, which leave LOADING. Example: maxAge 86400000 with a file written 25 hours ago
	 * gives age 90000000, so STALE; a timestamp in the future gives a negative age and is also
	 * treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				long currentTimeMilliseconds;
				// The time is taken before loading, so a slow load doesn't count toward the
				// playlist's age.
				currentTimeMilliseconds = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled())
				playlist = null;
				else {
					if (loader.hasFailed())
					playlist = null;
					else {
						long ageMilliseconds = currentTimeMilliseconds - loader.timestamp;
						if ((maxAgeMilliseconds > 0)
								&& ((ageMilliseconds < 0) || (ageMilliseconds > maxAgeMilliseconds))) {
							setStatus(LoadStatus.STALE);
							playlist = null;
						} else {
							playlist = loader.getPlaylist(this);
							setStatus(LoadStatus.FRESH);

							// AudioService hears about the load here, before onHandleIntent's
							// cancel check.
							AudioService.onPlaylistLoaded(playlist);
						}
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(LoadStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if((playlist == null) || (filename == null) || UNDEFINED.equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(LoadStatus.SAVING);
			// The loader field is replaced by one wrapping the playlist, which onDestroy leaves
			// running while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			else {
				try {
					loader.save(this, filename);
					setStatus(LoadStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(LoadStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The status is kept in the field for broadcasts and stored in preferences for readStatus;
	 * commit writes synchronously, on the worker thread here.
	 */
	private void setStatus(LoadStatus value) {
		status = value;
		persistStatus("STATUS", value);
	}
	
	private void persistStatus(String field, LoadStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev17782.app715443.Shoutcastradio_1588376965_93d3e4da99.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(field, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored text is not a LoadStatus name.
	 */
	static LoadStatus readStatus(ContextWrapper contextWrapper) {
		LoadStatus returnValue = LoadStatus.UNKNOWN;
		// Must use the same preferences file and key that persistStatus writes.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.ixlerel.dev17782.app715443.Shoutcastradio_1588376965_93d3e4da99.PlaylistManager", Context.MODE_PRIVATE);
		if((prefs != null) && (prefs.contains("STATUS"))) {
			returnValue = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
		}
		
		return returnValue;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == LoadStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final LoadStatus status = readStatus(contextWrapper);
		return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final LoadStatus status = readStatus(contextWrapper);
		return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
	}
	
	/**
	 * Max age 0 makes loadPlaylist skip the staleness check, so any saved copy is accepted however
	 * old.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1588376965_93d3e4da99_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Every error carries the current status name; filename and playlist id are added only when
	 * not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Exposes the prefix that all action and broadcast names here start with.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
