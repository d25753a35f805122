/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts and a status value persisted in
 * SharedPreferences. A load reads a file through Playlist.PlaylistLoader and checks its age. An
 * expand builds a new playlist from the current one plus string-array resources. A save writes the
 * current playlist. A loaded or expanded result goes into a static field that other code reads
 * through getCurrentPlaylist. Cancel requests are caught in onStartCommand on the main thread, so
 * the volatile loader, builder and flag fields are shared between the two threads.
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

public class Audio562768_PlaylistManager extends IntentService
{
   /**
    * Static, so it outlives each service instance; it is replaced after a successful load or
    * expand, or through setCurrentPlaylist.
    */
   private static Playlist currentPlaylist = null;

   /**
    * Volatile because onStartCommand and onDestroy on the main thread read and cancel these while
    * onHandleIntent runs on the worker thread; playlistLoader is reused for saving as well as
    * loading.
    */
   private volatile Playlist.PlaylistLoader playlistLoader = null;
   private volatile Playlist.PlaylistBuilder playlistExpander = null;
   /**
    * Mirrors the value setStatus persists, so onDestroy and the broadcasts can read it without
    * going to preferences.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile boolean cancelled = false;

   private LocalBroadcastManager broadcastManager = null;

   /**
    * Builds a LOAD request with a max age of 0, which makes loadPlaylist skip the staleness check
    * and accept a file of any age.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent("com.sampledev.aghanitorkia_2019.Audio562768.PlaylistManager.action.LOAD", null,
            context, Audio562768_PlaylistManager.class);
      intent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }
   
   /**
    * These status helpers read the persisted value, so any component holding a context can call
    * them even when no service instance exists.
    */
   static boolean isExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.EXPANDING;
   }
   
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
    * Returns UNKNOWN when no status has been stored yet.
    */
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      PlaylistStatus value = PlaylistStatus.UNKNOWN;
      // This must use the same file name and "STATUS" key as setStatus.
      SharedPreferences prefs = context.getSharedPreferences("com.sampledev.aghanitorkia_2019.Audio562768.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS"))
         value = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      return value;
   }
   
   static void setCurrentPlaylist(Playlist value)
   {
      currentPlaylist = value;
   }  

   public static String getPrefix()
   {
      return "com.sampledev.aghanitorkia_2019.Audio562768.PlaylistManager.";
   }
   
   public Audio562768_PlaylistManager()
   {
      // IntentService uses this name for its worker thread.
      super("Audio562768_PlaylistManager");
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Every broadcast in this class goes through this in-process manager, so receivers must
      // register with LocalBroadcastManager to get them.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   public void onDestroy()
   {
      // While status is SAVING the loader holds a save in progress and is not marked cancelled;
      // the expander is cancelled in any state if it is running or pending.
      if (status != PlaylistStatus.SAVING)
      {
         if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
      {
         playlistExpander.cancel();
      }
      super.onDestroy();
   }
   
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         // Intents reach this method one at a time in arrival order, so a LOAD queued behind an
         // EXPAND waits until the expand finishes.
         if ("com.sampledev.aghanitorkia_2019.Audio562768.PlaylistManager.action.LOAD".equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            final String localFilename = intent.getStringExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.FILENAME");
            // The fallback of 86400000 ms applies only when the extra is absent; 0 or less turns
            // off the age check in loadPlaylist.
            long maxAgeMillisecs = intent.getLongExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (localFilename == null || "".equals(localFilename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(localFilename, null);
            }
            else
            {
               Playlist playlist = loadPlaylist(localFilename, maxAgeMillisecs);
               // Cancellation overrides the result: even a loaded playlist is dropped if the flag
               // or either worker was cancelled in the meantime.
               if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(localFilename, null);
               }
               else
               {
                  // The broadcast carries whatever status loadPlaylist left, such as NOT_FOUND,
                  // STALE or ERROR_LOADING, so receivers can tell the cases apart.
                  if (playlist == null)
                  {
                     // broadcast PLAYLIST_NOT_LOADED
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction("com.sampledev.aghanitorkia_2019.Audio562768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     broadcastIntent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.STATUS", status.name());
                     broadcastIntent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.FILENAME", localFilename);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
                  else
                  {
                     // broadcast PLAYLIST_LOADED
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction("com.sampledev.aghanitorkia_2019.Audio562768.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Stored before the broadcast is sent, so a receiver that calls
                     // getCurrentPlaylist sees the new playlist.
                     currentPlaylist = playlist;
                     broadcastIntent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.FILENAME", localFilename);
                     broadcastIntent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
               }
            }
         }
         else if ("com.sampledev.aghanitorkia_2019.Audio562768.PlaylistManager.action.EXPAND".equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // A single snapshot is taken, so the whole expansion works from one base even if
            // currentPlaylist is replaced meanwhile.
            final Playlist basePlaylist = currentPlaylist;
            if (basePlaylist == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            String playlistId = basePlaylist.id;
            // All four resource ids must be supplied; the default 0 is not a valid resource id,
            // and getStringArray throws for it.
            final int filesResId = intent.getIntExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.FILES_RES_ID", 0);
            String[] files = null;
            final int titlesResId = intent.getIntExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.TITLES_RES_ID", 0);
            String[] titles = null;
            final int descriptionsResId = intent.getIntExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            String[] descriptions = null;
            final int trackTypesResId = intent.getIntExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String[] trackTypes = null;
            String saveAs = intent.getStringExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.FILENAME");
            // An empty name turns saving off; a null name passes this test and is then rejected by
            // savePlaylist with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(saveAs) && intent.getBooleanExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist playlist = null;
            if (cancelled)
            {
               // cancelled
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, basePlaylist.id);
               return;
            }
            else if (basePlaylist != null)
            {
               Resources res = getResources();
               if (res != null)
               {
                  playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                  if (playlistExpander != null)
                  {
                     files = res.getStringArray(filesResId);
                     titles = res.getStringArray(titlesResId);
                     descriptions = res.getStringArray(descriptionsResId);
                     trackTypes = res.getStringArray(trackTypesResId);
                     // The builder starts from the base id and name; groupings, author,
                     // description and cover image are assigned from the base before the resource
                     // tracks are added.
                     playlistExpander.groupings = basePlaylist.groupings;
                     playlistExpander.author = basePlaylist.author;
                     playlistExpander.description = basePlaylist.description;
                     playlistExpander.coverImage = basePlaylist.coverImage;
                     playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                  }
               }
            }
            // Checked after build, so a cancel that arrives during addTracks discards the result.
            if (playlistExpander != null && playlistExpander.isCancelled())
            {
               // cancelled
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
            }
            else
            {
               if (playlist == null)
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService receives the expanded playlist before currentPlaylist is replaced by
                  // it.
                  AudioService.onPlaylistExpanded(playlist);
                  if (playlist != null)
                  {
                     // broadcast PLAYLIST_EXPANDED
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction("com.sampledev.aghanitorkia_2019.Audio562768.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = playlist;
                     broadcastIntent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
                  // The save runs on this same worker thread after the broadcast, and savePlaylist
                  // moves status on to SAVING and then to SAVED or ERROR_SAVING.
                  if (saveAfterExpanding)
                  {
                     savePlaylist(playlist, saveAs);
                  }
               }
            }
         }
         else if ("com.sampledev.aghanitorkia_2019.Audio562768.PlaylistManager.action.SAVE".equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String localFilename = intent.getStringExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.FILENAME");
            // Saves whatever playlist is current; with none loaded, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(playlist, localFilename);
         }
         else if ("com.sampledev.aghanitorkia_2019.Audio562768.PlaylistManager.action.CANCEL".equals(action))
         {
            // cancelling is handled in onStartCommand
         }
      }
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
      // effect while a long load or expand is still running on the worker thread.
      if (intent != null)
      {
         final String action = intent.getAction();
         if ("com.sampledev.aghanitorkia_2019.Audio562768.PlaylistManager.action.CANCEL".equals(action))
         {
            // The flag, the CANCELLED loader state and the builder's cancel are what the worker's
            // checks look at; the CANCEL intent still goes on to super and is ignored later by
            // onHandleIntent.
            cancelled = true;
            if (playlistLoader != null)
               playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
               playlistExpander.cancel();
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }
   
   private Playlist loadPlaylist(String localFilename, long maxAgeMillisecs)
   {
      Playlist playlist = null;
      playlistLoader = new Playlist.PlaylistLoader();
      if (playlistLoader != null)
      {
         try
         {
            // Read before loading, so the time spent inside load does not count toward the age.
            long timeNow = System.currentTimeMillis();
            playlistLoader.load(this, localFilename);
            if (playlistLoader.isCancelled())
            {
               // Returns null without setting a status; onHandleIntent then reports
               // CANCELLED_LOADING.
               return playlist;
            }
            if (playlistLoader.isFailed())
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               return playlist;
            }
            // Example: with maxAgeMillisecs 1000 and a timestamp 1500 ms before timeNow, age is
            // 1500, so status becomes STALE and null is returned; a timestamp later than timeNow
            // gives a negative age and is also stale.
            long age = timeNow - playlistLoader.timestamp;
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
            {
               setStatus(PlaylistStatus.STALE);
               return playlist;
            }
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, before onHandleIntent stores the playlist in
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
         }
         catch (FileNotFoundException e)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   private void savePlaylist(Playlist playlist, String saveAs)
   {
      boolean error = false;
      // A null playlist, or a null or empty name, skips the write and goes straight to
      // ERROR_SAVING.
      if (playlist == null || saveAs == null || "".equals(saveAs))
         error = true;
      if (!error)
      {
         // SAVING also tells onDestroy not to cancel playlistLoader while it writes.
         setStatus(PlaylistStatus.SAVING);
         // Replaces any loader left from an earlier load, so a later CANCEL marks this save's
         // loader instead.
         playlistLoader = new Playlist.PlaylistLoader(playlist);
         if (playlistLoader != null)
         {
            try
            {
               playlistLoader.save(this, saveAs);
               // broadcast playlist saved
               setStatus(PlaylistStatus.SAVED);
               Intent intent = new Intent();
               intent.setAction("com.sampledev.aghanitorkia_2019.Audio562768.PlaylistManager.broadcast.PLAYLIST_SAVED");
               intent.addCategory(Intent.CATEGORY_DEFAULT);
               intent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.FILENAME", saveAs);
               broadcastManager.sendBroadcast(intent);
            }
            catch (IOException e)
            {
               // broadcast error saving
               error = true;
               e.printStackTrace();
            }
         }
      }
      if (error)
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(saveAs, null);
      }
   }

   private void setStatus(PlaylistStatus value)
   {
      // The field is set first and then written with commit, which does not return until the write
      // is done, so readStatus in any component sees the new value afterwards.
      status = value;
      SharedPreferences prefs = getSharedPreferences("com.sampledev.aghanitorkia_2019.Audio562768.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }
   }
   
   private void broadcastError(String filename, String basePlaylistId)
   {
      // Every error broadcast carries the current status name; filename and playlist id are added
      // only when non-null, so receivers must allow for either one to be missing.
      Intent intent = new Intent();
      intent.setAction("com.sampledev.aghanitorkia_2019.Audio562768.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.STATUS", status.name());
      if (filename != null)
         intent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.FILENAME", filename);
      if (basePlaylistId != null)
         intent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.PLAYLIST_ID", basePlaylistId);
      broadcastManager.sendBroadcast(intent);
   }

}
