/*
 * Keeps one in-memory audio cache map as the current cache, downloads audio into it through a
 * separate downloader service, and saves or loads maps by starting saver and loader services that
 * work by cache file name. Requests arrive as start commands or as direct calls from bound
 * clients, and results come back as local broadcasts handled by four inner receivers registered in
 * onCreate. Those receivers update item states in the current map, re-broadcast progress to the
 * app, and keep activeDownloadCount and pendingUrls in step, so that when the last active download
 * ends a save starts and the foreground notification is removed. A static name-to-map registry is
 * how maps are handed to the saver and how loaded maps are picked up again.
 */
package com.obneren.aghanitorkia_2019;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlaybackTask {
    /**
     * Name of the preferences file that holds the per-cache-file "not found" flags.
     */
    private static final String SHARED_PREFS_NAME = "AudioCacheService";
    /**
     * Key prefix for those flags: for cache file "a.dat" the key is "notfound_a.dat", set true by
     * markNotFound and read by mergeAndDeleteCache to skip merging that file again.
     */
    private static final String PREFIX_NOTFOUND = "notfound_";

    /**
     * Static registry from cache file name to map, created on first registration. A
     * ConcurrentHashMap does not accept null values, which is why registerCache removes the entry
     * instead of storing a null cache.
     */
    private static Map<String, AudioCacheMap> cachesByName;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * An empty name means no file has been chosen yet; switchFile treats that case as the first
     * choice and merges instead of saving.
     */
    private String currentFileName = "";
    private String nextFileName = "";
    /**
     * Name of the save now running, or empty; a second save of the same name is dropped while it
     * matches, and saver results for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Name of the normal load now running, or empty; plays the same role for loads and loader
     * results as savingFileName does for saves.
     */
    private String loadingFileName;
    /**
     * Time of the latest item status change or completed load, compared with lastSaveMillis by
     * hasChanges.
     */
    private long lastChangeMillis;
    /**
     * Copied from saveStartMillis when a SAVED result arrives, not set to the arrival time.
     */
    private long lastSaveMillis;
    /** When the running save was started; a change after it is not in that save. */
    private long saveStartMillis;

    /**
     * Assigned in onCreate; every broadcast and receiver registration goes through it, so none of
     * them can run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Ignores null or empty names. A null cache unregisters the name instead of storing it.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) return;
        if (cachesByName == null) cachesByName = new ConcurrentHashMap<>();
        if (cachesByName == null) return;
        if (cache != null) cachesByName.put(filename, cache);
        else cachesByName.remove(filename);
    }

    /**
     * Returns null for an empty name, before anything was registered, or for an unknown name;
     * setCurrentFile treats null as "not loaded yet" and starts a load.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0) return null;
        if (cachesByName == null) return null;
        return cachesByName.get(filename);
    }

    /**
     * Reports deletions performed by the map itself: success sends a DELETED broadcast, failure
     * sends an ERROR broadcast whose message is the localized text with the path filled in.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean successful) {
            if (successful) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The initial map has no status listener; onCreate attaches itemStatusListener before any
     * request is handled.
     */
    AudioCacheMap currentCache = new AudioCacheMap(mapListener);

    /**
     * Optional extra listener, called after the STATUS_CHANGE broadcast when it is non-null.
     */
    private PlaybackTask.ItemStatusListener statusListener;
    /**
     * Attached to whichever map is current, so every item state change marks the cache dirty and
     * is re-broadcast to the app with the key and the enum name.
     */
    private PlaybackTask.ItemStatusListener itemStatusListener = new PlaybackTask.ItemStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            // Marks the map dirty: a change at 1000 after a save that started at 900 makes
            // hasChanges true, so the next saveIfChanged writes it.
            lastChangeMillis = System.currentTimeMillis();

            Intent i = new Intent();
            i.setAction("com.example.aghanitorkia_2019.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.example.aghanitorkia_2019.extra.STATUS", status.name());
            i.putExtra("com.example.aghanitorkia_2019.extra.FILE", key);
            localBroadcastManager.sendBroadcast(i);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Dirty when the last change is strictly newer than the start of the last completed save. A
     * change in the same millisecond as that start counts as saved.
     */
    private boolean hasChanges() {
        // With a save started at 5000 and completed, a change at 5000 leaves this false while a
        // change at 5001 makes it true.
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * Called when the last active download ends and on destroy; it saves under currentFileName, so
     * while no file is chosen startSaver drops the request because the name is empty.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Writes the flag with apply, which commits to memory at once and writes to disk in the
     * background; empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;

        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings == null) return;
        final SharedPreferences.Editor editor = settings.edit();
        if (editor == null) return;
        editor.putBoolean(PREFIX_NOTFOUND + filename, true);
        editor.apply();
    }

    /**
     * Registers the map under the name so the saver service can fetch it with getCache, then
     * starts the saver as a foreground service; Android requires a service started that way to
     * call startForeground promptly.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) return;
        if (map == null) return;
        // Only a repeat of the name being saved is dropped. Starting a save of "b" while "a" is
        // being saved replaces savingFileName with "b", so the later result for "a" is then
        // ignored by the saver receiver.
        if (filename.equals(savingFileName)) return;

        Intent i = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, map);
        i.putExtra("com.example.aghanitorkia_2019.extra.FILENAME", filename);
        savingFileName = filename;
        // Taken before the service starts, so any change made while the save runs counts as
        // unsaved once the SAVED result copies this value into lastSaveMillis.
        saveStartMillis = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, i);
    }

    /**
     * Always saves the current map, even under a name other than currentFileName, which lets
     * switchFile save the old map under the old name before switching.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Generic error with an empty FILE extra and no message, sent when a load, save or download
     * fails without text.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.example.aghanitorkia_2019.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.aghanitorkia_2019.extra.FILE", "");
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Error carrying the affected key or file and a readable message.
     */
    final void broadcastErrorMessage(String file, String msg) {
        Intent i = new Intent();
        i.setAction("com.example.aghanitorkia_2019.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.aghanitorkia_2019.extra.ERROR_MESSAGE", msg);
        i.putExtra("com.example.aghanitorkia_2019.extra.FILE", file);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * The set is created on first use; the receivers set it back to null when it empties, so null
     * means nothing is pending. Adding a URL twice has no effect.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) pendingUrls = new ArraySet<>();
        pendingUrls.add(url);
    }

    /**
     * False for a null URL or when nothing is pending.
     */
    private boolean isPending(String url) {
        if (pendingUrls == null) return false;
        if (url == null) return false;
        return pendingUrls.contains(url);
    }

    /**
     * Tells the app a cache file has been loaded, both after a normal load and after a merge load.
     */
    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("com.example.aghanitorkia_2019.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.aghanitorkia_2019.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Shared by the loader and saver receivers when their service reports a cancelled run for the
     * file now being tracked.
     */
    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.example.aghanitorkia_2019.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.aghanitorkia_2019.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * When no map is registered for the name, a fresh empty map becomes current, is registered and
     * a load starts; allowMerge has no effect in that case and the previous map's items are not
     * carried over. When a map is registered, it takes over both listeners and becomes current.
     */
    private void setCurrentFile(String filename, boolean allowMerge) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            currentCache = new AudioCacheMap(mapListener);
            currentCache.itemStatusListener = itemStatusListener;
            registerCache(filename, currentCache);
            startLoader(filename);
        } else {
            newCache.deleteListener = mapListener;
            newCache.itemStatusListener = itemStatusListener;
            // Skipped when the registered map is the current one, as happens when the loader left
            // the empty map from the first branch in place.
            if (allowMerge && currentCache != null && newCache != currentCache) newCache.mergeFrom(currentCache);
            currentCache = newCache;
        }
        currentFileName = filename;
    }

    /**
     * Built once and reused, so each progress update changes the same notification; the
     * "audio_cache" channel it names is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Incremented once for each startDownload that reaches the downloader; decremented when a
     * download for the current file or a pending URL ends, then clamped at zero, and reaching zero
     * triggers the save and stopForeground.
     */
    private int activeDownloadCount;
    // set containing the list of queued/downloading URLs
    private Set<String> pendingUrls;

    /**
     * Drops a repeat of the name already loading; a different name replaces loadingFileName, so
     * the cancel, not-found and error results of the earlier load no longer match. Uses a plain
     * startService, unlike the saver.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0) return;

        if (filename.equals(loadingFileName)) return;
        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("com.example.aghanitorkia_2019.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(i);
        // The queued next file is cleared when it is the one now being loaded, so it is not loaded
        // a second time after a save.
        if (filename.equals(nextFileName)) nextFileName = "";
    }

    /**
     * Mirrors downloader results into the current map. A result counts when its
     * AUDIO_CACHE_FILENAME equals currentFileName or when the current map tracks the URL; counters
     * only move for the current file or for pending URLs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String cacheFilename = intent.getStringExtra("com.example.aghanitorkia_2019.extra.AUDIO_CACHE_FILENAME");
            // Downloads are tagged with the file that was current when they started, so after a
            // switch a result can still update the new map if that map tracks the same URL.
            boolean forCurrentCacheFile = (cacheFilename != null && cacheFilename.equals(currentFileName));

            if ("com.example.aghanitorkia_2019.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String url = intent.getStringExtra("com.example.aghanitorkia_2019.extra.FROM_URI");
                if (url != null && url.length() > 0 && (forCurrentCacheFile || currentCache.isTracked(url))) {
                    String filename = intent.getStringExtra("com.example.aghanitorkia_2019.extra.TO_PATH");
                    currentCache.setState(url, CacheItem.CacheState.DOWNLOADING);
                    // Making the URL pending here lets its later DOWNLOADED, CANCELLED or ERROR
                    // result be matched by isPending.
                    addPendingUrl(url);
                    broadcastDownloading(url, filename);
                }
            }
            if ("com.example.aghanitorkia_2019.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String url = intent.getStringExtra("com.example.aghanitorkia_2019.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (forCurrentCacheFile || currentCache.isTracked(url)) {
                        final String filename = intent.getStringExtra("com.example.aghanitorkia_2019.extra.TO_PATH");

                        // The downloaded flag is set before the state, so anything triggered by
                        // the state change already sees the item as downloaded.
                        currentCache.setDownloaded(url, true);
                        currentCache.setState(url, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay intent is fired only after the file is recorded as present;
                        // a cancelled intent is skipped without error.
                        if (intent.getBooleanExtra("com.example.aghanitorkia_2019.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.aghanitorkia_2019.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the pending intent is no longer valid, so we'll do nothing
                                }
                            }
                        }
                        // Computed before the URL is removed below, because after the removal
                        // isPending would return false.
                        boolean changeActive = forCurrentCacheFile || isPending(url);
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            // Reset to null when empty so that isPending stops at its null check
                            // and addPendingUrl creates a fresh set.
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(url, filename);
                        // With two active downloads the count goes 2 to 1 and the notification
                        // stays; the second result brings it to 0, starts a save if needed and
                        // removes the foreground notification.
                        if (changeActive) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result tagged with another cache file is handed to the updater service so
                    // that file records the download; this also runs when the current map tracks
                    // the same URL.
                    if (!forCurrentCacheFile) {
                        final String filename = intent.getStringExtra("com.example.aghanitorkia_2019.extra.TO_PATH");

                        // This return leaves onReceive, skipping the updater when the cache name,
                        // URL or target path is missing.
                        if (cacheFilename == null || cacheFilename.isEmpty() || url == null || url.isEmpty()
                                || filename == null || filename.isEmpty()) return;

                        Intent i = new Intent("com.example.aghanitorkia_2019.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // Forwards every original extra, including AUTOPLAY and AUTOPLAY_INTENT,
                        // then sets the three named ones explicitly.
                        if (intent != null) i.putExtras(intent.getExtras());
                        i.putExtra("com.example.aghanitorkia_2019.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                        i.putExtra("com.example.aghanitorkia_2019.extra.KEY", url);
                        i.putExtra("com.example.aghanitorkia_2019.extra.PATH", filename);
                        // Started as a foreground service, so Android requires it to call
                        // startForeground promptly.
                        ContextCompat.startForegroundService(AudioCacheService.this, i);
                    }
                }
            } else if ("com.example.aghanitorkia_2019.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String url = intent.getStringExtra("com.example.aghanitorkia_2019.extra.FROM_URI");
                if (url != null && url.length() > 0 && (forCurrentCacheFile || currentCache.isTracked(url))) {
                    // Both sizes default to 0 when the downloader leaves them out.
                    long bytesSoFar = intent.getLongExtra("com.example.aghanitorkia_2019.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.aghanitorkia_2019.extra.TOTAL_BYTES", 0);
                    // The notification shows only the last path segment: "/x/cache/song.mp3"
                    // becomes "song.mp3"; a backslash is searched only when no '/' is found, and a
                    // path with neither is shown whole.
                    String text = "";
                    String path = intent.getStringExtra("com.example.aghanitorkia_2019.extra.TO_PATH");
                    if (path != null) {
                        text = path;
                        int sep = path.lastIndexOf('/');
                        if (sep < 0) sep = path.lastIndexOf('\\');
                        if (sep >= 0) text = path.substring(sep + 1);
                    }
                    // setProgress takes the maximum first and the current value second; false
                    // means a determinate bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(text)
                            .setProgress((int) totalBytes, (int) bytesSoFar, false)
                            .build();
                    // Uses the same id as startForeground, so it replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.example.aghanitorkia_2019.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.example.aghanitorkia_2019.extra.FROM_URI");
                if (url != null && url.length() > 0 && (forCurrentCacheFile || currentCache.isTracked(url))) {
                    // The state is set for any matching result; the pending set and counter only
                    // change for the current file or a pending URL.
                    currentCache.setState(url, CacheItem.CacheState.CANCELLED);
                    if (forCurrentCacheFile || isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.aghanitorkia_2019.FileDownloader.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.example.aghanitorkia_2019.extra.FROM_URI");
                if (url != null && url.length() > 0 && (forCurrentCacheFile || currentCache.isTracked(url))) {
                    currentCache.setState(url, CacheItem.CacheState.ERROR);
                    final String msg = intent.getStringExtra("com.example.aghanitorkia_2019.extra.ERROR_MESSAGE");
                    // Without a message the generic error is sent, whose FILE is empty; with one,
                    // FILE carries the URL, the same shape broadcastErrorMessage(url, msg)
                    // produces.
                    if (msg == null || msg.length() <= 0) {
                        broadcastError();
                    } else {
                        Intent i = new Intent();
                        i.setAction("com.example.aghanitorkia_2019.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.example.aghanitorkia_2019.extra.ERROR_MESSAGE", msg);
                        i.putExtra("com.example.aghanitorkia_2019.extra.FILE", url);
                        localBroadcastManager.sendBroadcast(i);
                    }
                    if (forCurrentCacheFile || isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load: normal loads of currentFileName, and loads flagged
     * MERGE_AND_DELETE started by mergeAndDeleteCache, whose contents are absorbed into the
     * current cache and whose file is then removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.aghanitorkia_2019.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.aghanitorkia_2019.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Example: current file "b", merge load of "a". The map registered as "a"
                    // receives the items of the current map, becomes current and is registered as
                    // "b"; file "a" is deleted, flagged not found and unregistered, and LOADED is
                    // sent for "a".
                    if (intent.getBooleanExtra("com.example.aghanitorkia_2019.extra.MERGE_AND_DELETE", false)) {
                        boolean promote = false;
                        // A merge load of the current file is ignored, since it would merge a file
                        // into itself and then delete it.
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap newCache = getCache(filename);
                            if (newCache != null) {
                                if (newCache != null) {
                                    newCache.deleteListener = mapListener;
                                    newCache.itemStatusListener = itemStatusListener;
                                    if (newCache != currentCache && currentCache != null)
                                        newCache.mergeFrom(currentCache);
                                    currentCache = newCache;
                                    registerCache(currentFileName, currentCache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                final File fileToDelete = getFileStreamPath(filename);
                                final String path = fileToDelete.getAbsolutePath();
                                if (fileToDelete.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // the result is ignored
                                        }
                                    }).execute(path);
                                }
                                // Flagged so mergeAndDeleteCache does not request this file again.
                                markNotFound(AudioCacheService.this, filename);
                                promote = true;
                            }
                        }
                        if (promote) {
                            if (filename != null && filename.length() > 0 && cachesByName != null) cachesByName.remove(filename);
                            // Marks the combined map dirty so the next saveIfChanged or
                            // ONLY_IF_CHANGED save writes it under the current name.
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // The map is registered by now, so it becomes current, and with merging
                        // allowed it picks up items added to the placeholder while the load ran.
                        setCurrentFile(filename, true);
                        if (filename.equals(nextFileName)) nextFileName = "";
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.aghanitorkia_2019.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.aghanitorkia_2019.extra.FILENAME");
                // Cancel results for an earlier, replaced load are ignored.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.example.aghanitorkia_2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.aghanitorkia_2019.extra.FILENAME");
                // A merge load that found no file is flagged so it is not retried, without telling
                // the app; a normal load that found no file reports a generic error.
                if (intent.getBooleanExtra("com.example.aghanitorkia_2019.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.example.aghanitorkia_2019.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.aghanitorkia_2019.extra.FILENAME");
                // Errors from merge loads are silent; only a failing normal load of the tracked
                // file is reported.
                if (!intent.getBooleanExtra("com.example.aghanitorkia_2019.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Each outcome that matches the tracked save clears savingFileName, so a new save of that name
     * can start, then starts any queued next load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.aghanitorkia_2019.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.aghanitorkia_2019.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Uses the start time: a save started at 1000 and finished at 2000, with a
                    // change at 1500, leaves lastSaveMillis at 1000, so 1500 > 1000 keeps the
                    // cache dirty.
                    lastSaveMillis = saveStartMillis;
                    Intent i = new Intent();
                    i.setAction("com.example.aghanitorkia_2019.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.example.aghanitorkia_2019.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(i);
                    savingFileName = "";
                    // A load waiting in nextFileName is started only after the save, whatever its
                    // outcome.
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.example.aghanitorkia_2019.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.aghanitorkia_2019.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.example.aghanitorkia_2019.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.aghanitorkia_2019.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Results of updater services started for downloads tagged with a non-current cache file; only
     * keys still pending move the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.aghanitorkia_2019.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.aghanitorkia_2019.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.aghanitorkia_2019.extra.PATH");
                    // As with a direct download, the autoplay intent fires once the updater has
                    // recorded the file.
                    if (intent.getBooleanExtra("com.example.aghanitorkia_2019.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.aghanitorkia_2019.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the pending intent is no longer valid, so we'll do nothing
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way; only a pending key also leaves the set
                    // and lowers the counter.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.aghanitorkia_2019.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.aghanitorkia_2019.extra.KEY");
                // Cancel and error results from the updater change nothing unless the key is
                // pending, and send no broadcast.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.aghanitorkia_2019.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.aghanitorkia_2019.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a ServiceBinder holding this instance and call the public methods
        // directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when a client binds again after all had
        // unbound.
        return true;
    }

    /**
     * Dispatches on the intent's action; every path returns START_NOT_STICKY, so Android does not
     * recreate the service after killing it unless start requests are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // START only makes sure the service exists; onCreate has already done the setup.
        if (action.equals("com.example.aghanitorkia_2019.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.example.aghanitorkia_2019.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.aghanitorkia_2019.extra.FILENAME");
            // A missing name falls back to the current file; if both are empty, startSaver drops
            // the request.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // With ONLY_IF_CHANGED, the save is skipped unless a change is newer than the start of
            // the last completed save.
            if (intent.getBooleanExtra("com.example.aghanitorkia_2019.extra.ONLY_IF_CHANGED", false) && !hasChanges()) {
                return START_NOT_STICKY;
            }
            // Saves the current map under the given name, even when that name is not
            // currentFileName.
            saveCache(filename);
        } else if (action.equals("com.example.aghanitorkia_2019.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.aghanitorkia_2019.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // Only starts a load: the LOADED handler makes it current only when the name equals
            // currentFileName, so loading another name this way does not switch files.
            startLoader(filename);
        } else if (action.equals("com.example.aghanitorkia_2019.AudioCache.action.SET_ITEM")) {
            // no action for this request
        } else if (action.equals("com.example.aghanitorkia_2019.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.example.aghanitorkia_2019.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.aghanitorkia_2019.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.aghanitorkia_2019.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.aghanitorkia_2019.extra.AUTOPLAY_INTENT");
            // The boolean result is not used here; offline or empty-URL requests simply do
            // nothing.
            startDownload(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.aghanitorkia_2019.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.example.aghanitorkia_2019.extra.FROM_URI");
            deleteCachedFile(url);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * A download that skips cached files and has no autoplay.
     */
    public boolean download(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already on disk, or a download was started;
     * false when there is no current map, the URL is empty, or the device is offline. The pending
     * check comes first so a repeated request does not raise activeDownloadCount twice.
     */
    public boolean startDownload(String url, boolean allowOverwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(url)) return true;

        if (currentCache != null && url != null && url.length() > 0) {
            // A cached entry counts only if its file still exists; if it is gone the code falls
            // through and downloads it again.
            if (!allowOverwrite && currentCache.isInCache(url)) {
                String filename = currentCache.getFilePath(url);
                if (new File(filename).exists()) {
                    currentCache.setState(url, CacheItem.CacheState.READY);
                    Intent i = new Intent();
                    i.setAction("com.example.aghanitorkia_2019.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.example.aghanitorkia_2019.extra.FROM_URI", url);
                    i.putExtra("com.example.aghanitorkia_2019.extra.TO_PATH", filename);
                    localBroadcastManager.sendBroadcast(i);
                    return true;
                }
            }
            // Checked after the cache lookup, so files already on disk are reported while offline.
            if (!NetworkState.isOnline()) return false;
            currentCache.setState(url, CacheItem.CacheState.QUEUED);
            (new File(currentCache.getCacheDir())).mkdirs();
            // The path is created and stored in the map before the downloader starts, so TO_PATH
            // matches the map entry.
            String filename = currentCache.createFilePath(url);
            currentCache.setFilePath(url, filename);
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Counted before startForeground; each download calls startForeground with the same
            // id, so several downloads share one notification.
            activeDownloadCount++;
            startForeground(R.id.audio_download_notification, notification);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.example.aghanitorkia_2019.extra.FROM_URI", url);
            intent.putExtra("com.example.aghanitorkia_2019.extra.TO_PATH", currentCache.getFilePath(url));
            intent.putExtra("com.example.aghanitorkia_2019.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.example.aghanitorkia_2019.extra.AUTOPLAY", autoplay);
            // Tags the download with the current file so results can later be matched to it, or
            // passed to the updater after a switch.
            intent.putExtra("com.example.aghanitorkia_2019.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.example.aghanitorkia_2019.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) intent.putExtra("com.example.aghanitorkia_2019.extra.AUTOPLAY_INTENT", autoplayIntent);
            // The downloader always gets OVERWRITE false; allowOverwrite here only decides whether
            // the in-cache check is skipped.
            intent.putExtra("com.example.aghanitorkia_2019.extra.OVERWRITE", false);
            ArrayList<String> badMimeTypes = new ArrayList<>();
            badMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.example.aghanitorkia_2019.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
            startService(intent);
            // Added after the service start; from here isPending is true until a terminal result
            // removes the URL.
            addPendingUrl(url);
            return true;
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request; this method changes no state itself,
     * which happens when the receivers get the result.
     */
    public void cancelDownload(String url) {
        if (currentCache != null && url != null && url.length() > 0) {
            CacheItem.CacheState state = currentCache.getState(url);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.example.aghanitorkia_2019.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.aghanitorkia_2019.extra.FROM_URI", url);
                intent.putExtra("com.example.aghanitorkia_2019.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.aghanitorkia_2019.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the map has the URL, even if no file existed, and false when offline,
     * the URL is empty or not cached. The file is deleted by an asynchronous task whose callback
     * resets the item to READY and broadcasts DELETED, or broadcasts an error.
     */
    public boolean deleteCachedFile(final String url) {
        if (currentCache == null || url == null || url.length() <= 0) return false;
        if (!NetworkState.isOnline()) return false;

        if (currentCache.isInCache(url)) {
            final String filename = currentCache.getFilePath(url);
            if (filename != null && filename.length() > 0) {
                if (new File(filename).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                currentCache.setDownloaded(url, false);
                                currentCache.setState(url, CacheItem.CacheState.READY);
                                broadcastDeleted(url, filename);
                            } else {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filename));
                            }
                        }
                    }).execute(filename);
                    return true;
                } else {
                    // When the file is already gone the item is reset at once, without a DELETED
                    // broadcast.
                    currentCache.setDownloaded(url, false);
                    currentCache.setState(url, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The three broadcasts below share one shape: the URL in FROM_URI and the local file in
     * TO_PATH.
     */
    final void broadcastDownloading(String fromUrl, String toFile) {
        Intent i = new Intent();
        i.setAction("com.example.aghanitorkia_2019.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.aghanitorkia_2019.extra.FROM_URI", fromUrl);
        i.putExtra("com.example.aghanitorkia_2019.extra.TO_PATH", toFile);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloaded(String fromUrl, String toFile) {
        Intent i = new Intent();
        i.setAction("com.example.aghanitorkia_2019.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.aghanitorkia_2019.extra.FROM_URI", fromUrl);
        i.putExtra("com.example.aghanitorkia_2019.extra.TO_PATH", toFile);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(String fromUrl, String toFile) {
        Intent i = new Intent();
        i.setAction("com.example.aghanitorkia_2019.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.aghanitorkia_2019.extra.FROM_URI", fromUrl);
        i.putExtra("com.example.aghanitorkia_2019.extra.TO_PATH", toFile);
        localBroadcastManager.sendBroadcast(i);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Order matters: the broadcast manager is set first because the receivers and listener use it,
     * the network helper gets its context before any isOnline call, and on Android O and later the
     * channel must exist before the first startForeground. Each receiver is registered only once,
     * and the save and load names start empty.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.appContext = getApplicationContext();
        notificationManager = ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A fresh map replaces null or the shared EMPTY instance before the status listener is
        // attached.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) currentCache = new AudioCacheMap(mapListener);
        currentCache.itemStatusListener = itemStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.aghanitorkia_2019.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.aghanitorkia_2019.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.aghanitorkia_2019.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.aghanitorkia_2019.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.aghanitorkia_2019.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.aghanitorkia_2019.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.aghanitorkia_2019.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.aghanitorkia_2019.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.aghanitorkia_2019.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.aghanitorkia_2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.aghanitorkia_2019.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.aghanitorkia_2019.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.aghanitorkia_2019.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.aghanitorkia_2019.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.aghanitorkia_2019.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so results arriving later, including the result of the
        // final save below, no longer reach this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFileName was cleared just above, so this save is not dropped as a repeat of one
        // still running.
        saveIfChanged();
        // The map can stay in the registry, so its listeners are detached to stop it calling into
        // this destroyed service.
        if (currentCache != null) {
            currentCache.itemStatusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    ///// PlaybackTask interface /////
    public boolean isTracked(String key) {
        // These PlaybackTask methods delegate to the current map; once it is null after onDestroy
        // they return false, CacheItem.empty() or "" or do nothing.
        if (currentCache != null) return currentCache.isTracked(key);
        return false;
    }

    public boolean isInCache(String key) {
        if (currentCache != null) return currentCache.isInCache(key);
        return false;
    }

    public CacheItem getItem(String key) {
        if (currentCache != null) return currentCache.getItem(key);
        return CacheItem.empty();
    }

    public void setItemState(String key, CacheItem.CacheState newState) {
        if (currentCache != null) currentCache.setState(key, newState);
    }

    public void setDownloaded(String key, boolean isDownloaded) {
        if (currentCache != null) currentCache.setDownloaded(key, isDownloaded);
    }

    public String getFilePath(String key) {
        if (currentCache != null) return currentCache.getFilePath(key);
        return "";
    }

    /**
     * Skips names flagged not found and the current file; otherwise starts a MERGE_AND_DELETE load
     * that leaves loadingFileName alone, so it neither blocks nor is blocked by a normal load.
     */
    public void mergeAndDeleteCache(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename != null && filename.length() > 0) {
                SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
                if (settings != null) {
                    notFound = settings.getBoolean(PREFIX_NOTFOUND + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFileName)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.example.aghanitorkia_2019.extra.FILENAME", filename);
                i.putExtra("com.example.aghanitorkia_2019.extra.MERGE_AND_DELETE", true);
                startService(i);
            }
        }
    }

    /**
     * Stores the item's progress in the current map; ignored when there is none.
     */
    public void setProgress(String key, int percentComplete) {
        if (currentCache != null) currentCache.setProgress(key, percentComplete);
    }

    /**
     * Asking for the current file does nothing. The first choice merges the items gathered so far
     * into that file's map. Otherwise the old map is saved under the old name, then the new file
     * becomes current without merging; for "a" to "b" with "b" unregistered, a save of "a" starts,
     * an empty map becomes current and "b" starts loading.
     */
    public void switchFile(String filename) {
        if (filename.length() <= 0) return;

        if (currentCache != null) {
            if (filename.equals(currentFileName)) return;

            if (currentFileName == null || currentFileName.length() <= 0) {
                setCurrentFile(filename, true);
                return;
            }
            // save the current cache before switching
            registerCache(currentFileName, currentCache);
            // The save starts before currentCache is replaced, so the saver gets the old map from
            // the registry.
            saveCache(currentFileName);
        }
        setCurrentFile(filename, false);
    }
}
