/*
 * Runs SetRingtoneService's onHandleIntent directly with the extras the screens send, and records
 * each action it broadcasts through LocalBroadcastManager. One test sets an asset as the ringtone,
 * the notification sound and the alarm sound in turn, and checks the bytes and MediaStore row
 * behind each default. The other test checks that a missing asset gives the error reply. listen()
 * registers the receiver before each test, and set() clears the replies and expects exactly one.
 */
package com.obneren.aghanitorkia_2019;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Prefix shared by the service's action names and extra keys. Each key built from it must
	 * match the service's exactly, or the extras go unread and no reply arrives.
	 */
	private static final String P = "com.sampledev.aghanitorkia_2019.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> replies = new ArrayList<>();

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				replies.add(intent.getAction());
			}
		}, filter);
	}

	/** Starts the service with the intent the screens send and returns its one reply broadcast. */
	private String set(String file, int type) {
		replies.clear();
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(P + "AUDIO_ITEM", new AudioItem(file, "Track 1", "", AudioItem.TrackType.ASSET));
		intent.putExtra(P + "AUDIO_FOLDER", "Audio562721");
		intent.putExtra(P + "RINGTONE_TYPE", type);
		// onHandleIntent runs on the test thread, so the work is done when it returns.
		// LocalBroadcastManager delivers the reply through the main looper, so the looper must be
		// idled before replies is read.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one reply is required, so a run that both sets a sound and reports an error
		// fails here.
		assertEquals(1, replies.size());
		return replies.get(0);
	}

	@Test
	public void setsAnAssetAsEachSound() throws Exception {
		// The bytes of the asset on disk, which the stored sound must equal byte for byte.
		byte[] asset = Files.readAllBytes(new File("src/main/assets/Audio562721/track1.wav").toPath());
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		// The flag columns follow the order of types, so column j + 1 belongs to types[j]. For the
		// notification, i = 1, the expected flags are 0, 1, 0.
		String[] columns = {MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.Media.IS_RINGTONE,
				MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
		List<Uri> defaults = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			assertEquals(P + "RINGTONE_SET", set("track1.wav", types[i]));
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			try (InputStream in = app.getContentResolver().openInputStream(uri)) {
				assertArrayEquals(asset, in.readAllBytes());
			}
			try (Cursor row = app.getContentResolver().query(uri, columns, null, null, null)) {
				assertTrue(row.moveToFirst());
				// Slashes are stripped from RELATIVE_PATH before it is compared with the standard
				// directory name.
				assertEquals(dirs[i], row.getString(0).replace("/", ""));
				for (int j = 0; j < 3; j++) {
					assertEquals(i == j ? 1 : 0, row.getInt(j + 1));
				}
			}
			defaults.add(uri);
		}
		// Each sound is its own entry, and setting one leaves the others as they were.
		assertEquals(3, new HashSet<>(defaults).size());
		assertEquals(defaults.get(0), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void aMissingAssetGivesError() {
		// No asset of this name is expected in Audio562721, so the only reply must be ERROR.
		assertEquals(P + "ERROR", set("missing.wav", RingtoneManager.TYPE_RINGTONE));
	}
}
