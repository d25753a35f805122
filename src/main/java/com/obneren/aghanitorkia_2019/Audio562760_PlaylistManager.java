/*
 * Background IntentService that loads, expands and saves playlists one intent at a time on its
 * worker thread, reporting each outcome as a local broadcast in the DEFAULT category. Every step
 * records a PlaylistStatus in a field and in private SharedPreferences, so other components can
 * poll it through readStatus and the static is-helpers without a service instance. The static
 * currentPlaylist links the actions: a successful load or expand stores it, EXPAND reads it as its
 * source, and SAVE writes it out. CANCEL is intercepted in onStartCommand on the main thread,
 * which sets volatile flags that the worker checks after loading or building.
 */
package com.obneren.aghanitorkia_2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio562760_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast read
     * it, so the status must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
     * nothing resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private static final String ACTION_PREFIX = "com.appmaker.aghanitorkia_2019.Audio562760.PlaylistManager.";
    private static final String PREF_PREFIX = "com.sampledev.aghanitorkia_2019.Audio562760.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";
    static final String ACTION_LOAD = "com.appmaker.aghanitorkia_2019.Audio562760.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.appmaker.aghanitorkia_2019.Audio562760.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.appmaker.aghanitorkia_2019.Audio562760.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.appmaker.aghanitorkia_2019.Audio562760.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME = "com.appmaker.aghanitorkia_2019.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.appmaker.aghanitorkia_2019.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.appmaker.aghanitorkia_2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.appmaker.aghanitorkia_2019.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.appmaker.aghanitorkia_2019.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.appmaker.aghanitorkia_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.appmaker.aghanitorkia_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.appmaker.aghanitorkia_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.appmaker.aghanitorkia_2019.PlaylistManager.extra.STATUS";
    public static final String ACTION_PLAYLIST_LOADED = "com.appmaker.aghanitorkia_2019.Audio562760.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.appmaker.aghanitorkia_2019.Audio562760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.appmaker.aghanitorkia_2019.Audio562760.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.appmaker.aghanitorkia_2019.Audio562760.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.appmaker.aghanitorkia_2019.Audio562760.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_CATEGORY = "android.intent.category.DEFAULT";
    /**
     * Static, so it outlives one service instance: written by broadcastSuccess and
     * setCurrentPlaylist, read by EXPAND, SAVE and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced on each EXPAND by the worker thread and cancelled from onStartCommand or onDestroy
     * on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile Playlist.PlaylistLoader playlistLoader;

    public Audio562760_PlaylistManager() {
        super("Audio562760_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored copy of any age, unlike the one-day
     * default used when the extra is absent.
     */
    static Intent createLoadIntent(Context ctx, String internalName) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio562760_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, internalName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the copy is stale, missing, unreadable, cancelled or failed. A cancelled
     * loader leaves the status unchanged.
     */
    private Playlist loadPlaylist(String fInternalFilename, long fMaxAgeMillisecs) {
        Playlist thePlaylist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // The clock is read before loading, so the age is measured from when loading began
                // rather than when it finished.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, fInternalFilename);
                // A failed load records ERROR_LOADING and still returns null, because the next
                // check also excludes failed loads.
                if (this.playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed()) {
                    // Example: with a max age of 86400000 and a file stamped 25 hours before now,
                    // age is 90000000, which exceeds the limit, so the status becomes STALE and
                    // null is returned.
                    long age = now - this.playlistLoader.timestamp;
                    // the stored copy is older than the allowed age (or dated in the future)
                    if (fMaxAgeMillisecs > 0L && (age < 0L || age > fMaxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // On success AudioService is told about the playlist here, before
                        // onHandleIntent broadcasts it.
                        thePlaylist = this.playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(thePlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is kept apart from other I/O errors so receivers can tell
                // NOT_FOUND from ERROR_LOADING in EXTRA_STATUS.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return thePlaylist;
    }

    /**
     * valueOf throws if the stored text is not an enum constant name, so
     * renaming a constant breaks values that are already stored.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
        // With no stored value, or no preferences object, the status reads as UNKNOWN.
        if (prefs != null && prefs.contains(STATUS_PREF)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio562760_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename is rejected before anything is written, with
     * ERROR_SAVING and an error broadcast carrying whatever filename was given.
     */
    private void savePlaylist(Playlist fPlaylist, String fInternalFilename) {
        if (fPlaylist == null || fInternalFilename == null || "".equals(fInternalFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fInternalFilename, null);
            return;
        }

        // Storing SAVING before the write makes isSavingOrExpanding report it and makes onDestroy
        // leave the loader alone.
        setStatus(PlaylistStatus.SAVING);
        this.playlistLoader = new Playlist.PlaylistLoader(fPlaylist);
        if (this.playlistLoader != null) {
            try {
                this.playlistLoader.save(this, fInternalFilename);
                // SAVED is recorded and PLAYLIST_SAVED sent only when save returns without an
                // IOException.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(BROADCAST_CATEGORY);
                intent.putExtra(EXTRA_FILENAME, fInternalFilename);
                this.broadcastManager.sendBroadcast(intent);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fInternalFilename, null);

            }
        }
    }

    /**
     * commit writes synchronously, so once this returns a readStatus from another component in the
     * process sees the new value.
     */
    private void setStatus(PlaylistStatus fStatus) {
        this.status = fStatus;
        SharedPreferences prefs = this.getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF, fStatus.name());
                editor.commit();
            }

        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must treat both extras
     * as optional.
     */
    private void broadcastError(String fFilename, String fPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fFilename != null) {
            intent.putExtra(EXTRA_FILENAME, fFilename);
        }

        if (fPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, fPlaylistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    // Stores the playlist as current and announces it: as loaded when a filename is given, else as expanded.
    private void broadcastSuccess(Playlist fPlaylist, String fFilename) {
        // A null playlist sends nothing and leaves currentPlaylist unchanged.
        if (fPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(fFilename != null ? ACTION_PLAYLIST_LOADED : ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(BROADCAST_CATEGORY);
            currentPlaylist = fPlaylist;
            if (fFilename != null) {
                intent.putExtra(EXTRA_FILENAME, fFilename);
            }

            intent.putExtra(EXTRA_PLAYLIST_ID, fPlaylist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any
     * ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked CANCELLED unless the status is SAVING, in which
        // case it is left untouched; a running or pending builder is cancelled regardless.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.playlistBuilder != null && (this.playlistBuilder.isRunning() || this.playlistBuilder.isPending())) {
            this.playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each handled action returns on its own; an unknown action, or CANCEL, falls through with
        // no effect.
        if (intent != null) {
            final String action = intent.getAction();
            Playlist thePlaylist;
            Intent broadcastIntent;
            String internalFilename;
            long maxAge;
            String[] aFiles;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding is
                // true for the whole attempt.
                this.setStatus(PlaylistStatus.LOADING);
                internalFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the max age is 86400000 ms, one day.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                thePlaylist = null;
                if (internalFilename != null && !"".equals(internalFilename)) {
                    thePlaylist = this.loadPlaylist(internalFilename, maxAge);
                    // Cancellation is checked after the load returns, so a cancel during loading
                    // yields CANCELLED_LOADING and an error broadcast instead of a loaded or
                    // not-loaded broadcast, even when a playlist was read; a cancelled builder
                    // left from an earlier EXPAND on this instance also counts.
                    if (this.cancelled || this.playlistLoader != null && this.playlistLoader.isCancelled() || this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(internalFilename, null);
                        return;
                    }

                    if (thePlaylist == null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(BROADCAST_CATEGORY);
                        // The status here explains the miss: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, internalFilename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // A non-null filename makes broadcastSuccess send PLAYLIST_LOADED and
                        // store the playlist as current.
                        this.broadcastSuccess(thePlaylist, internalFilename);
                    }

                    return;
                }

                // Reached only when the filename is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(internalFilename, null);
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Expansion starts from whatever the last load, expand or setCurrentPlaylist
                // stored; with none it fails at once with ERROR_EXPANDING.
                thePlaylist = currentPlaylist;
                if (thePlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                // The playlist id is what later error broadcasts carry as EXTRA_PLAYLIST_ID.
                internalFilename = thePlaylist.id;
                aFiles = null;
                String[] aTitles = null;
                String[] aDescriptions = null;
                String[] aTrackTypes = null;
                // A missing extra gives id 0, which Resources.getStringArray rejects with
                // Resources.NotFoundException, so callers must supply all four ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String internalName = intent.getStringExtra(EXTRA_FILENAME);
                // A null name passes the emptiness test: with the flag true and no filename extra,
                // the expanded playlist is broadcast first and then savePlaylist reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(internalName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, thePlaylist.id);
                    return;
                } else if (thePlaylist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The builder copies groupings, author, description and cover image from
                        // the current playlist, then adds tracks from the four string arrays
                        // before build.
                        this.playlistBuilder = new Playlist.PlaylistBuilder(thePlaylist.id, thePlaylist.name);
                        if (this.playlistBuilder != null) {
                            aFiles = resources.getStringArray(filesResId);
                            aTitles = resources.getStringArray(titlesResId);
                            aDescriptions = resources.getStringArray(descriptionsResId);
                            aTrackTypes = resources.getStringArray(trackTypesResId);
                            this.playlistBuilder.groupings = thePlaylist.groupings;
                            this.playlistBuilder.author = thePlaylist.author;
                            this.playlistBuilder.description = thePlaylist.description;
                            this.playlistBuilder.coverImage = thePlaylist.coverImage;
                            expandedPlaylist = this.playlistBuilder.addTracks(aFiles, aTitles, aDescriptions, aTrackTypes).build();
                        }

                    }

                }

                // A builder cancelled during build takes precedence, so CANCELLED_EXPANDING is
                // reported even when expandedPlaylist is set.
                if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, internalFilename);
                } else if (expandedPlaylist != null) {
                    // EXPANDED is stored and AudioService notified before broadcastSuccess makes
                    // the expanded playlist current; the optional save then writes that same
                    // object.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    this.broadcastSuccess(expandedPlaylist, null);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, internalName);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, internalFilename);
                }

                return;
            }

            if (ACTION_SAVE.equals(action)) {
                // The playlist written is currentPlaylist, so a SAVE after a successful EXPAND
                // writes the expanded list.
                setStatus(PlaylistStatus.SAVING);
                internalFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, internalFilename);
                return;
            }

            if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is acted on here on the main thread because the worker handles queued intents
            // one at a time and would reach it only after the current job ended.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (this.playlistBuilder != null) {
                    this.playlistBuilder.cancel();
                }

                this.stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
