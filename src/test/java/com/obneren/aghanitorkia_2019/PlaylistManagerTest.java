/*
 * Drives ten playlist manager IntentServices through EXPAND, LOAD, SAVE and CANCEL, building their
 * action and extra strings from a screen number and a per-manager prefix part. Each step builds a
 * service, calls its onHandleIntent by reflection so it runs on the test thread, and idles the
 * main looper. It then compares the broadcasts heard and the service's PlaylistStatus with what is
 * expected. One AudioService runs throughout, and EXPAND must hand it the expanded playlist. Steps
 * depend on their order: LOAD reads the file that EXPAND or SAVE wrote, and the file is deleted
 * before the NOT_FOUND load.
 */
package com.obneren.aghanitorkia_2019;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.obneren.aghanitorkia_2019.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each playlist manager driven with the action and extra strings its screen sends.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** A manager, the company part of its screen's strings, its status reader and its current playlist. */
	private static class Manager {
		/**
		 * nn is the screen number used in class names, strings and assertion messages.
		 * expandedSize is the track count EXPAND must produce.
		 */
		final String nn;
		final Class<? extends IntentService> cls;
		final String company;
		/**
		 * Reads the PlaylistStatus from a handled service; two managers expose it as getStatus
		 * rather than readStatus.
		 */
		final Function<ContextWrapper, PlaylistStatus> status;
		final Consumer<Playlist> setCurrent;
		final Supplier<Playlist> getCurrent;
		final int expandedSize;

		Manager(String nn, Class<? extends IntentService> cls, String company, Function<ContextWrapper, PlaylistStatus> status,
				Consumer<Playlist> setCurrent, Supplier<Playlist> getCurrent, int expandedSize) {
			this.nn = nn;
			this.cls = cls;
			this.company = company;
			this.status = status;
			this.setCurrent = setCurrent;
			this.getCurrent = getCurrent;
			this.expandedSize = expandedSize;
		}
	}

	// Screens 60, 68, 73, 79 and 83 hold a podcast feed of two episodes: 3 tracks + 2.
	// Screen 68 is named with the manager's prefix, to which the screen's literals are mended.
	private static final List<Manager> MANAGERS = Arrays.asList(
			new Manager("21", Audio562721_PlaylistManager.class, "sampledev", Audio562721_PlaylistManager::readStatus,
					Audio562721_PlaylistManager::setCurrentPlaylist, Audio562721_PlaylistManager::getCurrentPlaylist, 4),
			new Manager("26", Audio562726_PlaylistManager.class, "obneren", Audio562726_PlaylistManager::readStatus,
					Audio562726_PlaylistManager::setCurrentPlaylist, Audio562726_PlaylistManager::getCurrentPlaylist, 4),
			new Manager("36", Audio562736_PlaylistManager.class, "sampledev", Audio562736_PlaylistManager::getStatus,
					Audio562736_PlaylistManager::setCurrentPlaylist, Audio562736_PlaylistManager::getCurrentPlaylist, 4),
			new Manager("44", Audio562744_PlaylistManager.class, "sampledev", Audio562744_PlaylistManager::readStatus,
					Audio562744_PlaylistManager::setCurrentPlaylist, Audio562744_PlaylistManager::getCurrentPlaylist, 4),
			new Manager("48", Audio562748_PlaylistManager.class, "sampledev", Audio562748_PlaylistManager::readStatus,
					Audio562748_PlaylistManager::setCurrentPlaylist, Audio562748_PlaylistManager::getCurrentPlaylist, 4),
			new Manager("60", Audio562760_PlaylistManager.class, "appmaker", Audio562760_PlaylistManager::readStatus,
					Audio562760_PlaylistManager::setCurrentPlaylist, Audio562760_PlaylistManager::getCurrentPlaylist, 6),
			new Manager("68", Audio562768_PlaylistManager.class, "sampledev", Audio562768_PlaylistManager::readStatus,
					Audio562768_PlaylistManager::setCurrentPlaylist, Audio562768_PlaylistManager::getCurrentPlaylist, 6),
			new Manager("73", Audio562773_PlaylistManager.class, "obneren", Audio562773_PlaylistManager::readStatus,
					Audio562773_PlaylistManager::setCurrentPlaylist, Audio562773_PlaylistManager::getCurrentPlaylist, 6),
			new Manager("79", Audio562779_PlaylistManager.class, "appdev", Audio562779_PlaylistManager::readStatus,
					Audio562779_PlaylistManager::setCurrentPlaylist, Audio562779_PlaylistManager::getCurrentPlaylist, 6),
			new Manager("83", Audio562783_PlaylistManager.class, "sampledev", Audio562783_PlaylistManager::getStatus,
					Audio562783_PlaylistManager::setCurrentPlaylist, Audio562783_PlaylistManager::getCurrentPlaylist, 6));

	private final List<String> heard = new ArrayList<String>();
	/**
	 * Set for each manager before its receiver is registered, because the STATUS extra name
	 * contains that manager's prefix part.
	 */
	private String statusKey;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			String status = intent.getStringExtra(statusKey);
			// Keeps the text after the last dot, plus any status: PLAYLIST_NOT_LOADED with STATUS
			// STALE is heard as "PLAYLIST_NOT_LOADED STALE".
			heard.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
		}
	};

	/** The running AudioService, which the managers hand each loaded or expanded playlist. */
	private AudioService audio;

	@Test
	public void eachManagerLoadsExpandsSavesAndCancelsAsItsScreenAsks() throws Exception {
		StandInServer server = ScreenHost.serve();
		// Created but never started; it only has to hold the playlists the managers pass to it.
		ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
		audio = controller.get();
		try {
			for (Manager m : MANAGERS) {
				drive(m);
			}
		} finally {
			controller.destroy();
			if (server != null) server.stop();
		}
	}

	private void drive(Manager m) throws Exception {
		// For nn "21" and prefix part p this gives
		// "com.p.aghanitorkia_2019.Audio562721.PlaylistManager.", and action and broadcast names
		// are appended to it.
		String action = "com." + m.company + ".aghanitorkia_2019.Audio5627" + m.nn + ".PlaylistManager.";
		String extra = "com." + m.company + ".aghanitorkia_2019.PlaylistManager.extra.";
		String file = "Audio5627" + m.nn + "_playlist.json";
		statusKey = extra + "STATUS";
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction(action + "broadcast." + b);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		try {
			// EXPAND with save, as the screens' expandPlaylist sends it. AudioService, holding the placeholder,
			// gets the expanded playlist.
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
			builder.name = "Audio5627" + m.nn + "/playlist";
			builder.id = "com.obneren.aghanitorkia_2019.Audio5627" + m.nn;
			// The placeholder has a name and an id but no tracks. The same object is given to the
			// manager and the service, so EXPAND can replace it in both.
			m.setCurrent.accept(builder.build());
			audio.setPlaylist(m.getCurrent.get());
			Intent expand = new Intent(action + "action.EXPAND").putExtra(extra + "FILENAME", file)
					.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
			String[] keys = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
			String[] arrays = {"files", "titles", "descriptions", "types"};
			// Each array id is looked up by name, such as Audio562721_track_titles; getIdentifier
			// gives 0 when no such array exists.
			for (int i = 0; i < 4; i++) {
				expand.putExtra(extra + keys[i] + "_RES_ID", context.getResources().getIdentifier(
						"Audio5627" + m.nn + "_track_" + arrays[i], "array", context.getPackageName()));
			}
			// Expanding with save broadcasts EXPANDED then SAVED and leaves the status at SAVED.
			check(m, expand, PlaylistStatus.SAVED, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
			assertEquals(m.nn, m.expandedSize, m.getCurrent.get().size());
			Playlist expanded = m.getCurrent.get();
			assertSame(m.nn, expanded, audio.getPlaylist());

			// Clearing the current playlist makes LOAD build a new object. 86400000 ms is one day,
			// so the file just written counts as FRESH.
			m.setCurrent.accept(null);
			Intent load = new Intent(action + "action.LOAD").putExtra(extra + "FILENAME", file)
					.putExtra(extra + "MAX_AGE_MILLISECS", 86400000L);
			check(m, load, PlaylistStatus.FRESH, "PLAYLIST_LOADED");
			// Equal content in a different object shows the playlist was read back from the file.
			assertTrue(m.nn, m.getCurrent.get().isEqualTo(expanded) && m.getCurrent.get() != expanded);

			Thread.sleep(5);
			// putExtra changes load itself: after 5 ms, a 1 ms max age makes the file STALE, and
			// every later use of load keeps that 1 ms.
			check(m, load.putExtra(extra + "MAX_AGE_MILLISECS", 1L), PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED STALE");

			// SAVE writes the current playlist back, so the file exists again just before it is
			// deleted.
			check(m, new Intent(action + "action.SAVE").putExtra(extra + "FILENAME", file), PlaylistStatus.SAVED, "PLAYLIST_SAVED");
			context.deleteFile(file);
			// With the file gone, the load reports NOT_FOUND before its age matters.
			check(m, load, PlaylistStatus.NOT_FOUND, "PLAYLIST_NOT_LOADED NOT_FOUND");

			// CANCEL acts in onStartCommand; what the manager handles after it reports cancelled.
			IntentService service = Robolectric.buildIntentService(m.cls, load).create().get();
			// CANCEL reaches onStartCommand of this same instance. The load then handled on it
			// broadcasts ERROR and leaves CANCELLED_LOADING.
			service.onStartCommand(new Intent(action + "action.CANCEL"), 0, 1);
			check(m, service, load, PlaylistStatus.CANCELLED_LOADING, "ERROR CANCELLED_LOADING");
		} finally {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		}
	}

	private void check(Manager m, Intent intent, PlaylistStatus status, String... broadcasts) throws Exception {
		// A fresh service is built for each intent, so no state carries over from an earlier step;
		// only the CANCEL step passes in its own instance.
		check(m, Robolectric.buildIntentService(m.cls, intent).create().get(), intent, status, broadcasts);
	}

	private void check(Manager m, IntentService service, Intent intent, PlaylistStatus status, String... broadcasts) throws Exception {
		heard.clear();
		// getDeclaredMethod searches only m.cls itself, so each manager must declare
		// onHandleIntent. setAccessible allows calling it even when it is protected.
		Method handle = m.cls.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, intent);
		// Idling delivers the queued local broadcasts before heard is compared.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(m.nn, Arrays.asList(broadcasts), heard);
		// nn is the assertion message, so a failure names the manager it happened in.
		assertEquals(m.nn, status, m.status.apply(service));
	}
}
