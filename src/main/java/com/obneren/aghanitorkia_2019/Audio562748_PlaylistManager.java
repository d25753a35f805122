/*
 * Runs as an IntentService that loads, expands and saves a playlist on its worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in private shared preferences, so the static helpers can query progress from any
 * ContextWrapper. The static currentPlaylist is filled by a successful load or expand, or by
 * setCurrentPlaylist. Expand and save both work on it, so one of those must come first. A cancel
 * intent is acted on in onStartCommand by setting a flag and marking the active loader or builder
 * cancelled, and onHandleIntent checks for this once its work returns.
 */
package com.obneren.aghanitorkia_2019;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio562748_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name is built from this prefix, and getPrefix exposes it to
	 * receivers.
	 */
	private static final String PREFIX = "com.sampledev.aghanitorkia_2019.Audio562748.PlaylistManager.";
	/* extras use a prefix without the "Audio562748." part */
	private static final String EXTRA_PREFIX = "com.sampledev.aghanitorkia_2019.PlaylistManager.";

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";

	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Name of the preferences file whose "STATUS" key is written by setStatus and read by
	 * readStatus.
	 */
	private static final String STATUS_PREFS = "com.examplemaker.aghanitorkia_2019.Audio562748.PlaylistManager";

	/**
	 * Static, so it outlives a single service instance and is shared with the static getters and
	 * setters.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Holds the last value passed to setStatus, and error and not-loaded broadcasts send its name;
	 * setting it before broadcasting therefore matters.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Only onStartCommand assigns this, and only to true, so it stays set for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them from the service's main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;

	public Audio562748_PlaylistManager() {
		super("Audio562748_PlaylistManager");
	}

	/**
	 * A max age of 0 disables the age check in loadPlaylist, so this intent accepts a playlist
	 * file of any age.
	 */
	static Intent newLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio562748_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, stale or unreadable, or when opening was cancelled or
	 * failed. On cancel the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		try {
			/* test if the file exists, and if it's not too old */
			loader = new Playlist.PlaylistLoader();
			if (null != loader) {
				// The time is taken before loading, so the age is measured from when the load
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				/* check status */
				if (loader.isCancelled() || loader.isFailed()) {
					/* nothing to load */
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = now - loader.timestamp;
					// A non-positive limit accepts any age. Otherwise, with a limit of 86,400,000
					// and a timestamp 90,000,000 ms old, the check fails and the result is STALE.
					// A negative age, meaning a timestamp in the future, is also stale.
					if (maxAgeMilliSecs <= 0 || 0 <= age
							&& age <= maxAgeMilliSecs) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here; currentPlaylist and the loaded broadcast
						// are set later by onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						/* stale */
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. Stored values come from name() in setStatus,
	 * so valueOf maps them back to the same constant.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFS,
				Context.MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs
						.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		if (null == playlist || null == fileName || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the field so that a cancel or onDestroy can reach this loader while it saves.
		loader = new Playlist.PlaylistLoader(playlist);
		if (null != loader) {
			try {
				/* save it to disk */
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				// Sent only when save returned without an IOException.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	private void setStatus(PlaylistStatus value) {
		status = value;

		// commit writes synchronously, so a readStatus call right after this sees the new value.
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS,
				Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name and omits any id that is null. Callers set the failing status
	 * before calling.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != fileName) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (null != playlistId) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * This and the two checks below read the persisted status rather than the field, so they work
	 * from any context, not only this service.
	 */
	static boolean isExpanding(android.content.ContextWrapper contextWrapper) {
		return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
	}

	static boolean isLoadingOrExpanding(android.content.ContextWrapper contextWrapper) {
		switch (readStatus(contextWrapper)) {
		case LOADING:
		case EXPANDING:
			return true;
		default:
			return false;
		}
	}

	static boolean isSavingOrExpanding(android.content.ContextWrapper contextWrapper) {
		switch (readStatus(contextWrapper)) {
		case SAVING:
		case EXPANDING:
			return true;
		default:
			return false;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts go through this manager, so only receivers registered with
		// LocalBroadcastManager in this process get them.
		broadcastManager = LocalBroadcastManager.getInstance(
				this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null == intent) {
			/* nothing to cancel */
		} else {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancellation is applied here, before the intent is queued, because
				// onHandleIntent may be busy with earlier work and would reach the cancel too
				// late.
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
        }
        // The cancel intent is queued like any other, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left untouched; otherwise a pending or running loader is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (null != loader) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (null != expander) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			/* nothing to handle */
		}
		else {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so that isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent
						.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, which is
				// one day.
				final long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, (long) 1000 * 60 * 60 * 24);
				if (null != fileName && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
					/* report a cancellation instead of the result if a cancel call interrupted loading */
					if (cancelled || null != loader && loader.isCancelled() || null != expander
							&& expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (null != playlist) {
							if (null != playlist) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before sending, so a receiver that calls
								// getCurrentPlaylist gets this playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME,
										fileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Reached for a stale, missing or unreadable file.
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS,
									status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// A null or empty file name is reported as a loading error without attempting
					// a load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from whatever playlist a load, expand or setCurrentPlaylist
				// left here.
				Playlist playlist = getCurrentPlaylist();
				if (null != playlist) {
					Playlist newPlaylist = null;
					String playlistId = playlist.id;
					// A missing extra gives id 0, and getStringArray throws
					// Resources.NotFoundException for it, so all four array ids must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null name passes the empty check, so saving can still be requested and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before this point skips the expansion altogether.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (null == playlist) {
                        /* nothing to expand */
					} else {
						Resources resources = getResources();
						if (null == resources) {
                            /* no resources to expand from */
						} else {
                            /* expand playlist in background */
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (null != expander) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.groupings = playlist.groupings;
								expander.description = playlist.description;
								expander.coverImage = playlist.coverImage;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancellation is reported even if the builder returned a playlist.
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService, currentPlaylist and the broadcast get the expanded playlist.
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist before the broadcast,
							// so receivers and a later save use it.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// The save runs after the expanded broadcast, so receivers hear about
							// the expansion before any saved or error broadcast.
							savePlaylist(newPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist means nothing to expand, so the error carries neither a
					// file name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist also sets SAVING, or ERROR_SAVING for bad input. It saves whatever
				// currentPlaylist holds.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				/* handled in onStartCommand */
			}
		}
	}
}
