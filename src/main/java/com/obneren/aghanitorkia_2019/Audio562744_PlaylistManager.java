/*
 * Runs playlist work on an IntentService worker thread: loading a playlist from a named file,
 * expanding the current playlist with tracks taken from string-array resources, and saving a
 * playlist back to a file. Each action records its progress as a PlaylistStatus, both in a field
 * and in private SharedPreferences, so other components can poll it through readStatus and the
 * isBusy helpers without a reference to the service. Results go out as local broadcasts, and
 * successful loads and expansions replace the static current playlist before broadcasting. A
 * cancel intent is caught in onStartCommand on the main thread, where it flags or cancels the
 * loader and builder that the worker thread may still be using.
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

public class Audio562744_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with this prefix, so receivers can match on it
     * through getPrefix.
     */
    private static final String PREFIX = "com.sampledev.aghanitorkia_2019.Audio562744.PlaylistManager.";
    /**
     * Name of the private preferences file that holds only the last status, under the PREF_STATUS
     * key.
     */
    private static final String PREFERENCES_NAME = "com.sampledev.aghanitorkia_2019.Audio562744.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String EXTRA_PREFIX = "com.sampledev.aghanitorkia_2019.PlaylistManager.extra.";

    /**
     * Only LOAD, EXPAND and SAVE do work in onHandleIntent; CANCEL takes effect in onStartCommand
     * before it is queued.
     */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * ERROR carries STATUS plus FILENAME and PLAYLIST_ID when known; the other broadcasts carry
     * only the extras their branch adds.
     */
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Each of the four resource ids names a string array; EXPAND reads all four, and the default 0
     * is passed to getStringArray when an extra is missing.
     */
    private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Ignored when FILENAME is the empty string, so no save is tried with that name.
     */
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    static public String getPrefix() {
        return PREFIX;
    }

    /**
     * Volatile because onStartCommand and onDestroy touch them on the main thread while
     * onHandleIntent may be using them on the worker thread; playlistLoader is also replaced when
     * a save starts.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives any one service instance and is shared with code that calls the
     * package-level getter and setter.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the value last written to preferences; broadcastError and the not-loaded broadcast
     * read it, so setStatus must run before either.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent; onHandleIntent checks it after a load and before an expansion
     * starts.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Falls back to UNKNOWN when the preferences are missing or no status has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * EXPANDING counts as busy for both loading and saving, because an expansion replaces the
     * current playlist and can end with a save.
     */
    static boolean isBusyLoading(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isBusySaving(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted; without the extra the load would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadPlaylistIntent = new Intent(ACTION_LOAD, null, context, Audio562744_PlaylistManager.class);
        loadPlaylistIntent.putExtra(FILENAME, filename);
        loadPlaylistIntent.putExtra(MAX_AGE_MILLISECS, 0L);

        return loadPlaylistIntent;
    }

    public Audio562744_PlaylistManager() {
        super(Audio562744_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a save in progress runs on while a pending or
        // running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(FILENAME);
            // 24 * 60 * 60 * 1000 is one day in milliseconds, used only when the intent has no
            // max-age extra.
            final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

            // A null or empty name fails before any loader is made; broadcastError then omits
            // FILENAME when it is null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis) ;

            // A cancel reported by any of the three sources wins over the load result;
            // loadPlaylist sets no status on cancel, so CANCELLED_LOADING is set here.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastLoaded = new Intent();
                    broadcastLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before the broadcast is sent, so a receiver
                    // calling getCurrentPlaylist sees the new one.
                    Audio562744_PlaylistManager.setCurrentPlaylist(playlist);
                    broadcastLoaded.putExtra(FILENAME, filename);
                    broadcastLoaded.putExtra(Audio562744_PlaylistManager.PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastLoaded);
                }
            } else {
                Intent broadcastNotLoaded = new Intent();
                broadcastNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                // This status comes from loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
                broadcastNotLoaded.putExtra(Audio562744_PlaylistManager.STATUS, status.name());
                broadcastNotLoaded.putExtra(Audio562744_PlaylistManager.FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastNotLoaded);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion builds a new playlist from the current one; with no current playlist it
            // fails at once with ERROR_EXPANDING and no ids.
            Playlist oldPlaylist = getCurrentPlaylist();
            Playlist playlist = null;

            if (oldPlaylist != null) {
                final String oldId = oldPlaylist.id;

                final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(FILENAME);
                // For example, a null FILENAME with SAVE_AFTER_EXPANDING true still leads to
                // savePlaylist, which then reports ERROR_SAVING.
                final boolean savePlaylist = ("".equals(filename)) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                // Catches a cancel that arrived while this intent was queued, before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        // The builder keeps the old id and name, and the lines below copy
                        // description, author, groupings and cover image before the tracks from
                        // the four arrays are added.
                        playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Reads the volatile field once so the copy and build below all act on
                            // the same builder.
                            Playlist.PlaylistBuilder expander = playlistExpander;
                            expander.description = oldPlaylist.description;
                            expander.author = oldPlaylist.author;
                            expander.groupings = oldPlaylist.groupings;
                            expander.coverImage = oldPlaylist.coverImage;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The builder may be cancelled from onStartCommand while it builds; that case
                // reports CANCELLED_EXPANDING with the old id.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, before the current one is replaced.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcastExpanded = new Intent();
                        broadcastExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio562744_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcastExpanded.putExtra(Audio562744_PlaylistManager.PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastExpanded);
                    }

                    // A save here moves the status on from EXPANDED to SAVING and then SAVED or
                    // ERROR_SAVING, and sends its own broadcast.
                    if (savePlaylist) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
            Playlist playlist = Audio562744_PlaylistManager.this.getCurrentPlaylist();
            final String filename = intent.getStringExtra(FILENAME);

            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches work already running on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed on so IntentService queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on cancel, loader failure, staleness, a missing file or an I/O error. Every
     * outcome except cancel sets its own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the field so a cancel or onDestroy can reach this load while it runs.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader == null) return playlist;

        try {
            // The time is taken before loading, so the age is measured from when the load began.
            long millis = System.currentTimeMillis();

            playlistLoader.load(this, filename);
            if (playlistLoader.isCancelled()) {
                playlist = null;
            } else if (playlistLoader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            } else {
                long age = millis - playlistLoader.timestamp;

                // For example, with a one-day limit a timestamp 25 hours old is stale, and so is
                // one in the future, giving a negative age.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    // Status becomes FRESH and AudioService is told of the playlist before
                    // onHandleIntent publishes it and broadcasts.
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file is caught before the general IOException, so it gets its own
            // NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);
            playlist = null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            playlist = null;
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = true;

        // A null playlist or a null or empty name skips the write and goes straight to
        // ERROR_SAVING without passing through SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            saved = false;
        } else {
            // Needed on the expand path, where the status is still EXPANDED; the SAVE action has
            // set it already.
            setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist being written, and onDestroy leaves it
            // running while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;

            try {
                playlistLoader.save(this, filename);
            } catch (IOException e) {
                e.printStackTrace();
                saved = false;
            }
        }
        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastSaved = new Intent();
            broadcastSaved.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastSaved.putExtra(Audio562744_PlaylistManager.FILENAME,filename);
            broadcastManager.sendBroadcast(broadcastSaved);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        // commit writes synchronously, so a later readStatus from another component sees this
        // value.
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String oldId) {
        Intent broadcastError = new Intent();

        broadcastError.setAction(BROADCAST_ERROR);
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always included, taken from the field that the caller's setStatus has just
        // updated.
        broadcastError.putExtra(STATUS, this.status.name());
        if (filename != null) {
            broadcastError.putExtra(FILENAME, filename);
        }
        if (oldId != null) {
            broadcastError.putExtra(PLAYLIST_ID, oldId);
        }
        broadcastManager.sendBroadcast(broadcastError);
    }
}
