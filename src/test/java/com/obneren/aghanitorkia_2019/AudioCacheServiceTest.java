/*
 * Tests AudioCacheService by sending it DOWNLOAD, DELETE, SAVE_CACHE and LOAD_CACHE intents named
 * with the P prefix, while a StandInServer serves files written to a temporary folder. The service
 * hands its work to helper IntentServices (FileDownloader, AudioCacheSaver, AudioCacheLoader).
 * runNext takes each helper from the shadow start queue, runs it on the test thread, then idles
 * the main looper so the results reach the service. Outcomes are read from the service's items and
 * files, its foreground notification, and the local broadcasts collected in broadcasts. Every
 * controller is kept in running so that tearDown destroys it before the next test.
 */
package com.obneren.aghanitorkia_2019;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.obneren.aghanitorkia_2019.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** AudioCacheService driven by the intents a screen sends; the helper services it starts are run as the host would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String P = "com.example.aghanitorkia_2019.";

	@Rule
	public TemporaryFolder root = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final byte[] audio = new byte[20000];
	private StandInServer server;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	// LocalBroadcastManager is a static singleton: services left running would hear the next test
	private final List<ServiceController<AudioCacheService>> running = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		audio[7] = 7;
		// a.wav is the download that succeeds. page.html is HTML, which the failure test expects
		// to be refused with a message naming text/html.
		Files.write(new File(root.getRoot(), "a.wav").toPath(), audio);
		Files.write(new File(root.getRoot(), "page.html").toPath(), "<html></html>".getBytes());
		// URLs are built from server.port(), never from the 0 passed here.
		server = StandInServer.start(0, root.getRoot());
		IntentFilter filter = new IntentFilter();
		// The receiver takes all six AudioCache events, and received finds one of them by its
		// short event name.
		for (String event : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
			filter.addAction(P + "AudioCache.broadcast." + event);
		}
		// Android drops an intent that carries a category the filter lacks, so CATEGORY_DEFAULT is
		// added to let such broadcasts still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// Services are destroyed first, so none from this test is left listening to the static
		// LocalBroadcastManager. After that the receiver and the server go.
		for (ServiceController<AudioCacheService> controller : running) controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop();
	}

	private ServiceController<AudioCacheService> start(Intent request) {
		// create followed by startCommand with startId 1 delivers request as the service's first
		// start.
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, request).create().startCommand(0, 1);
		running.add(controller);
		return controller;
	}

	private String url(String file) {
		return "http://127.0.0.1:" + server.port() + "/" + file;
	}

	private Intent request(String action, String extra, String value) {
		// Actions and extras share the prefix P: for example "DOWNLOAD" with "FROM_URI" gives
		// action P + "AudioCache.action.DOWNLOAD" and extra key P + "extra.FROM_URI".
		return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra." + extra, value);
	}

	/**
	 * Gives the earliest matching broadcast, or null. Tests that reuse an event clear broadcasts
	 * first so an older one is not found.
	 */
	private Intent received(String event) {
		for (Intent i : broadcasts) {
			if (i.getAction().equals(P + "AudioCache.broadcast." + event)) return i;
		}
		return null;
	}

	/** Runs the next service AudioCacheService started, which must be of the given class. */
	private <T extends IntentService> T runNext(Class<T> type) {
		// getNextStartedService removes the oldest recorded start, so each call consumes one start
		// request.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// handleIntent runs onHandleIntent on this thread, so the helper's work is done before the
		// looper is idled.
		T service = Robolectric.buildIntentService(type, intent).create().handleIntent().get();
		// Idling delivers whatever the helper posted to the main thread, such as broadcasts, so
		// the assertions see the finished state.
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	private ServiceController<AudioCacheService> download(String file) {
		ServiceController<AudioCacheService> controller = start(request("DOWNLOAD", "FROM_URI", url(file)));
		runNext(FileDownloader.class);
		return controller;
	}

	@Test
	public void downloadWithAutoplayLandsInCacheAndDeleteRemovesIt() throws Exception {
		Intent play = new Intent("test.PLAY").setPackage(app.getPackageName());
		Intent request = request("DOWNLOAD", "FROM_URI", url("a.wav")).putExtra(P + "extra.AUTOPLAY", true)
				.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
		ServiceController<AudioCacheService> controller = start(request);
		AudioCacheService service = controller.get();
		// Until the helper runs, the item is only QUEUED and the service is in the foreground.
		assertEquals(CacheItem.CacheState.QUEUED, service.getItem(url("a.wav")).state);
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		runNext(FileDownloader.class);

		String path = service.getFilePath(url("a.wav"));
		assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url("a.wav")).state);
		assertTrue(service.getItem(url("a.wav")).downloaded);
		assertNotNull(received("DOWNLOADING"));
		assertEquals(path, received("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
		// With AUTOPLAY set, the finished download fires the PendingIntent, which shows up as a
		// started service matching play.
		assertTrue(play.filterEquals(shadowOf(app).getNextStartedService()));
		assertNull(shadowOf(service).getLastForegroundNotification());

		// asked again: already in the cache, nothing started and no notification left behind
		controller.withIntent(request).startCommand(0, 2);
		assertNotNull(received("ALREADY_IN_CACHE"));
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(service).getLastForegroundNotification());

		// DELETE finishes off the test thread. The loop polls up to 250 times at 20 ms each (about
		// 5 s), idling the looper each round, until DELETED arrives.
		controller.withIntent(request("DELETE", "FROM_URI", url("a.wav"))).startCommand(0, 3);
		for (int i = 0; i < 250 && received("DELETED") == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(received("DELETED"));
		assertFalse(new File(path).exists());
		assertFalse(service.isInCache(url("a.wav")));
		// Deleting drops the file but keeps the item, now READY.
		assertEquals(CacheItem.CacheState.READY, service.getItem(url("a.wav")).state);
	}

	@Test
	public void saveCacheWritesTheMapAndLoadCacheReadsItBackInANewService() throws Exception {
		ServiceController<AudioCacheService> controller = download("a.wav");
		String path = controller.get().getFilePath(url("a.wav"));
		controller.withIntent(request("SAVE_CACHE", "FILENAME", "audio_cache.dat")).startCommand(0, 2);
		// The saver is built from the recorded start and handled directly, without idling, so its
		// SAVED broadcast is still queued on the main looper.
		Intent save = shadowOf(app).getNextStartedService();
		AudioCacheSaver saver = Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get();
		saver.onHandleIntent(save);
		// The track starts playing after the saver wrote the map, before its SAVED arrives: a save
		// asked for only if changed still writes it.
		Thread.sleep(2);
		controller.get().setItemState(url("a.wav"), CacheItem.CacheState.PLAYING);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("audio_cache", shadowOf(saver).getLastForegroundNotification().getChannelId());
		assertEquals("audio_cache.dat", received("SAVED").getStringExtra(P + "extra.FILENAME"));
		// The PLAYING change made after the write still counts as a change, so ONLY_IF_CHANGED
		// must start a saver again, matching save.
		controller.withIntent(request("SAVE_CACHE", "FILENAME", "audio_cache.dat").putExtra(P + "extra.ONLY_IF_CHANGED", true)).startCommand(0, 3);
		assertTrue(save.filterEquals(shadowOf(app).getNextStartedService()));
		// destroy returns the controller, which is taken out of running so tearDown does not
		// destroy it a second time.
		running.remove(controller.destroy());

		AudioCacheService.registerCache("audio_cache.dat", null);
		// A new service loads the saved map by file name, and getCache then gives the entries as
		// they were saved, including the file path.
		start(request("LOAD_CACHE", "FILENAME", "audio_cache.dat"));
		runNext(AudioCacheLoader.class);
		CacheItem item = AudioCacheService.getCache("audio_cache.dat").getItem(url("a.wav"));
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.downloaded);
		assertEquals(path, item.fileName);
	}

	@Test
	public void failedDownloadsEndInErrorAndOfflineStartsNone() {
		// missing.wav is not on the server and page.html is HTML. Both must end in ERROR, leaving
		// no file and no foreground notification.
		for (String file : new String[] {"missing.wav", "page.html"}) {
			broadcasts.clear();
			AudioCacheService service = download(file).get();
			assertEquals(CacheItem.CacheState.ERROR, service.getItem(url(file)).state);
			assertNotNull(received("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
			assertEquals(url(file), received("ERROR").getStringExtra(P + "extra.FILE"));
			assertFalse(new File(service.getFilePath(url(file))).exists());
			assertNull(shadowOf(service).getLastForegroundNotification());
		}
		// broadcasts was cleared before the last round, so this ERROR is the one for page.html.
		assertTrue(received("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));

		broadcasts.clear();
		// With no active network, the DOWNLOAD must be dropped before anything is started, tracked
		// or broadcast.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		AudioCacheService service = start(request("DOWNLOAD", "FROM_URI", url("a.wav"))).get();
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(service.isTracked(url("a.wav")));
		assertTrue(broadcasts.isEmpty());
		assertNull(shadowOf(service).getLastForegroundNotification());
	}
}
