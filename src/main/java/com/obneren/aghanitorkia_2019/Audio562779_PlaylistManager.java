/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread,
 * handling one intent at a time. Each step sets a status that is also written to private
 * SharedPreferences, so other components can poll it through readStatus and the is... helpers
 * without binding to the service. Each outcome is announced as a local broadcast carrying the
 * filename, the playlist id or the status name. A load fills the static current playlist, an
 * expand rebuilds that playlist from four string-array resources and can then save it, and a save
 * writes whatever playlist is current. A CANCEL intent is acted on in onStartCommand, before it is
 * queued, by flagging the running loader or builder.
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

public class Audio562779_PlaylistManager
    extends IntentService
{

    public Audio562779_PlaylistManager()
    {
        // The status starts as UNKNOWN only in memory; nothing is written to preferences until the
        // first setStatus call.
        super("Audio562779_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The current status name is always attached, so setStatus must run before this call. Filename
     * and playlist id are added only when non-null, so receivers must allow for either being
     * absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_KEY_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_KEY_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // An explicit intent aimed at this service. A max age of 0 turns off the staleness check
        // in loadPlaylist, so a saved playlist of any age is accepted.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio562779_PlaylistManager.class);
        intent.putExtra(EXTRA_KEY_FILENAME, filename);
        intent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist()
    {
        // Static state is shared by every service instance and caller. It is null until a load
        // succeeds or setCurrentPlaylist is called.
        return currentPlaylist;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the persisted status, not the field, so it works from any context even when the
        // service is not running. It may therefore report a status left over from an earlier run.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading and also as saving (see isSavingOrExpanding), because an expand may end
     * with a save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws. On cancel the status is
     * left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null)
        {
            PlaylistStatus errorStatus;
            try
            {
                // The start time is taken before load, so the age check measures against the
                // moment the load began.
                long startMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A failed load is marked ERROR_LOADING here. A cancelled load returns null with
                // the status still LOADING, and onHandleIntent then turns it into
                // CANCELLED_LOADING.
                if(playlistLoader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);

                if(playlistLoader.isCancelled() || playlistLoader.isFailed()) 
                    return null;
                // a positive max age rejects playlists saved too long ago (or in the future)
                long ageMillis = startMillis - playlistLoader.timestamp;
                // Example: a max age of 86400000 ms (24 h) and a timestamp 25 h before start give
                // an age of 90000000, which is over the limit, so the result is STALE. A timestamp
                // later than start gives a negative age, which is STALE too.
                if(maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is set and AudioService is notified before onHandleIntent stores the
                // playlist as current and broadcasts it.
                Playlist playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch(FileNotFoundException e)
            {
                // A missing file gets its own NOT_FOUND status. Other I/O errors are logged and
                // reported as ERROR_LOADING. onHandleIntent then sends PLAYLIST_NOT_LOADED with
                // whichever status was set.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException io)
            {
                io.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return null;
    }

    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through LocalBroadcastManager, so only receivers registered in this
        // app's process get it. The manager must exist before onHandleIntent runs.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy()
    {
        // A loader is left alone while a save is in progress, so a save is not cut short.
        // Otherwise a running or pending loader is marked cancelled, and so is the expander.
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String action = intent.getAction();
        if(ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
            // If the extra is missing, the max age defaults to one day, so a bare LOAD intent
            // rejects older saves.
            long maxAge = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 86400000L);
            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // This check runs after the load, so a cancel that arrived during loading wins even
            // when a playlist was produced. currentPlaylist is then left unchanged.
            if(cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if(playlist != null)
            {
                Intent loaded = new Intent();
                loaded.setAction(ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED");
                loaded.addCategory("android.intent.category.DEFAULT");
                // The current playlist is replaced only on a successful, uncancelled load.
                currentPlaylist = playlist;
                loaded.putExtra(EXTRA_KEY_FILENAME, filename);
                loaded.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(loaded);
                return;
            }
            // The status sent here is whatever loadPlaylist left, such as STALE or NOT_FOUND, so
            // receivers can tell why the load did not happen.
            Intent notLoaded = new Intent();
            notLoaded.setAction(ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED");
            notLoaded.addCategory("android.intent.category.DEFAULT");
            notLoaded.putExtra(EXTRA_KEY_STATUS, status.name());
            notLoaded.putExtra(EXTRA_KEY_FILENAME, filename);
            broadcastManager.sendBroadcast(notLoaded);
        } else
        if(ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs a current playlist from an earlier load or setCurrentPlaylist. It is
            // read once, so later changes do not affect this run.
            Playlist source = currentPlaylist;
            if(source == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = source.id;
            // Callers must pass all four resource ids. A missing extra gives 0, which is not a
            // valid resource id, and getStringArray then throws Resources.NotFoundException.
            int filesResId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
            // A null filename passes this check. In that case savePlaylist rejects it afterwards
            // and reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false);
            Playlist playlist = null;
            if(cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;
            } else
            {
                Resources resources = getResources();
                if(resources != null)
                {
                    // The builder keeps the source id and name, so the expanded playlist keeps the
                    // same id. Storing it in the field lets onStartCommand and onDestroy cancel
                    // it.
                    playlistExpander = new Playlist.PlaylistBuilder(source.id, source.name);
                    if(playlistExpander != null)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistBuilder builder = playlistExpander;
                        builder.description = source.description;
                        builder.author = source.author;
                        builder.groupings = source.groupings;
                        builder.coverImage = source.coverImage;
                        playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Cancellation is checked again after building, so a cancel during build drops the
            // result and keeps the old current playlist.
            if(playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if(playlist != null)
            {
                // When a save follows, EXPANDED lasts only briefly, because savePlaylist moves the
                // status on to SAVING and then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                Intent expanded = new Intent();
                expanded.setAction(ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED");
                expanded.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = playlist;
                expanded.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(expanded);
                if(saveAfterExpanding)
                    savePlaylist(playlist, filename);
            } else
            {
                // This path is reached when resources or the builder are null or build returns
                // null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else
        if(ACTION_SAVE.equals(action))
        {
            // Saves the current playlist. A null current playlist or a missing or empty filename
            // ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_KEY_FILENAME));
        } else
        if(ACTION_CANCEL.equals(action))
        {
            // cancellation is handled in onStartCommand
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread as each intent arrives, so cancelling takes
        // effect at once instead of waiting behind queued work. The CANCEL intent is still passed
        // to super and reaches onHandleIntent, where it does nothing.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if(playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preference file name and key must match those in setStatus.
        SharedPreferences prefs = context.getSharedPreferences("com.appdev.aghanitorkia_2019.Audio562779.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A playlist and a non-empty filename are both required; otherwise control falls through
        // to ERROR_SAVING and the error broadcast.
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader is stored in the field, and onDestroy skips cancelling it while the
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader == null)
                return;
            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(EXTRA_KEY_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // On success this return skips the error path below. An IOException is logged and
                // falls through to ERROR_SAVING.
                return;
            }
            catch(IOException io)
            {
                io.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field is set first. Then commit writes the preference synchronously, so a readStatus
        // right after this call sees the new value.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.appdev.aghanitorkia_2019.Audio562779.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private static final String ACTION_PREFIX = "com.appdev.aghanitorkia_2019.Audio562779.PlaylistManager.";
    private static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.";
    static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Extras use their own prefix, separate from the action and broadcast names built on
     * ACTION_PREFIX.
     */
    private static final String EXTRA_KEY_PREFIX = "com.appdev.aghanitorkia_2019.PlaylistManager.extra.";
    static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_KEY_FILENAME = EXTRA_KEY_PREFIX + "FILENAME";
    static final String EXTRA_KEY_FILES_RES_ID = EXTRA_KEY_PREFIX + "FILES_RES_ID";
    static final String EXTRA_KEY_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_KEY_PLAYLIST_ID = EXTRA_KEY_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_KEY_STATUS = EXTRA_KEY_PREFIX + "STATUS";
    static final String EXTRA_KEY_TITLES_RES_ID = EXTRA_KEY_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_KEY_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * A static field, shared by every instance and by the static getter and setter.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These volatile fields are written on the main thread by onStartCommand and onDestroy and
     * read on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile PlaylistStatus status;
}
