/*
 * Runs each request in turn on the IntentService worker thread. It looks up the map
 * AudioCacheService registered under the FILENAME extra and writes it as JSON over the app-private
 * file of that name. It then sends a local broadcast whose action ends in SAVED or ERROR and
 * carries the file name.
 */
package com.obneren.aghanitorkia_2019;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under a file name to that private file and reports
 * SAVED or ERROR. Started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA_FILENAME = "com.example.aghanitorkia_2019.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The player uses ID 1 and the updater ID 3, so ID 2 keeps this notification separate from
		// theirs.
		startForeground(2, foregroundNotification(this));
	}

	/** The notification of the saver and the updater, on the channel AudioCacheService creates. */
	static Notification foregroundNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.build();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "SAVED";
		// With no registered map there is nothing to write: the file is left as it is and ERROR is
		// reported.
		if (map == null) {
			result = "ERROR";
		} else {
			// MODE_PRIVATE replaces the file's contents, and try-with-resources closes the stream
			// even when writeTo throws.
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				map.writeTo(out);
			} catch (IOException | JSONException e) {
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.example.aghanitorkia_2019.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
