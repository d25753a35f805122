package com.obneren.aghanitorkia_2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service class that provides functionality related to playlists. An IntentService subclass for
 * handling asynchronous task requests in a service on a separate handler thread.
 */
public class Audio562726_PlaylistManager extends IntentService {

    // Constants
    private static final String ACTION_PREFIX = "com.obneren.aghanitorkia_2019.Audio562726.PlaylistManager.";

    // Preferences names
    private static final String SHARED_PREFERENCES = "com.sampledev.aghanitorkia_2019.Audio562726.PlaylistManager";//save data for the playlist management

    /**
     * Requests run one at a time on the single worker thread, in arrival order. CANCEL is also
     * acted on in onStartCommand, so it takes effect while another request is still running.
     */
    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL_ANY_TASK = ACTION_PREFIX + "action.CANCEL";

    /**
     * Results go out as local broadcasts with CATEGORY_DEFAULT. Error and not-loaded broadcasts
     * carry the status name in EXTRA_STATUS.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Extras use a prefix separate from ACTION_PREFIX, so getActionPrefix does not cover them.
     */
    private static final String EXTRA_PREFIX = "com.obneren.aghanitorkia_2019.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Active playlist in memory
    private static Playlist currentPlaylist;

    // Playlist loader
    private volatile Playlist.PlaylistLoader loader;

    // Playlist expander
    private volatile Playlist.PlaylistBuilder expander;

    // Async task cancellation marker
    private volatile boolean cancelled;

    // Local Broadcast manager helper
    private LocalBroadcastManager broadcastManager;

    // Current playlist status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name given to IntentService names its worker thread.
     */
    public Audio562726_PlaylistManager() {
        super(Audio562726_PlaylistManager.class.getSimpleName());
    }

    // Constructs an intent to load a playlist
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent: it targets this service by class, so no intent filter is involved.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio562726_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero means no age limit
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /* Attempts to load in memory a playlist from a local file,
     * marking it stale if it's older than the given maximum age. */
    private Playlist loadPlaylist(final String filename, final long max_age_millisecs) {
        // Stays null unless the load is not cancelled, not failed and fresh; the caller treats
        // null as not loaded.
        Playlist playlist = null;
        // Load playlist from local file if it exists
        loader = new Playlist.PlaylistLoader();
        // Kept in a field so onStartCommand and onDestroy can cancel the running load.
        if (loader != null) {
            try {
                // Capture system time at the start of the playlist loading operation
                long current_time_millisecs = System.currentTimeMillis();
                // Attempt to load playlist from local file
                loader.load(this, filename);
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Check whether the playlist is too old or not
                    long playlist_age_millisecs = current_time_millisecs - loader.timestamp;
                    // A max age of zero or less disables the check. A negative age, with the
                    // loader timestamp ahead of the captured time, counts as stale. Example: max
                    // 86,400,000 ms and age 90,000,000 ms gives STALE.
                    if (max_age_millisecs <= 0 ||
                            (playlist_age_millisecs >= 0 && playlist_age_millisecs <= max_age_millisecs)) {
                        // Playlist is fresh (not stale)
                        playlist = loader.getPlaylist(this);
                        // AudioService hears only about fresh playlists, and before the caller
                        // sets currentPlaylist.
                        setStatus(PlaylistStatus.FRESH);
                        // Notify other components that playlist is published
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Playlist is stale (old)
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Retrieves playlist loading status
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The stored string must name a PlaylistStatus constant, since valueOf throws
            // IllegalArgumentException otherwise.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN
                    .name()));
        }
        return status;
    }

