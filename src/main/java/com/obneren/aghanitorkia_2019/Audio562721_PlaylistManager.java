package com.obneren.aghanitorkia_2019;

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
 * Create, load, save and manage playlists on a separate thread.
 * 
 * The IntentService requests playlist actions into a queue and runs each requested task sequentially in a worker thread.
 * An IntentService also takes care of managing the life cycle of its worker thread
 * and stops it when it's no longer needed.
 */
public class Audio562721_PlaylistManager extends IntentService {
	// A reference to the current Playlist
	private	static Playlist	currentPlaylist			= null;
	// Status of last playlist action
	private volatile PlaylistStatus status			= PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread in onHandleIntent and read on the main thread in onStartCommand
	 * and onDestroy, so both stay volatile.
	 */
	private volatile Playlist.PlaylistLoader	loader		= null;
	private volatile Playlist.PlaylistBuilder	expander	= null;
	// Canceled flag
	private volatile boolean	cancelled				= false;
	// Local Broadcast manager
	private LocalBroadcastManager broadcastManager	= null;

	/*
	 * Preferences used to keep the status of the last playlist action
	 */
	private static final String PREFS_NAME	= "com.sampledev.aghanitorkia_2019.Audio562721.PlaylistManager";
	/**
	 * The status is stored by enum name() and read back with valueOf, so renaming a PlaylistStatus
	 * constant makes an already stored value throw IllegalArgumentException in readStatus.
	 */
	private static final String PREF_STATUS	= "STATUS";

	// Default maximum age of a loaded playlist (one day)
	private static final long DEFAULT_CACHE_AGE	= 86400000L;

	/*
	 * Tags for Audio562721_PlaylistManager Broadcasts
	 */
	private static final String ACTION_PREFIX		= getActionPrefix();

	/**
	 * ACTION_PREFIX must stay declared above every tag built from it, or the forward reference
	 * will not compile. Receivers must match these action strings exactly.
	 */
	private final String BROADCAST_PLAYLIST_LOADED		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private final String BROADCAST_PLAYLIST_NOT_LOADED	= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final String BROADCAST_PLAYLIST_EXPANDED	= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private final String BROADCAST_PLAYLIST_SAVED		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private final String BROADCAST_ERROR		= ACTION_PREFIX + "broadcast.ERROR";
	
	/*
	 * Tags for Audio562721_PlaylistManager Intents
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Extra keys use this prefix, not getActionPrefix(), so senders and receivers must use these
	 * constants rather than rebuilding the keys.
	 */
	private static final String EXTRA_PREFIX = "com.sampledev.aghanitorkia_2019.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS	= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID	= EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID	= EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/*
	 * Tags for Audio562721_PlaylistManager Broadcast extras
	 */
	private static final String EXTRA_STATUS	= EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID	= EXTRA_PREFIX + "PLAYLIST_ID";

