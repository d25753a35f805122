package com.obneren.aghanitorkia_2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.obneren.aghanitorkia_2019.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
	/**
	 * Holds results in callback order: TrackMetadata on success, a "code text" string on error,
	 * and null when onMetadata is called with null.
	 */
	private final List<Object> results = new ArrayList<>();

	private final DownloadManager.DownloadListener listener = new DownloadManager.DownloadListener() {
		@Override
		public void onMetadata(TrackMetadata metadata) {
			results.add(metadata);
		}

		@Override
		public void onError(String text, int code) {
			results.add(code + " " + text);
		}
	};

	/** Waits for the task's background work, then runs its onPostExecute. */
	private static <R> void finish(AsyncTask<?, ?, R> task) throws Exception {
		// get() waits only for doInBackground. onPostExecute is posted to the main looper, so the
		// looper is idled after it.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void streamStatusComesFromTheServersState() throws Exception {
		// One song whose title holds a comma: the title is the seventh field, commas and all.
		File root = Files.createTempDirectory("stream").toFile();
		// The copied file's name holds the comma that the status title must keep whole.
		Files.copy(new File("src/main/assets/Audio562721/track1.wav").toPath(), new File(root, "Band, Song.wav").toPath());
		StandInServer server = StandInServer.start(0, root);
		// The stream stays open, with one byte read, while the status is fetched. That makes one
		// connected listener, so the current, unique and peak counts are all 1.
		try (InputStream stream = new URL("http://127.0.0.1:" + server.port() + "/stream").openStream()) {
			stream.read();
			DownloadManager task = new DownloadManager(listener);
			task.execute("http://127.0.0.1:" + server.port() + "/stream");
			finish(task);
		} finally {
			server.stop();
		}
		assertEquals(1, results.size());
		TrackMetadata metadata = (TrackMetadata) results.get(0);
		assertEquals(1, metadata.online);
		assertEquals(1, metadata.currentListeners);
		assertEquals(1, metadata.uniqueListeners);
		assertEquals(1, metadata.peakListeners);
		assertEquals(StandInServer.MAX_LISTENERS, metadata.maxListeners);
		assertEquals(StandInServer.BITRATE_KBPS, metadata.bitrate);
		assertEquals("Band, Song.wav", metadata.getTitle());
	}

	@Test
	public void aPageThatIsNoStatusPageGivesAnErrorThenNull() throws Exception {
		String page = "<html><body><h1>Not Found</h1></body></html>";
		// Port 0 picks a free port, and the handler answers every path with a 200 HTML page that
		// is no status page.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		int port = server.getAddress().getPort();
		try {
			DownloadManager task = new DownloadManager(listener);
			task.execute(new String[]{"http://127.0.0.1:" + port + "/;stream.mp3"});
			finish(task);
		} finally {
			server.stop(0);
		}
		// Nothing listens there now: a failed fetch.
		DownloadManager task = new DownloadManager(listener);
		task.execute("http://127.0.0.1:" + port + "/stream");
		finish(task);

		// Each failure gives two callbacks, an error and then a null metadata, so two failures
		// give four entries. The page gives code -3 with the URL as its text. The closed port
		// gives -2, whose text varies, so only the first three characters are checked.
		assertEquals(4, results.size());
		assertEquals("-3 http://127.0.0.1:" + port + "/;stream.mp3", results.get(0));
		assertNull(results.get(1));
		assertEquals("-2 ", ((String) results.get(2)).substring(0, 3));
		assertNull(results.get(3));
	}

	@Test
	public void aFilesTagsReachTheCallback() throws Exception {
		// No server runs on this port. The shadow retriever answers with the tags registered for
		// this URL string, so the task never connects.
		String url = "http://127.0.0.1:8089/Audio562721/track2.wav";
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		FileMetadataTask task = new FileMetadataTask(info -> results.add(info));
		task.execute(url);
		finish(task);

		TrackInfo info = (TrackInfo) results.get(0);
		// The artist, album and year are joined so that one assertion checks all three fields.
		assertEquals("Artist Album 2019", info.artist + " " + info.album + " " + info.year);
	}
}
