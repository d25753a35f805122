package com.obneren.aghanitorkia_2019;

import android.content.Context;

import com.obneren.aghanitorkia_2019.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static Playlist build(Playlist.RepeatMode repeat, String... types) {
		String[] files = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			files[i] = "track" + i + ".wav";
		}
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Folder/list");
		builder.repeatMode = repeat;
		return builder.addTracks(files, files, files, types).build();
	}

	@Test
	public void savedPlaylistLoadsBackEqual() throws Exception {
		Playlist saved = build(Playlist.RepeatMode.ALL_TRACKS, "asset", "remote", "stream");
		saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		saved.setCurrentIndex(1);
		saved.shuffle();
		saved.getItem(0).artist = "Artist";
		new Playlist.PlaylistLoader(saved).save(context, "list.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		long before = System.currentTimeMillis();
		loader.load(context, "list.json");
		Playlist loaded = loader.getPlaylist(context);

		assertTrue(loaded.isEqualTo(saved));
		assertEquals("Folder", loaded.folder);
		assertEquals("Artist", loaded.getItem(0).artist);
		assertTrue(loaded.getItem(2).type.isLiveStream());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertTrue(before - loader.timestamp < 60000);
		try {
			new Playlist.PlaylistLoader().load(context, "missing.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void finishedTrackAdvancesByRepeatMode() {
		Playlist off = build(Playlist.RepeatMode.OFF, "asset", "asset");
		off.setCurrentIndex(1);
		assertFalse(off.advance(Playlist.AdvanceReason.TRACK_FINISHED));
		assertTrue(off.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, off.getCurrentIndex());

		Playlist one = build(Playlist.RepeatMode.ONE_TRACK, "asset", "asset");
		one.setCurrentIndex(0);
		assertTrue(one.advance(Playlist.AdvanceReason.TRACK_FINISHED));
		assertEquals(0, one.getCurrentIndex());

		Playlist all = build(Playlist.RepeatMode.ALL_TRACKS, "asset", "asset");
		all.setCurrentIndex(1);
		assertTrue(all.advance(Playlist.AdvanceReason.TRACK_FINISHED));
		assertEquals(0, all.getCurrentIndex());
		all.previous();
		assertEquals(1, all.getCurrentIndex());
	}

	@Test
	public void shuffledPlaylistVisitsEveryTrackOnce() {
		Playlist p = build(Playlist.RepeatMode.OFF, "asset", "asset", "asset", "asset", "asset");
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.setCurrentIndex(3);
		p.shuffle();
		boolean[] seen = new boolean[5];
		seen[p.getCurrentIndex()] = true;
		while (p.advance(Playlist.AdvanceReason.TRACK_FINISHED)) {
			assertFalse(seen[p.getCurrentIndex()]);
			seen[p.getCurrentIndex()] = true;
		}
		for (boolean s : seen) {
			assertTrue(s);
		}
	}

	@Test
	public void podcastEntryExpandsToItsFeedsEpisodes() throws Exception {
		StandInServer server = StandInServer.start(0, new File("src/main/assets"));
		try {
			String feed = "http://127.0.0.1:" + server.port() + "/Audio562760/feed.rss";
			Playlist p = new Playlist.PlaylistBuilder("id", "Audio562760/list").addTracks(
					new String[] {"track1.wav", feed}, new String[] {"One", "Feed"},
					new String[] {"", ""}, new String[] {"asset", "podcast"}).build();

			assertEquals(3, p.size());
			assertTrue(p.getItem(1).isDownloadable());
			assertEquals("http://127.0.0.1:" + server.port() + "/Audio562760/track1.wav", p.getItem(1).uri);
			assertEquals("track2", p.getItem(2).title);
			assertNull(new Playlist.PlaylistBuilder("id", "x").addTracks(new String[] {feed + ".missing"},
					new String[] {""}, new String[] {""}, new String[] {"podcast"}).build());
		} finally {
			server.stop();
		}
	}
}