	public Audio562721_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio562721_PlaylistManager");
	}
	
	/**
	 * Build an Intent to load a playlist file
	 * @param context				context in which the intent is to be used
	 * @param filename				filename of the file containing the playlist description
	 * @return						an intent that can be used immediately to load the playlist
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio562721_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero max age turns off the staleness check. Without this extra, onHandleIntent falls
		// back to DEFAULT_CACHE_AGE (one day).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Load a playlist from the specified file
	 * If the maximum age is not positive, it is loaded even if it is stale
	 * @param filename							file name for the desired playlist
	 * @param maxLoadedStalenessMilisecs		if playlist is loaded but older than this, do not load
	 * @return									loaded playlist, or null if error (see status field)
	 */
	private Playlist loadPlaylist(final String filename, final long maxLoadedStalenessMilisecs) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// t0 is taken before loading, so the load time itself does not count toward
				// staleness.
				long t0 = System.currentTimeMillis();
				// Load the playlist
				loader.load(this, filename);
				// On cancel or failure, null is returned. A failure sets ERROR_LOADING; on cancel
				// the status stays as the caller set it.
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.isFailed()) {
					long staleness = t0 - loader.timestamp;
					// A negative staleness means a timestamp after t0, and it counts as stale too.
					// For example, with max 86400000 and a timestamp 90000000 ms before t0, the
					// playlist is stale. A max of zero or less accepts any age.
					if (maxLoadedStalenessMilisecs > 0 && (staleness < 0 || staleness > maxLoadedStalenessMilisecs)) {
						// Loaded playlist is now stale
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						// get the playlist for the UI
						pl = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before any broadcast is sent.
						AudioService.onPlaylistLoaded(pl);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before IOException, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	/**
	 * Read the last Playlist status from the preferences
	 * @param c service context, used to get access to the SharedPreferences
	 * @return the PlaylistStatus value saved in the preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// With no stored value, the result is UNKNOWN.
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String stringStatus = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf( stringStatus );
		}
		return status;
	}

	/**
	 * Base string to build the action and broadcast tags
	 * @return a String with the base text used to build those tags
	 */
	public static String getActionPrefix() {
		return "com.sampledev.aghanitorkia_2019.Audio562721.PlaylistManager.";
	}
	
	/**
	 * Set the current PlayList
	 * @param currentPl			the playlist to keep as the current one
	 */
	static void setCurrentPlaylist(Playlist currentPl) {
		Audio562721_PlaylistManager.currentPlaylist = currentPl;
	}

	
	/**
	 * Create a file with the given playlist description
	 * @param pl	a playlist object to be written to a file
	 * @param filename	name of the file to be created in private space
	 */
	private void savePlaylist(Playlist pl, String filename) {
		// A null or empty filename or a null playlist is rejected with ERROR_SAVING. The error
		// broadcast may then carry no filename.
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING keeps onDestroy from cancelling this loader.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(pl);
		if (loader == null) 
			return;
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Create and send local broadcast
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
			// Returning here means the error path below is reached only after an IOException.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Set the current playlist status to the given one and save it to the preferences
	 * @param status	the Playlist status to save
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit() writes before returning, so readStatus from other components sees the
				// new status at once.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// Create and send a public facing local broadcast
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports the current status field, so callers set the status first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns a reference to the current Playlist object
	 * @return the Playlist object for the ongoing playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true if there is a loading process going on
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = Audio562721_PlaylistManager.readStatus(c);
		// EXPANDING counts both as loading and as saving.
		return  status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if there is a saving process going on
	 */
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = Audio562721_PlaylistManager.readStatus(c);
		return  status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if there is a playlist expansion process going on
	 */
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = Audio562721_PlaylistManager.readStatus(c);
		return  status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Create and save a local broadcast manager to be used to notify the system
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// do not interrupt saving
		if (status!=PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()) ) {
		   loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent answerIntent;
		
		// A null intent is ignored.
		if (intent == null) return;
		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			// normal import process and send answer broadcast
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is absent, a one-day max age applies.
			final long maxLoadedStalenessAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_CACHE_AGE);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Do the loading
			final Playlist pl = loadPlaylist(filename, maxLoadedStalenessAge);

			// Checked after loading. An expander that is still cancelled also makes this load
			// report CANCELLED_LOADING.
			if (cancelled 
					|| (loader!=null && loader.isCancelled())
					|| (expander!=null && expander.isCancelled()) ) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// The NOT_LOADED broadcast carries the reason in EXTRA_STATUS, such as STALE,
			// NOT_FOUND or ERROR_LOADING.
			if (pl == null) {
				// Error loading
				// Create and send a public facing local broadcast with the result
				answerIntent = new Intent();
				answerIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				answerIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The intent carries extra data about what was not loaded
				answerIntent.putExtra(EXTRA_STATUS, status.name());
				answerIntent.putExtra(EXTRA_FILENAME, filename);
				// broadcast
				broadcastManager.sendBroadcast(answerIntent);
				return; 
			} 
			
			if (pl != null) {
				// The playlist was loaded successfully
				// Create and send a public facing local broadcast
				// add the name of the file to the answer
				answerIntent = new Intent();
				answerIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				answerIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Keep a static reference for later use
				setCurrentPlaylist(pl);
				// The intent carries the name of the filename loaded
				answerIntent.putExtra(EXTRA_FILENAME, filename);
				// and the playlist ID as reference
				answerIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
				// broadcast
				broadcastManager.sendBroadcast(answerIntent);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Get the current playlist to be expanded
			Playlist loadedPl = getCurrentPlaylist();
			// Expanding needs a playlist already set as current, normally by an earlier LOAD.
			if (loadedPl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String plId = loadedPl.id;

			// Expand the playlist
			Playlist pl = null;
			// Each id defaults to 0. Resources.getStringArray throws Resources.NotFoundException
			// for an id that names no array, so senders must supply all four.
			final int playlistItemsId		= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int playlistTitlesId	= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int playlistDescriptionsId	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int playlistTrackTypesId		= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename	= intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A null one passes through, and savePlaylist then
			// reports ERROR_SAVING.
			boolean saveAfterExpanding = ( 	"".equals(filename) 
											? false 
									   		: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) );
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPl.id);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistBuilder(loadedPl.id, loadedPl.name);
					if (expander != null) {
						String[] playlistItems		= resources.getStringArray(playlistItemsId);
						String[] playlistTitles	= resources.getStringArray(playlistTitlesId);
						String[] playlistDescriptions	= resources.getStringArray(playlistDescriptionsId);
						String[] playlistTypes		= resources.getStringArray(playlistTrackTypesId);

						// Description, cover, author and groupings come from the loaded playlist.
						// The tracks come only from the resource arrays.
						Playlist.PlaylistBuilder builder = expander;
						builder.description = loadedPl.description;
						builder.coverImage = loadedPl.coverImage;
						builder.author = loadedPl.author;
						builder.groupings = loadedPl.groupings;
						pl = builder
								.addTracks(playlistItems, playlistTitles, playlistDescriptions, playlistTypes)
								.build();
					}
				}
			}

			// Checked before the null test, so a cancelled build reports CANCELLED_EXPANDING
			// rather than ERROR_EXPANDING.
			if (expander != null && expander.isCancelled()) {
				// If the thread has been cancelled from the outside, exit without notifying to the activities
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, plId);
				return;
			} 
			
			if (pl == null) {
				// Error expanding
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, plId);
				return;
			} else {
				// The playlist was expanded successfully
				setStatus(PlaylistStatus.EXPANDED);
				// Notify the AudioService
				AudioService.onPlaylistExpanded(pl);
				// Create and send a public facing local broadcast
				if (pl != null) {
					// The expanded playlist becomes current before the broadcast, so receivers
					// calling getCurrentPlaylist get it.
					answerIntent = new Intent();
					answerIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					answerIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Keep a static reference for later use
					setCurrentPlaylist(pl);
					// The intent carries the playlist ID
					answerIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					// broadcast
					broadcastManager.sendBroadcast(answerIntent);
				}
				// and save if required
				if (saveAfterExpanding) {
					// The save runs after the EXPANDED broadcast. The status then moves on to
					// SAVING and SAVED or ERROR_SAVING.
					savePlaylist(pl, filename);
				}
			}

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// SAVE always writes the current static playlist. If there is none, the result is
			// ERROR_SAVING.
			Playlist pl = Audio562721_PlaylistManager.getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(pl, filename);
			
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancelling happens here on the main thread, because onHandleIntent sees queued intents
		// only after the current task ends.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
	   		   loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// CANCEL is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
