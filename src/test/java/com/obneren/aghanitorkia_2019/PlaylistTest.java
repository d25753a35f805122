/*
 * Tests how Playlist moves between tracks and how it is built, under Robolectric. A helper builds
 * a small playlist with a given repeat mode and set of track types. The tests then check the three
 * wrap and replay cases, check that a shuffled playlist visits every track once, and check that a
 * podcast feed that cannot be read builds nothing. Each test builds its own playlists, and the
 * feed test starts and stops its own server.
 */
package com.obneren.aghanitorkia_2019;

import com.obneren.aghanitorkia_2019.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Builds one track per entry of types, all named "track" plus the index plus ".wav". For two
	 * types, the tracks are track0.wav and track1.wav. The same array fills the first three
	 * addTracks arguments. The repeat mode is set on the builder before build(), so the returned
	 * playlist already has it.
	 */
	private static Playlist build(Playlist.RepeatMode repeat, String... types) {
		String[] files = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			files[i] = "track" + i + ".wav";
		}
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Folder/list");
		builder.repeatMode = repeat;
		return builder.addTracks(files, files, files, types).build();
	}

	// The end of a track with repeat off or all is AudioServiceTest's; these are the other branches.
	@Test
	public void repeatOneReplaysAndNextAndPreviousWrap() {
		// With repeat off, a manual advance from the last index, 1, still returns true and lands
		// on 0. With repeat one, a finished track 0 plays again at 0. With repeat all, previous()
		// from 0 of two tracks lands on 1.
		Playlist off = build(Playlist.RepeatMode.OFF, "asset", "asset");
		off.setCurrentIndex(1);
		assertTrue(off.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, off.getCurrentIndex());

		Playlist one = build(Playlist.RepeatMode.ONE_TRACK, "asset", "asset");
		one.setCurrentIndex(0);
		assertTrue(one.advance(Playlist.AdvanceReason.TRACK_FINISHED));
		assertEquals(0, one.getCurrentIndex());

		Playlist all = build(Playlist.RepeatMode.ALL_TRACKS, "asset", "asset");
		all.setCurrentIndex(0);
		all.previous();
		assertEquals(1, all.getCurrentIndex());
	}

	@Test
	public void shuffledPlaylistVisitsEveryTrackOnce() {
		// The track that is current after shuffle() is marked first, then each advance marks one
		// more until advance returns false. No index may repeat and all five must be marked, so
		// with repeat off the shuffled order ends after exactly four advances.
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

	// A feed that expands is PlaylistManagerTest's EXPAND; this is the feed that cannot be read.
	@Test
	public void anUnreadableFeedBuildsNoPlaylist() throws Exception {
		// Port 0 lets the system pick a free port, so this test never waits on the default port
		// that ScreenHost.serve uses. build() must return null for this feed, and the finally
		// block stops the server even when the assertion fails.
		StandInServer server = StandInServer.start(0, new File("src/main/assets"));
		try {
			String feed = "http://127.0.0.1:" + server.port() + "/Audio562760/feed.rss.missing";
			assertNull(new Playlist.PlaylistBuilder("id", "x").addTracks(new String[] {feed},
					new String[] {""}, new String[] {""}, new String[] {"podcast"}).build());
		} finally {
			server.stop();
		}
	}
}
