/*
 * Handles one request at a time on a worker thread. It opens the track from assets, a local file
 * or a URL, writes it through a new MediaStore audio row into the public folder for the requested
 * sound type, then makes that row the system default. Any exception along the way is logged and
 * turns the reply into ERROR instead of RINGTONE_SET. The reply carries only its action, so it
 * does not say which request it answers.
 */
package com.obneren.aghanitorkia_2019;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it (an asset under
 * assets/&lt;folder&gt;/, a file path or a URL) into the public Ringtones, Notifications or Alarms
 * folder, registers the copy in MediaStore and makes it the default for that type. Replies with
 * the local broadcast RINGTONE_SET, or ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.sampledev.aghanitorkia_2019.SetRingtoneService.";
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	/** A RingtoneManager type: TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String ACTION_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = ACTION_RINGTONE_SET;
		try {
			// A missing RINGTONE_TYPE means the ringtone. A missing item makes setSound throw,
			// which also ends as ERROR.
			setSound((AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM), intent.getStringExtra(EXTRA_AUDIO_FOLDER),
					intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
		} catch (Exception e) {
			Log.w("SetRingtoneService", "could not set the sound", e);
			action = ACTION_ERROR;
		}
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	private void setSound(AudioItem item, String folder, int type) throws Exception {
		// Any type other than notification or alarm is stored under Ringtones.
		String dirName = (type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
		// The copy keeps the track's file name, so "sounds/bird.mp3" gives "bird.mp3".
		String name = Uri.parse(item.uri).getLastPathSegment();
		InputStream in;
		Uri uri;
		// An asset's uri is relative to its folder, so "bird.mp3" in the folder "birds" opens
		// assets/birds/bird.mp3.
		if (item.isAsset()) {
			in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		} else if (new File(item.uri).isFile()) {
			in = new FileInputStream(item.uri);
		} else {
			in = new URL(item.uri).openStream();
		}
		try {
			String mimeType = URLConnection.guessContentTypeFromName(name);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			values.put(MediaStore.Audio.Media.ARTIST, item.artist);
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			// From API 29 MediaStore places the file itself; before, the row names the file's path.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(dirName);
				dir.mkdirs();
				values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
			}
			// The row is created before any bytes are written, and the returned content Uri is
			// both the copy's target and the value made default.
			uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			OutputStream out = getContentResolver().openOutputStream(uri);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				// The output is closed before the input, and both before the default is set.
				out.close();
			}
		} finally {
			in.close();
		}
		// Reached only when the copy succeeded; any exception above skips it.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
	}
}
