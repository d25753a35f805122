/*
 * Runs playlist loading, expansion and saving as queued background work, and reports each outcome
 * through local broadcasts. Callers send intents with ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE.
 * onHandleIntent handles them one at a time on the IntentService worker thread and keeps the
 * result in the static currentPlaylist, which later intents read. Expansion and saving therefore
 * expect an earlier load to have set that playlist. Every stage writes a PlaylistStatus to both a
 * field and a private SharedPreferences file, so other components can query progress through the
 * static status helpers. ACTION_CANCEL is caught in onStartCommand on the main thread, where it
 * flags the running loader or expander as cancelled.
 */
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
 * Loads, expands and saves playlist files in the background.
 */
public class Audio562736_PlaylistManager extends IntentService {
    // Intent action to load a playlist. Include extra: FILENAME
    public static final String ACTION_LOAD = "com.sampledev.aghanitorkia_2019.Audio562736.PlaylistManager.action.LOAD";
    // Intent action to expand a loaded playlist. Optionally include extra: SAVE_AFTER_EXPANDING
    // and extra: FILENAME (if SAVE_AFTER_EXPANDING set).
    public static final String ACTION_EXPAND = "com.sampledev.aghanitorkia_2019.Audio562736.PlaylistManager.action.EXPAND";
    // Intent action to save a loaded playlist. Include extra: FILENAME
    public static final String ACTION_SAVE = "com.sampledev.aghanitorkia_2019.Audio562736.PlaylistManager.action.SAVE";
    // Intent action to cancel loading/expanding/saving.
    public static final String ACTION_CANCEL = "com.sampledev.aghanitorkia_2019.Audio562736.PlaylistManager.action.CANCEL";
    // Broadcast action indicating a playlist has loaded. Includes extras FILENAME and PLAYLIST_ID.
    public static final String BROADCAST_PLAYLIST_LOADED = "com.sampledev.aghanitorkia_2019.Audio562736.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // Broadcast action indicating a playlist was not loaded. Includes
    // extras STATUS and FILENAME.
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sampledev.aghanitorkia_2019.Audio562736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // Broadcast action indicating a playlist has expanded. Includes extra PLAYLIST_ID.
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.sampledev.aghanitorkia_2019.Audio562736.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // Broadcast action indicating loading/expanding/saving has been cancelled or an error occurred.
    // Includes extras STATUS, and either FILENAME for loading/saving or PLAYLIST_ID for expanding.
    public static final String BROADCAST_ERROR = "com.sampledev.aghanitorkia_2019.Audio562736.PlaylistManager.broadcast.ERROR";
    // Broadcast action indicating a playlist has been saved. Includes extra FILENAME.
    public static final String BROADCAST_PLAYLIST_SAVED = "com.sampledev.aghanitorkia_2019.Audio562736.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // Whether to save the playlist to FILENAME after expanding.
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.aghanitorkia_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // File to load or save.
    public static final String EXTRA_FILENAME = "com.sampledev.aghanitorkia_2019.PlaylistManager.extra.FILENAME";
    // Playlist's id.
    public static final String EXTRA_PLAYLIST_ID = "com.sampledev.aghanitorkia_2019.PlaylistManager.extra.PLAYLIST_ID";
    // Resource id of files array for expanding.
    public static final String EXTRA_FILES_RES_ID = "com.sampledev.aghanitorkia_2019.PlaylistManager.extra.FILES_RES_ID";
    // Resource id of titles array for expanding.
    public static final String EXTRA_TITLES_RES_ID = "com.sampledev.aghanitorkia_2019.PlaylistManager.extra.TITLES_RES_ID";
    // Resource id of description array for expanding.
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.aghanitorkia_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // Resource id of track types array for expanding.
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.aghanitorkia_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // Loading stops with status STALE if the playlist is older than this or dated in the future.
    // Values of 0 or less disable the check. Defaults to one day.
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.aghanitorkia_2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Status of loading/expanding/saving playlist.
    public static final String EXTRA_STATUS = "com.sampledev.aghanitorkia_2019.PlaylistManager.extra.STATUS";
    /**
     * Static, so it outlives any single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; a successful load or expansion replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the NOT_LOADED broadcast
     * read it, so the status must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in a field so onStartCommand and onDestroy, running on the main thread, can mark the
     * worker's current load or save as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Kept in a field for the same reason as loader, so an expansion in progress can be cancelled
     * from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    public Audio562736_PlaylistManager() {
        super(Audio562736_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns the prefix shared by the ACTION_ and BROADCAST_ strings; the EXTRA_ keys use a
     * different prefix, without the Audio562736 part.
     */
    public static String getPrefix() {
        return "com.sampledev.aghanitorkia_2019.Audio562736.PlaylistManager.";
    }

