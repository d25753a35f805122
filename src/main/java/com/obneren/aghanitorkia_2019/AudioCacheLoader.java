/*
 * Runs on the IntentService worker thread, one intent at a time: it opens the app-private file
 * named by the filename extra, parses and registers it, then sends a local broadcast whose action
 * ends in the outcome, echoing the filename and merge flag.
 */
package com.obneren.aghanitorkia_2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file written by AudioCacheSaver into a new AudioCacheMap, registers it with
 * AudioCacheService under the file name and reports LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA_FILENAME = "com.example.aghanitorkia_2019.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.example.aghanitorkia_2019.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// Stays LOADED unless a catch below overwrites it; try-with-resources closes the stream on
		// every path.
		String result = "LOADED";
		try (InputStream in = openFileInput(filename)) {
			// Registered before LOADED goes out: the service picks the map up by name
			AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(in));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | JSONException | IllegalArgumentException e) {
			// When readFrom throws, registerCache is never reached, so no map is registered under
			// this name.
			result = "ERROR";
		}
		// Receivers filter on the full action, e.g. the action ending in broadcast.FILE_NOT_FOUND
		// when the file is missing.
		Intent broadcast = new Intent("com.example.aghanitorkia_2019.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		// The merge flag is not acted on here, only passed through (default false) for the
		// receiver.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
