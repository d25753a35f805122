/*
 * Runs playlist loading, expansion and saving as queued background requests, and reports each
 * outcome through local broadcasts and a status kept in shared preferences. An intent's action
 * selects load, expand, save or cancel. onHandleIntent handles these one at a time on a worker
 * thread, while onStartCommand sees every intent first on the main thread, which is how a cancel
 * reaches work already under way. The volatile loader, expander, cancelled flag and status are
 * shared between those two threads. A successful load or expand stores its result in the static
 * currentPlaylist, which a later expand or save acts on.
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

public class Audio562783_PlaylistManager extends IntentService  {

    /**
     * Callers must use these action strings exactly, since onHandleIntent compares them with
     * equals and ignores any other action.
     */
    public static final String ACTION_CANCEL =
            "com.sampledev.aghanitorkia_2019.Audio562783.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD =
            "com.sampledev.aghanitorkia_2019.Audio562783.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.sampledev.aghanitorkia_2019.Audio562783.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.sampledev.aghanitorkia_2019.Audio562783.PlaylistManager.action.SAVE";

    /**
     * FILENAME is read by load, expand and save; the four resource-id extras and
     * SAVE_AFTER_EXPANDING only by expand; MAX_AGE only by load; PLAYLIST_ID and STATUS are only
     * written into outgoing broadcasts.
     */
    public static final String EXTRA_FILENAME =
            "com.sampledev.aghanitorkia_2019.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.sampledev.aghanitorkia_2019.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
            "com.sampledev.aghanitorkia_2019.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.sampledev.aghanitorkia_2019.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.sampledev.aghanitorkia_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.sampledev.aghanitorkia_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.sampledev.aghanitorkia_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.sampledev.aghanitorkia_2019.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_STATUS =
            "com.sampledev.aghanitorkia_2019.PlaylistManager.extra.STATUS";


    /**
     * The last Playlist that was loaded or expanded.
     */
    private static Playlist currentPlaylist;

    /**
     * Created in onCreate, which runs before any intent is handled; every broadcast from this
     * service goes through it, so receivers must register with the same LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent in onStartCommand and not cleared anywhere here, so once true it
     * makes each later load or expand in this service instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load and save; held in a field so onStartCommand and onDestroy on the main
     * thread can mark it CANCELLED while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Prefix for the broadcast action names below; getPrefix exposes it to receivers.
     */
    private static final String PREFIX =
            "com.sampledev.aghanitorkia_2019.Audio562783.PlaylistManager.";

    /**
     * LOADED carries filename and playlist id, NOT_LOADED carries filename and status name,
     * EXPANDED carries the playlist id, SAVED carries the filename, and ERROR carries the status
     * name plus whichever of filename and playlist id is known.
     */
    public static final String PLAYLIST_LOADED =
            PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED =
            PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED =
            PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ERROR =
            PREFIX + "broadcast.ERROR";

    /**
     * Builder for the expansion in progress; held in a field so a cancel arriving on the main
     * thread can call cancel on it mid-build.
     */
    private volatile Playlist.PlaylistBuilder expander;

    public Audio562783_PlaylistManager() {
        // The name passed to super names the IntentService worker thread.
        super("Audio562783_PlaylistManager");
    }



    /**
     * Builds an explicit LOAD intent for this service. Without the max-age extra the handler would
     * apply its one-day default.
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent intent = new Intent(Audio562783_PlaylistManager.ACTION_LOAD, null,
                context, Audio562783_PlaylistManager.class);
        intent.putExtra(Audio562783_PlaylistManager.EXTRA_FILENAME, filename);
        // To load playlist regardless of timestamp, max_age will be ignored if this value is 0;
        intent.putExtra(Audio562783_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the file is
     * fresh enough; otherwise returns null with the reason left in status. Age is now minus the
     * loader's timestamp: with max age 86,400,000 ms and a file stamped two hours ago, age
     * 7,200,000 passes and status becomes FRESH, while a file stamped two days ago, or in the
     * future (negative age), becomes STALE. A max age of zero or less skips the check.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs){
        Playlist loaded = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is captured before the load, so time spent reading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(Audio562783_PlaylistManager.this, filename);
                // A cancelled or failed load throws nothing, so loaded stays null. A failure
                // sets ERROR_LOADING; on cancel the status set before the call is kept.
                if (loader.isFailed()) {
                    status = PlaylistStatus.ERROR_LOADING;
                    setStatus(status);
                }
                if (!loader.isCancelled()&&!loader.isFailed()) {
                    long age_millisecs = now - loader.timestamp;
                    if (max_age_millisecs <= 0
                            || (age_millisecs >= 0 && age_millisecs <= max_age_millisecs)) {
                        loaded = loader.getPlaylist(Audio562783_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent sets
                        // currentPlaylist and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(loaded);
                    } else {
                        status = PlaylistStatus.STALE;
                        setStatus(status);
                    }
                }
            } catch (FileNotFoundException ex) {
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }
        return loaded;
    }

    /**
     * Reads the status last stored by setStatus, so any component can poll it without binding to
     * the service; the preferences name and "STATUS" key must match setStatus. Returns UNKNOWN if
     * nothing is stored. The value persists after the service stops. valueOf throws
     * IllegalArgumentException if the stored name is no longer a PlaylistStatus constant, for
     * example after one is renamed.
     */
    static PlaylistStatus getStatus(ContextWrapper context){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(
                "com.appmaker.aghanitorkia_2019.Audio562783.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains("STATUS")){
            status = PlaylistStatus.valueOf(
                    sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE acts on, without loading a
     * file.
     */
    static void setCurrentPlaylist(Playlist playlist){
        Audio562783_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an ERROR
     * broadcast. Otherwise it wraps the playlist in a loader and writes it. Success sets SAVED and
     * sends PLAYLIST_SAVED with the filename; an IOException sets ERROR_SAVING and sends ERROR.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename){
        if (currentPlaylist == null
                || filename == null
                || "".equals(filename)){
            status = PlaylistStatus.ERROR_SAVING;
            setStatus(status);
            broadcastError(filename, null);
            return;
        }
        // SAVING is stored before writing so that onDestroy does not mark this loader cancelled
        // and isSavingOrExpanding reports true during the write.
        status = PlaylistStatus.SAVING;
        setStatus(status);
        loader = new Playlist.PlaylistLoader(currentPlaylist);
        if (loader != null) {
            /**
             * Save the playlist to the given filename.
             */
            try {
                loader.save(Audio562783_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(Audio562783_PlaylistManager.PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Audio562783_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                status = PlaylistStatus.ERROR_SAVING;
                setStatus(status);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the in-memory status and stores its name under "STATUS"; commit writes synchronously
     * on the calling thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPref = getSharedPreferences(
                "com.appmaker.aghanitorkia_2019.Audio562783.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null){
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null){
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name comes from the status field, so callers set status before calling this;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(Audio562783_PlaylistManager.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio562783_PlaylistManager.EXTRA_STATUS,
                status.name());
        if (filename != null){
            intent.putExtra(Audio562783_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlist_id != null){
            intent.putExtra(Audio562783_PlaylistManager.EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist(){
        return Audio562783_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    static boolean isExpanding(ContextWrapper context){
        boolean expanding = false;
        PlaylistStatus status = getStatus(context);
        expanding = (status == PlaylistStatus.EXPANDING);
        return expanding;
    }

    /**
     * Like the other is* checks, this reads the stored status through getStatus, so it needs no
     * running instance of the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context){
        boolean loading = false;
        PlaylistStatus status = getStatus(context);
        loading = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
        return loading;
    }

    static boolean isSavingOrExpanding(ContextWrapper context){
        boolean saving = false;
        PlaylistStatus status = getStatus(context);
        saving = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
        return saving;
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING; a running or pending load is marked
        // CANCELLED directly through its state field.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && (loader.isRunning() || loader.isPending() )){
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An unfinished expansion is stopped through the builder's own cancel method.
        if ((expander != null) && (expander.isRunning() || expander.isPending() ) ){
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order, so load, expand and
        // save requests never overlap each other.
        if (intent != null) {
            String action = intent.getAction();
            if (Audio562783_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true as soon as the request is picked up.
                this.status = PlaylistStatus.LOADING;
                setStatus(status);
                String filename = intent.getStringExtra(Audio562783_PlaylistManager.EXTRA_FILENAME);
                // When the extra is absent, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms,
                // one day.
                long max_age_millisecs =
                        intent.getLongExtra(Audio562783_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                                24 * 60 * 60 * 1000l);
                if (filename == null
                        || "".equals(filename)) {
                    status = PlaylistStatus.ERROR_LOADING;
                    setStatus(status);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                // Cancellation overrides the load result. Even when loadPlaylist returned a
                // playlist, a cancel flag on the service, loader or expander yields
                // CANCELLED_LOADING and an ERROR broadcast, and currentPlaylist stays unchanged.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())){
                    this.status = PlaylistStatus.CANCELLED_LOADING;
                    setStatus(status);
                    broadcastError(filename, null);
                    return;
                }
                // status holds whatever loadPlaylist left, such as STALE, NOT_FOUND or
                // ERROR_LOADING, so receivers can tell why nothing was loaded.
                if (playlist == null) {
                    /*
                    Broadcast an Intent announcing that no Playlist has
                    been loaded.
                     */
                    Intent broadcast = new Intent();
                    broadcast.setAction(Audio562783_PlaylistManager.PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(Audio562783_PlaylistManager.EXTRA_STATUS,
                            status.name());
                    broadcast.putExtra(Audio562783_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(Audio562783_PlaylistManager.PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before sending so that a receiver calling getCurrentPlaylist gets this
                    // playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(Audio562783_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcast.putExtra(Audio562783_PlaylistManager.EXTRA_PLAYLIST_ID,
                            playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (Audio562783_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // Expansion rebuilds currentPlaylist with tracks from four string-array resources
                // whose ids come from the intent. A missing id extra defaults to 0, which names no
                // resource, so callers supply all four.
                this.status = PlaylistStatus.EXPANDING;
                setStatus(status);
                Playlist playlist = null;
                Playlist playlistToBeExpanded = currentPlaylist;
                if (playlistToBeExpanded != null){
                    // The id is kept before building so error broadcasts can name the playlist if
                    // expansion fails.
                    String expandingPlaylistId = playlistToBeExpanded.id;
                    int files_res_id =
                            intent.getIntExtra(Audio562783_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titles_res_id =
                            intent.getIntExtra(Audio562783_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id =
                            intent.getIntExtra(Audio562783_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id =
                            intent.getIntExtra(Audio562783_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename =
                            intent.getStringExtra(Audio562783_PlaylistManager.EXTRA_FILENAME);
                    // Saving after expansion needs both the extra set to true and a filename other
                    // than the empty string; that filename is then passed on to savePlaylist.
                    boolean save_after_expanding =
                            !"".equals(filename)
                            && (intent.getBooleanExtra(Audio562783_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                                    false));
                    // A cancel that arrived before building starts skips the resource reads
                    // entirely.
                    if (cancelled){
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(status);
                        broadcastError(null, playlistToBeExpanded.id);
                        return;
                    } else{
                        Resources resources = getResources();
                        if ( (playlistToBeExpanded != null) && (resources != null) ) {
                            expander = new Playlist.PlaylistBuilder(playlistToBeExpanded.id,
                                    playlistToBeExpanded.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(files_res_id);
                                String[] titles = resources.getStringArray(titles_res_id);
                                String[] descriptions = resources.getStringArray(descriptions_res_id);
                                String[] track_types = resources.getStringArray(track_types_res_id);
                                // The metadata is copied from the playlist being expanded
                                // into the expanded one.
                                expander.description =
                                        playlistToBeExpanded.description;
                                expander.coverImage =
                                        playlistToBeExpanded.coverImage;
                                expander.author =
                                        playlistToBeExpanded.author;
                                expander.groupings =
                                        playlistToBeExpanded.groupings;
                                playlist = expander
                                        .addTracks(files, titles, descriptions, track_types)
                                        .build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a build cancelled midway
                    // reports CANCELLED_EXPANDING even if it returned a playlist.
                    if ( (expander != null) && expander.isCancelled()){
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(status);
                        broadcastError(null, expandingPlaylistId);
                    } else if (playlist != null) {
                        // On success the status becomes EXPANDED, AudioService is notified,
                        // currentPlaylist is replaced and PLAYLIST_EXPANDED is sent. Then comes
                        // the optional save, which moves status on to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        status = PlaylistStatus.EXPANDED;
                        setStatus(status);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio562783_PlaylistManager.PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(Audio562783_PlaylistManager.EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (save_after_expanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        status = PlaylistStatus.ERROR_EXPANDING;
                        setStatus(status);
                        broadcastError(null, expandingPlaylistId);
                    }
                } else{
                    // With no current playlist there is nothing to expand, so the ERROR broadcast
                    // carries neither filename nor playlist id.
                    status = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(status);
                    broadcastError(null, null);
                }
            } else if (Audio562783_PlaylistManager.ACTION_SAVE.equals(action)){
                status = PlaylistStatus.SAVING;
                setStatus(status);
                String filename = intent.getStringExtra(Audio562783_PlaylistManager.EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds now: the result of the last load, expand or
                // setCurrentPlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (Audio562783_PlaylistManager.ACTION_CANCEL.equals(action)){
                /*
                Cancelling is handled in onStartCommand.
                 */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start request before the intent is queued for
        // onHandleIntent, so a cancel reaches the request in progress instead of waiting behind
        // it. stopSelf then asks the system to stop the service, which leads to onDestroy. The
        // cancel intent is still passed to super and queued, and onHandleIntent does nothing with
        // it.
        if (intent != null){
            String action = intent.getAction();
            if (Audio562783_PlaylistManager.ACTION_CANCEL.equals(action)
                    ){
                cancelled = true;
                if (loader != null ){
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null ){
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