    /**
     * @param filename the filename of a Playlist to load
     * @return an intent that will load the specified playlist file when passed to startService()
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // Passing the class makes this an explicit intent aimed at this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio562736_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist built here
        // loads whatever its timestamp.
        intent.putExtra(Audio562736_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status that setStatus persisted, so any component can see progress without binding
     * to the service; it returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences name must match the one in setStatus, or the two would read and write
        // different files.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.sampledev.aghanitorkia_2019.Audio562736.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio562736_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the loaded playlist, or null when loading failed, was cancelled, was stale or found
     * no file; in each case except a cancel, the reason is left in status for the caller's
     * broadcast.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMillisec) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFile);
                // A cancelled or failed open returns null. A failure sets ERROR_LOADING; a cancel
                // leaves the status unchanged.
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }
                // Worked example: with a one-day maxAgeMillisec of 86,400,000 and a timestamp two
                // days before now, age is 172,800,000, which is over the limit, so the result is
                // STALE. A timestamp in the future gives a negative age and is also STALE.
                long age = now - loader.timestamp;
                if (maxAgeMillisec > 0L && (age < 0L || age > maxAgeMillisec)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the LOADED broadcast goes out from onHandleIntent.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or when the write throws, it
     * ends in ERROR_SAVING with an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the write so that onDestroy leaves this loader running instead
            // of cancelling a save partway through.
            setStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field, so a cancel arriving now is applied to this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(Audio562736_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Audio562736_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // The return skips the shared failure path below, which is reached only by invalid
                // arguments or an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory field and the persisted copy together; commit writes synchronously, so
     * getStatus callers see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.sampledev.aghanitorkia_2019.Audio562736.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status with whichever identifier is known: the filename for load and save,
     * the playlist id for expansion. Null identifiers are left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here, before any intent is handled, because every broadcast in this class uses
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is running or pending is marked cancelled when the service is torn down,
        // except during SAVING, where it is left to finish writing.
        if (status != PlaylistStatus.SAVING && (loader != null && (loader.isRunning() || loader.isPending()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Intents arrive here in the order they were queued, so a LOAD queued before an EXPAND
            // completes before the EXPAND reads currentPlaylist.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the age limit defaults to one day; buildLoadIntent always
                // passes 0 to disable it.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel from any source (the service flag, the loader or the expander)
                    // turns the result into CANCELLED_LOADING, even if a playlist was loaded.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) { // if canceled, null playlist is okay
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Audio562736_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast goes out, so receivers can fetch it
                                // through getCurrentPlaylist straight away.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is the one loadPlaylist left: NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever the last load or expansion stored; when nothing is
                // stored, it ends in ERROR_EXPANDING with no identifier.
                Playlist playlist = Audio562736_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    boolean expandAndSave = false;
                    // Each array's resource id defaults to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test, so the save flag is read;
                    // savePlaylist then ends in ERROR_SAVING for the null name.
                    if (!"".equals(saveFilename)) {
                        expandAndSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expanded = null;
                    // A cancel that arrived before expansion began stops the work here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new builder keeps the loaded playlist's id and name, and copies
                            // its author, description, groupings and cover image below. Only the
                            // track list comes from the four resource arrays.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descResId);
                                String[] trackTypes = resources.getStringArray(trackTypeResId);
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.groupings = playlist.groupings;
                                expander.coverImage = playlist.coverImage;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancel during building is reported as
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio562736_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later
                            // ACTION_SAVE writes the expanded version.
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (expandAndSave) {
                            savePlaylist(expanded, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself and reports ERROR_SAVING if no playlist
                // has been loaded.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when startService is called, before the intent is queued. A cancel
     * therefore takes effect while the worker thread is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Sets the service flag and marks the running loader and expander as cancelled, so
                // each stage reports a CANCELLED status.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, and onDestroy then cancels anything still running or
                // pending.
                stopSelf();
            }
        }
        // The intent is still handed to super, so ACTION_CANCEL is also queued and reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
