/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent action in onHandleIntent. Each step records progress through setStatus, which
 * keeps the status in a field and in shared preferences so the static is* helpers can read it, and
 * each outcome goes out as a local broadcast. The static currentPlaylist links the steps: a
 * successful load or expand stores its result there, and later expand and save requests read it.
 * Cancel requests skip the queue in onStartCommand and stop the running loader or builder from the
 * main thread.
 */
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
 * Provides background loading, expansion and saving of Playlists.
 */
public class Audio562773_PlaylistManager extends IntentService {

    /**
     * Request actions handled by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
     * instead.
     */
    private static final String ACTION_LOAD =
        "com.obneren.aghanitorkia_2019.Audio562773.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.obneren.aghanitorkia_2019.Audio562773.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.obneren.aghanitorkia_2019.Audio562773.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.obneren.aghanitorkia_2019.Audio562773.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions reporting each outcome; the ERROR and NOT_LOADED broadcasts also
     * carry EXTRA_STATUS, the status name at the moment they are sent.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.obneren.aghanitorkia_2019.Audio562773.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.obneren.aghanitorkia_2019.Audio562773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.obneren.aghanitorkia_2019.Audio562773.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.obneren.aghanitorkia_2019.Audio562773.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        "com.obneren.aghanitorkia_2019.Audio562773.PlaylistManager.broadcast.ERROR";

    /**
     * Keys shared by request intents and outgoing broadcasts; EXTRA_FILENAME is the file to load,
     * the save target after an expand, or the file for a save.
     */
    private static final String EXTRA_FILENAME =
        "com.obneren.aghanitorkia_2019.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.obneren.aghanitorkia_2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
        "com.obneren.aghanitorkia_2019.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.obneren.aghanitorkia_2019.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
        "com.obneren.aghanitorkia_2019.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.obneren.aghanitorkia_2019.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.obneren.aghanitorkia_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.obneren.aghanitorkia_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.obneren.aghanitorkia_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREF_NAME =
        "com.example.aghanitorkia_2019.Audio562773.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // The current expanded or collapsed Playlist.
    private static Playlist currentPlaylist;

    public Audio562773_PlaylistManager() {
        super("Audio562773_PlaylistManager");
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, whereas a load intent built
     * without this extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio562773_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        final long maxAgeMillis = 0;  // Never treat the saved playlist as stale.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        
        return intent;
    }
    
    /**
     * Set by onStartCommand on the main thread and read on the worker thread; it is only ever set
     * to true, so it holds for the rest of this service instance's life.
     */
    private volatile boolean cancelled;
    
    /**
     * Obtained in onCreate; every broadcast method dereferences it.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Volatile because onStartCommand and onDestroy reach the builder and loader from the main
     * thread to cancel them while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Starts the ACTION_ and BROADCAST_ names. The EXTRA_ keys do
     * not start with it.
     */
    public static String getPrefix() {
        return "com.obneren.aghanitorkia_2019.Audio562773.PlaylistManager.";
    }
    
