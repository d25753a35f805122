/*
 * Runs its requests one at a time on the IntentService worker thread. A registered map is changed
 * in place, so its listener sees the new state. Otherwise a copy read from the file is changed.
 * Either way, the file is rewritten whole from that map.
 */
package com.obneren.aghanitorkia_2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not AudioCacheService's current one: marks
 * KEY downloaded at PATH in that cache (the registered map, else the file) and saves the file.
 * Reports SAVED with the request's extras, or ERROR with KEY. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String PREFIX = "com.example.aghanitorkia_2019.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(3, AudioCacheSaver.foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(PREFIX + "extra.KEY");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				// FileNotFoundException is caught here, before the outer IOException handler, so a
				// missing file gives a fresh map while any other read failure gives ERROR.
				try (InputStream in = openFileInput(filename)) {
					map = AudioCacheMap.readFrom(in);
				} catch (FileNotFoundException e) {
					// not saved yet: the download starts a new cache file
					map = new AudioCacheMap(null);
				}
			}
			// setState must come first: it tracks a new key, and setFilePath and setDownloaded do
			// nothing for an untracked one.
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			map.setFilePath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
			map.setDownloaded(key, true);
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				map.writeTo(out);
			}
		} catch (IOException | JSONException | IllegalArgumentException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Only SAVED copies the request's extras; KEY is put on its own so that ERROR carries it
		// as well.
		if (result.equals("SAVED")) broadcast.putExtras(intent);
		broadcast.putExtra(PREFIX + "extra.KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
