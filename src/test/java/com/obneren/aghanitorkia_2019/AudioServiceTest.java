/*
 * Tests AudioService playback by sending start commands with the service's own action strings and
 * recording its local broadcasts as short strings in heard. ShadowMediaPlayer is given fixed
 * durations, and playback time moves only when after idles the main looper for a set number of
 * milliseconds. setUp creates the service, registers the receiver and reaches the service through
 * its binder. Each test then gives it a playlist and checks the order of broadcasts and the
 * playlist index.
 */
package com.obneren.aghanitorkia_2019;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioService driven by the intents the screens send, read through its broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String P = "com.sampledev.aghanitorkia_2019.";
	/**
	 * ShadowMediaPlayer answers for this URL from the media info registered in setUp.
	 */
	private static final String STREAM = "http://127.0.0.1:8089/stream";

	private final Application context = RuntimeEnvironment.getApplication();
	private final List<String> heard = new ArrayList<String>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			// Strips the prefix and "broadcast.", so P + "broadcast.ERROR" is heard as "ERROR".
			String action = intent.getAction().substring(P.length() + "broadcast.".length());
			// Extras replace the name: a state change is heard as its state ("Playing"), a seek as
			// "POSITION_CHANGED 500", and a title change as the title itself. STATE is checked
			// first, so an intent carrying it is heard only as its state.
			if (intent.hasExtra(P + "extra.STATE")) {
				action = intent.getStringExtra(P + "extra.STATE");
			} else if (intent.hasExtra(P + "extra.SEEK_POSITION")) {
				action += " " + intent.getIntExtra(P + "extra.SEEK_POSITION", 0);
			} else if (intent.hasExtra(P + "extra.NOW_PLAYING_TEXT")) {
				action = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
			}
			heard.add(action);
		}
	};
	private ServiceController<AudioService> controller;
	private AudioService service;

	@Before
	public void setUp() {
		// Asset tracks reach the player as file descriptors; they last 3 s, the stream 2 s.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// MediaInfo(3000, 0) means a duration of 3000 ms and no preparation delay, so preparing
		// ends at the next idle.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(2000, 0));
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(P + "broadcast." + b);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		Intent start = new Intent(P + "audio.action.START", null, context, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
		// The service is only created here; its first start command comes from send.
		controller = Robolectric.buildService(AudioService.class, start).create();
		// As the screens bind: the binder leads to the service.
		service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	/** Screen 21's playlist, built from its track arrays as the screen builds it. */
	private Playlist screenPlaylist() {
		// The assertions depend on these arrays' order: index 0 "Track one", index 1 "Track two"
		// (track2.wav) and index 3 "Live stream".
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).withResources(context, R.array.Audio562721_track_files,
				R.array.Audio562721_track_titles, R.array.Audio562721_track_descriptions, R.array.Audio562721_track_types);
		builder.name = "Audio562721/playlist_1002373_874324_562721";
		builder.id = "com.obneren.aghanitorkia_2019.Audio562721";
		return builder.build();
	}

	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, context, AudioService.class);
		// A negative index sends the bare action, as pause, next and prev do. A play also carries
		// the index and the player type.
		if (trackIndex >= 0) {
			intent.putExtra(P + "extra.TRACK_INDEX", trackIndex).putExtra(P + "extra.PLAYER_TYPE", 0);
		}
		controller.withIntent(intent).startCommand(0, 1);
	}

	/** Runs the main looper for ms milliseconds and gives what the service broadcast meanwhile. */
	private List<String> after(long ms) {
		// idleFor advances the shadow clock, so the 1000 ms position ticks and track ends happen
		// in order. A copy of heard is returned and heard is emptied for the next step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		List<String> result = new ArrayList<String>(heard);
		heard.clear();
		return result;
	}

	@Test
	public void playsPausesSeeksSkipsAndEndsByRepeatMode() {
		Playlist playlist = screenPlaylist();
		service.setPlaylist(playlist);
		service.startPosition = 0;
		service.setAutoPlay(false);

		send(service.getPlayAction(), 0);
		// Within 1000 ms: track change, title, Preparing and Playing come at once, then one
		// position tick at 1000.
		assertEquals(Arrays.asList("TRACK_CHANGED", "Track one", "Preparing", "Playing", "POSITION_CHANGED 1000"), after(1000));
		assertTrue(service.isPlaying() && service.hasTrack());
		assertEquals(3000, service.getDuration());

		send(service.getPauseAction(), -1);
		// A seek while paused moves the position to 500, with no ticks from the 2000 ms that pass.
		service.seekTo(500);
		assertEquals(Arrays.asList("Paused", "POSITION_CHANGED 500"), after(2000));
		assertEquals(500, service.getPosition());
		send(service.getPlayAction(), 0);
		// Playing the paused track only resumes it: no TRACK_CHANGED, no Preparing, and the
		// position stays 500.
		assertEquals(Arrays.asList("Playing"), after(0));
		assertEquals(500, service.getPosition());

		send(service.getNextAction(), -1);
		assertEquals(Arrays.asList("TRACK_CHANGED", "Track two", "Preparing", "Playing"), after(0));
		send(service.getPrevAction(), -1);
		assertEquals(Arrays.asList("TRACK_CHANGED", "Track one", "Preparing", "Playing"), after(0));
		assertEquals(0, playlist.getCurrentIndex());

		// The last track ends: with repeat off playback stops, with repeat all it goes on at the first.
		send(service.getPlayAction(), 3);
		after(2500);
		assertTrue(service.isStopped());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 3);
		// With ALL_TRACKS, the end of the stream wraps to index 0.
		assertEquals(Arrays.asList("TRACK_CHANGED", "Live stream", "Preparing", "Playing", "POSITION_CHANGED 1000",
				"TRACK_CHANGED", "Track one", "Preparing", "Playing"), after(2500));
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void playWaitsForItsPlaylistUntilTheManagerLoadsIt() throws Exception {
		Playlist saved = screenPlaylist();

		// The screen's download-then-play intent, for a playlist the service does not hold.
		Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYER_TYPE", 0)
				.putExtra(P + "extra.PLAYLIST_ID", saved.id)
				.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio562721_PlaylistManager.getActionPrefix())
				.putExtra(P + "extra.TITLE", "Track two (downloaded)")
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
						Audio562721_PlaylistManager.buildLoadIntent(context, "Audio562721_playlist.json"), 0));
		// The service does not hold this playlist id, so it stays stopped and fires
		// PLAYLIST_LOAD_INTENT, which is recorded as the next started service.
		controller.withIntent(play).startCommand(0, 1);
		assertTrue(service.isStopped());
		Intent load = shadowOf(context).getNextStartedService();

		// A LOAD of the playlist without its tracks ends first, and the PLAY keeps waiting.
		new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder(saved.id, saved.name).build()).save(context, "Audio562721_playlist.json");
		// onHandleIntent is called directly, so the manager's load and the service's response to
		// it finish on this thread.
		Robolectric.buildIntentService(Audio562721_PlaylistManager.class, load).create().get().onHandleIntent(load);
		after(0);

		// The same file now holds the full playlist, so this LOAD lets the waiting PLAY start
		// index 1 with the TITLE from the intent.
		new Playlist.PlaylistLoader(saved).save(context, "Audio562721_playlist.json");
		Robolectric.buildIntentService(Audio562721_PlaylistManager.class, load).create().get().onHandleIntent(load);
		assertEquals(Arrays.asList("TRACK_CHANGED", "Track two (downloaded)", "Preparing", "Playing"), after(0));
		assertEquals(saved.id, service.getPlaylist().id);
		assertEquals("track2.wav", service.getCurrentItem().uri);

		// A reload of the same playlist is taken over, still on the track that plays.
		Robolectric.buildIntentService(Audio562721_PlaylistManager.class, load).create().get().onHandleIntent(load);
		after(0);
		// The service now holds the manager's newly loaded object, and the index stays at 1.
		assertSame(Audio562721_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
		assertEquals(1, service.getPlaylist().getCurrentIndex());
	}
}