    /**
     * Returns UNKNOWN when the preference file or key is absent. The stored value is an enum name,
     * so valueOf maps it back; a name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = 
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
            String statusString = sharedPrefs.getString(
                PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        
        return status;
    }

    /**
     * Being static, the playlist outlives a service instance and is the input of later
     * ACTION_EXPAND and ACTION_SAVE requests.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These helpers go through readStatus, so they see the last persisted status from any
     * component without a reference to the service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        
        final PlaylistStatus status= readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the playlist, or null when the load is cancelled, fails, is stale, is missing or
     * throws an IOException. Each null path except cancellation sets a matching status; the caller
     * detects cancellation itself and sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long startMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }
                
                // Age is request start minus the saved timestamp. With maxAgeMillis 86400000, a
                // file saved 60000 ms before start has age 60000 and loads; a timestamp after
                // start gives a negative age and counts as stale. A maxAgeMillis of 0 skips the
                // check.
                final long ageMillis = startMillis - loader.timestamp;
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // currentPlaylist is not set here; broadcastPlaylistLoaded sets it afterwards.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        
        // During a save the loader is left alone so the file is written in full; otherwise a
        // running or pending loader is marked cancelled. A running or pending builder is cancelled
        // either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
               // Stop.
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent == null) {
            return;
        }
        
        final String action = intent.getAction();
        
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeDefault = 86400000L;  // One day.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeDefault);
            
            // An empty or absent filename never reaches the loader and is reported as
            // ERROR_LOADING.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Report a cancellation if the service or one of its tasks was cancelled.
                if (cancelled 
                        || (loader != null && loader.isCancelled()) 
                        || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // A null playlist without cancellation means a stale, missing or failed file;
                    // broadcastPlaylistNotLoaded passes that status on.
                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion rebuilds currentPlaylist from four parallel string arrays in the app
            // resources, copying its description, groupings, author and cover image onto the new
            // builder.
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = currentPlaylist;
            if (playlist != null) {
                final String expandedPlaylistId = playlist.id;
                // Each resource id defaults to 0 when its extra is absent; each must name a string
                // array resource for getStringArray to succeed.
                final int filesId 
                    = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId 
                    = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId
                    = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId
                    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String savePath = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the SAVE_AFTER_EXPANDING flag and a filename that is not empty. A
                // missing filename still passes this test, and savePlaylist then reports
                // ERROR_SAVING.
                final boolean save = !"".equals(savePath) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expanded = null;
                // A cancel that arrived before this point ends the request before any resource is
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    final Playlist currPlaylist = playlist;
                    if (currPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistBuilder = new Playlist.PlaylistBuilder(currPlaylist.id, currPlaylist.name);
                            if (playlistBuilder != null) {
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);
                                final Playlist.PlaylistBuilder builder = playlistBuilder;
                                builder.description = currPlaylist.description;
                                builder.groupings = currPlaylist.groupings;
                                builder.author = currPlaylist.author;
                                builder.coverImage = currPlaylist.coverImage;
                                expanded = builder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                }
                    
                // Cancellation during the build wins over a result. Otherwise the built playlist
                // goes to AudioService and out by broadcast, which also makes it currentPlaylist,
                // before the optional save runs on it.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    AudioService.onPlaylistExpanded(expanded);
                    
                    broadcastPlaylistExpanded(expanded);
                    
                    if (save) {
                        savePlaylist(expanded, savePath);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                }
            } else {
                // With no current playlist there is nothing to expand, and the error carries
                // neither filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // See onStartCommand.
        }
    }
    
    /**
     * Handles cancellation as soon as the request arrives instead of queueing it
     * behind the running task.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Runs on the main thread, so the flag and the state changes reach a task still
                // running in onHandleIntent. stopSelf then asks the platform to destroy the
                // service, which leads to onDestroy.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                
                stopSelf();
            }
        }
        // The cancel intent is still handed to the superclass for queueing, and onHandleIntent
        // does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Mirror of the last status set; onDestroy reads it on the main thread and broadcasts copy it
     * into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Writes through a new PlaylistLoader wrapping the playlist. Any path that does not reach
     * SAVED, whether a null playlist, a null or empty filename or an IOException, falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status and also stores it in shared preferences, where readStatus finds it.
     * @param status the status code to set.
     */
    private void setStatus(final PlaylistStatus status) {
        
        // The field is set first so a broadcast sent right after this call reports the new value;
        // commit writes synchronously, so a readStatus call after this returns sees it.
        this.status = status;

        SharedPreferences sharedPrefs = 
            getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Every caller sets the status first, because the broadcast reports the status field as it
     * stands. Filename and id are attached only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        
        final Intent intent = new Intent();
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
    
    /**
     * Besides broadcasting, stores the playlist as currentPlaylist for a following ACTION_SAVE or
     * ACTION_EXPAND; a null playlist sends nothing.
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);    
            
            broadcastManager.sendBroadcast(intent);
        }
    }
    
    /**
     * The status extra tells receivers why nothing loaded, such as STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Also stores the playlist in currentPlaylist; a null playlist sends nothing.
     */
    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }
    
    private void broadcastPlaylistSaved(final String filename) {
        
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }
}
