/*
 * Runs playlist work on a background worker thread and reports each outcome through local
 * broadcasts. A LOAD intent reads a stored playlist, rejects it if it is too old, and publishes it
 * in the static current playlist and in AudioService. An EXPAND intent takes that current playlist
 * and combines it with four string-array resources into a new playlist, which then replaces it. A
 * SAVE intent writes the current playlist to a file. Every step records a PlaylistStatus in a
 * volatile field and in shared preferences, so other components can read it through the static
 * helpers. A CANCEL intent is handled at once on the main thread by setting flags that the worker
 * checks.
 */
package com.lorrolia.djopusremixviral;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import com.lorrolia.djopusremixviral.Playlist.PlaylistExpander;
import com.lorrolia.djopusremixviral.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1601633516_b28d6941de_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance for as long as the process lives. It stays
	 * null until a load succeeds or setCurrentPlaylist is called, and EXPAND and SAVE both depend
	 * on it.
	 */
	private static Playlist currentPlaylist = null;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Replaced by every load and every save, so cancellation only ever reaches the most recent
	 * loader.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // To share between main and playlist manager threads so state is available at call time. 
	/**
	 * The LOAD path checks this after loading, and the EXPAND path checks it before building an
	 * expander.
	 */
	private volatile boolean cancelled; // To share between main and playlist manager threads so get set immediately.
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1601633516_b28d6941de_PlaylistManager() {
		super("Audioplayer_1601633516_b28d6941de_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	/**
	 * While status is SAVING the loader is left untouched, so destroying the service does not mark
	 * a running save as cancelled. The expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		// Interrupt loader / expander when service is destroyed
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isExpanding() || expander.isBuilding()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy on the worker. The CANCEL intent is still passed to super and
	 * queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Interrupt loader / expander when cancel signal is received
				if (loader != null) {
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which repeats the cancellation for any loader or
				// expander that is still active.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Intents are handled one at a time on the single worker thread, so LOAD, EXPAND and SAVE
	 * never run at the same time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load the playlist
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Max age in milliseconds after which the stored playlist is treated as stale
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && !"".equals(filename)) {
					// Load file
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Broadcast result - PLAYLIST_LOADED also sets the current playlist
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						// Cancelled after loading
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so that receivers calling getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = playlist;
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(resultIntent);
					} else {
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Load status as well as filename for callback display
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);
			  			broadcastManager.sendBroadcast(resultIntent);
					}
				} else {
					// No filename provided is an error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the playlist fields based on tracks, titles and details fields and also track types
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Get resource Ids etc for data
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int detailsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist then rejects it and
					// broadcasts ERROR_SAVING instead.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded;
					if (cancelled) {
						// Cancelled before expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expanded = null;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so that onStartCommand and onDestroy can cancel it
							// while expand runs.
							expander = new PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								// Read data using the passed resource ids
		    					String [] files = resources.getStringArray(filesResId);
								String [] titles = resources.getStringArray(titlesResId);
								String [] detailsUrls = resources.getStringArray(detailsResId);
								String [] trackTypes = resources.getStringArray(trackTypesResId);
								// Extract data and add fields to track list
								expander.createdMillis = playlist.createdMillis;
								expander.version = playlist.version;
								expander.updatedMillis = playlist.updatedMillis;
								expander.source = playlist.source;
								expanded = expander.expand(files, titles, detailsUrls, trackTypes).build();
							} else {
								expanded = null;
							}
						} else {
							expanded = null;
						}
					} else {
						expanded = null;
					}
					// A cancel during expansion takes priority over a built result, so nothing is
					// published and the current playlist is unchanged.
					if ((expander != null) && expander.isCancelled()) {
						// Cancelled during expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Pass the expanded playlist to the service
						AudioService.setPlaylist(expanded);
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(resultIntent);
						// The save happens after the EXPANDED broadcast, so receivers may act
						// before the file is written. Status then moves on to SAVING and then to
						// SAVED or ERROR_SAVING.
						if (save) {
							// Save playlist
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save playlist using provided filename
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the current playlist holds. If nothing has been loaded yet,
				// savePlaylist broadcasts ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	
	/**
	 * Returns null on cancellation, loader failure, stale data, a missing file or an I/O error.
	 * The first two leave status as the caller set it, and the others set a specific status. Only
	 * a fresh playlist is built and handed to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so the time spent loading does not add to the
				// playlist's age.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelled while loading or error occurred
					playlist = null;
				} else {
					// Check whether the playlist is older than the allowed age
					long playlistAgeMillis = nowMillis - loader.createdMillis;
					// For example, with maxAge 86,400,000 ms (one day) and a playlist created two
					// days ago, the age is 172,800,000 ms, which exceeds the limit, so the result
					// is STALE. A negative age means a creation time in the future, and that is
					// also treated as stale.
					if ((maxAgeMillis > 0) && ((playlistAgeMillis < 0) || (playlistAgeMillis > maxAgeMillis))) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Save a reference on the service class
						AudioService.setPlaylist(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} else {
			playlist = null;
		}
		return playlist;
	}



	/**
	 * Requires a non-null playlist and a non-empty filename. On success it returns early after
	 * broadcasting SAVED. Invalid arguments or an IOException fall through to the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel reaches this save loader instead of any
			// earlier load.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// If an error occurred or parameters are invalid from intent, set statuses & broadcast error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}



	/**
	 * The field feeds this instance's own broadcasts, and the preference serves the static readers
	 * in other components.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatusPref(KEY_STATUS, newStatus);
	}

	private void storeStatusPref(String key, PlaylistStatus status) {
		// Save state in shared preferences
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the next step or
				// broadcast runs.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored. The stored string must match a
	 * PlaylistStatus constant name for valueOf to succeed.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Read state from shared preferences
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	
	/**
	 * All of these helpers read the last status written, which stays in preferences after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			return true;
		} else {
			return false;
		}
	}

	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * A max age of 0 makes loads started from this intent skip the staleness check entirely.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Create an intent to load a file using this intent service.
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1601633516_b28d6941de_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	

	private void broadcastSaved(String filename) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(resultIntent);
	}
	
	
	/**
	 * The status extra lets receivers tell a cancellation apart from a load, expand or save error.
	 * The filename and the id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(resultIntent);
	}


	/**
	 * Every action and broadcast name starts with this prefix, while the extras use the separate
	 * EXTRA_PREFIX.
	 */
	private static final String ACTION_PREFIX = "com.lorrolia.djopusremixviral.Audioplayer_1601633516_b28d6941de.PlaylistManager.";
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Shared preferences holding the status
	private static final String PREFS_NAME = "com.lorrolia.djopusremixviral.Audioplayer_1601633516_b28d6941de.PlaylistManager";
	/**
	 * The only key written to the preferences file, and both setStatus and readStatus use it.
	 */
	private static final String KEY_STATUS = "STATUS";

	// Action intents the service responds to
	private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	
	// Broadcast intents the service sends
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED"; // If file is not present or too old
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";

	// Extras passed via action intents, status stored as part of error broadcast
	private static final String EXTRA_PREFIX = "com.lorrolia.djopusremixviral.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
}