    // Retrieves the prefix of action and broadcast names
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // Sets the in memory playlist instance
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so it is shared by all instances and outlives a destroyed service within the
        // process.
        currentPlaylist = playlist;
    }

    // Saves playlist contents to a local file
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Verify parameters
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set before the loader is created so onDestroy sees SAVING and lets the save run to
            // the end.
            setStatus(PlaylistStatus.SAVING);
            // Replaces any previous loader, so a cancel request now targets this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast message to signal saving operation completion
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    // Only success returns here; every other outcome ends in ERROR_SAVING below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached on a null playlist, a null or empty filename, or an IOException while saving.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Sets playlist loading status
    private void setStatus(PlaylistStatus newStatus) {
        // Update local cached value
        status = newStatus;
        // Update persistent value
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so readStatus in other components sees the new
                // status as soon as this returns.
                editor.commit();
            }
        }
    }

    // Broadcast message to signal an error state, along with related data
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status, so callers set the error status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // Retrieves the current playlist instance, if any
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Returns true if playlist is being expanded
    static boolean isExpanding(ContextWrapper context) {
        // These checks read the persisted status, not the field, so they work from any component
        // without a service instance.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    // Returns true if playlist is being loaded or expanded
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    // Returns true if playlist is being saved or expanded
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled; every broadcast below uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Signal the loader and expander to stop
        if (status != PlaylistStatus.SAVING)
        {
            // While saving, the loader is left alone so the file is written completely; the
            // expander is cancelled regardless.
            if (loader != null &&
                    (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Asynchronous playlist loading
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Handling local loading
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // Check parameters
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Handle playlist loading
                Playlist playlist = this.loadPlaylist(filename, max_age_millisecs);
                // Handle cancellation while loading
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())
                        ) {
                    // A cancel during loading overrides whatever loadPlaylist set, even when a
                    // fresh playlist was read.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Handle loading failure
                if (playlist == null) {
                    // Status here is what loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
                    Intent msg = new Intent();
                    msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra(EXTRA_STATUS, status.name());
                    msg.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(msg);
                    return;
                }
                // Check playlist contents
                if (playlist != null) {
                    // Broadcast message to signal loading operation completion
                    Intent msg = new Intent();
                    msg.setAction(BROADCAST_PLAYLIST_LOADED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published before the broadcast so receivers can read it through
                    // getCurrentPlaylist.
                    Audio562726_PlaylistManager.currentPlaylist = playlist;
                    msg.putExtra(EXTRA_FILENAME, filename);
                    msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(msg);
                }
                // Playlist expansion in background
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Resources resources = null;
                // Input parameters
                Playlist source = Audio562726_PlaylistManager.currentPlaylist;
                // Expansion needs a playlist already loaded or expanded; without one it fails
                // before reading any extras.
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String source_id = source.id;
                // Each resource id must be supplied: 0 is no valid resource, and getStringArray
                // then throws Resources.NotFoundException.
                int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename forces false. A null filename lets the flag through, and
                // savePlaylist then ends in ERROR_SAVING.
                boolean save_after_expanding = (!"".equals(filename)) ?
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                // Handle cancellation while expanding
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    resources = this.getResources();
                    if (resources != null) {
                        // Kept in a field so onStartCommand and onDestroy can cancel it mid-build.
                        expander = new Playlist.PlaylistBuilder(source.id, source.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(files_res_id);
                            String[] titles = resources.getStringArray(titles_res_id);
                            String[] descriptions = resources.getStringArray(descriptions_res_id);
                            String[] track_types = resources.getStringArray(track_types_res_id);
                            // Copy the source playlist's properties to the expanded playlist
                            expander.author = source.author;
                            expander.groupings = source.groupings;
                            expander.description = source.description;
                            expander.coverImage = source.coverImage;
                            playlist = expander.addTracks(files, titles, descriptions, track_types).build();
                        }
                    }
                }
                // Handle cancellation while expanding
                if (expander != null && expander.isCancelled()) {
                    // Checked before the null test so a cancelled build reports
                    // CANCELLED_EXPANDING, not ERROR_EXPANDING.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source_id);
                    return;
                }
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, source_id);
                    return;
                }
                // AudioService is notified with the expanded playlist, before currentPlaylist is
                // replaced by it.
                setStatus(PlaylistStatus.EXPANDED);
                // Notify AudioService that playlist has been expanded
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    // Broadcast message to signal expanding operation completion
                    Intent msg = new Intent();
                    msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio562726_PlaylistManager.currentPlaylist = playlist;
                    msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(msg);
                }
                // Save contents to file if requested
                if (save_after_expanding) {
                    // Runs after the expanded broadcast, so receivers may see EXPANDED before the
                    // save finishes or fails.
                    this.savePlaylist(playlist, filename);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever playlist is current when the intent is handled, not when it was
                // sent.
                Playlist playlist = Audio562726_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL_ANY_TASK.equals(action)) {
                // Nothing to do here; cancellation already handled at onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancel requests and delegate to superclass
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_ANY_TASK.equals(action)) {
                // Runs on the main thread while onHandleIntent may still be working, hence the
                // volatile fields. The flag is never cleared, so later load and expand requests to
                // this instance also see it.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // onDestroy then cancels the expander and, unless saving, the loader.
                stopSelf();
            }
        }
        // The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
