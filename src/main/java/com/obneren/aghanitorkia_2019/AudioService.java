/*
 * Owns one MediaPlayer at a time and steps through the playlist it holds. Commands arrive as
 * intents in onStartCommand. startTrack releases the old player and prepares a new one
 * asynchronously; onPrepared, onCompletion and onError then carry playback forward. Every state
 * change goes through setState, which broadcasts it and keeps the position ticker and the
 * foreground notification in step. Playlists that managers load on worker threads are posted to
 * the main thread before they touch any field.
 */
package com.obneren.aghanitorkia_2019;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist in the background.
 *
 * Screens bind to it (action START), hand it their playlist with setPlaylist and drive it with the
 * PLAY, PAUSE, STOP, PREV and NEXT intents; it answers with local broadcasts (category DEFAULT).
 * A PLAY that names a playlist the service does not hold sends the playlist's load intent and
 * plays once the playlist manager reports the playlist through onPlaylistLoaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/** The player's state; screens read it by name(). */
	public enum PlayerState { Stopped, Preparing, Playing, Paused }

	private static final String PREFIX = "com.sampledev.aghanitorkia_2019.";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_PREV = PREFIX + "audio.action.PREV";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, for the hooks the playlist managers call; main thread only. */
	private static AudioService instance;

	/** Position in ms at which the next PLAY starts its track; used up by that PLAY. */
	int startPosition;
	/** Whether a PLAY waiting for its playlist starts once the playlist arrives. */
	private boolean autoPlay;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	private PlayerType playerType = PlayerType.STREAM;
	private String nowPlayingText;

	/** A PLAY waiting for its playlist: the playlist's id, the track and its title. */
	private String waitingPlaylistId;
	private int waitingIndex;
	private String waitingTitle;
	private BroadcastReceiver managerReceiver;

	private LocalBroadcastManager broadcastManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** Sends the position once a second while playing. */
	private final Runnable positionTicker = new Runnable() {
		@Override
		public void run() {
			// Stops rescheduling once the state leaves Playing; setState also removes it on every
			// change, so at most one tick is pending.
			if (state == PlayerState.Playing) {
				broadcastPosition();
				handler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * A playlist manager loaded a playlist (called on its worker thread).
	 */
	static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	/**
	 * A playlist manager expanded a playlist (called on its worker thread).
	 */
	static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	private static void handOver(final Playlist playlist) {
		// Posting to the main looper runs playlistArrived on the thread that owns the fields, and
		// instance is read only when the post runs, so a service destroyed in between is skipped.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (instance != null && playlist != null) {
					instance.playlistArrived(playlist);
				}
			}
		});
	}

	/**
	 * Finishes a PLAY that waited for this playlist once it holds the waited-for track, or takes
	 * over a new copy of the playlist held.
	 */
	private void playlistArrived(Playlist arrived) {
		// A waiting PLAY is finished only when the ids match and the waited-for index exists in
		// the arrived list. A PLAY for index 4 whose playlist arrives with three tracks keeps
		// waiting. With autoPlay off, the wait is dropped and the arrival is handled like any
		// other copy below.
		if (arrived.id != null && arrived.id.equals(waitingPlaylistId) && arrived.isValidIndex(waitingIndex)) {
			boolean play = autoPlay;
			int index = waitingIndex;
			String title = waitingTitle;
			dropWaitingPlay();
			if (play) {
				playlist = arrived;
				startTrack(index, title);
				return;
			}
		}
		// A trackless copy does not replace the list played.
		if (arrived.isSameAs(playlist) && arrived.size() > 0) {
			if (currentItem != null) {
				// Points the new copy at the track now loaded, so PREV and NEXT go on from it
				// rather than from the copy's own index.
				arrived.setCurrentIndex(arrived.indexOf(currentItem));
			}
			playlist = arrived;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Unregisters any waiting manager receiver and frees the player; removing the ticker stops
		// posts from reaching a destroyed service.
		dropWaitingPlay();
		releasePlayer();
		handler.removeCallbacks(positionTicker);
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent matches no action and is ignored.
		String action = (intent != null ? intent.getAction() : null);
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			// PAUSE is ignored unless a track is playing, so a player still preparing is never
			// paused.
			if (state == PlayerState.Playing) {
				player.pause();
				setState(PlayerState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			dropWaitingPlay();
			stop();
		} else if (ACTION_PREV.equals(action)) {
			if (playlist != null && playlist.size() > 0) {
				playlist.previous();
				startTrack(playlist.getCurrentIndex(), null);
			}
		} else if (ACTION_NEXT.equals(action)) {
			// When advance returns false, nothing is restarted and the current track keeps
			// playing.
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				startTrack(playlist.getCurrentIndex(), null);
			}
		}
		// START_NOT_STICKY: after the process is killed, the system does not restart the service
		// by itself.
		return START_NOT_STICKY;
	}

	private void play(Intent intent) {
		dropWaitingPlay();
		// Missing extras default to track 0 and to the first PlayerType.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
		playerType = PlayerType.values()[intent.getIntExtra(EXTRA_PLAYER_TYPE, 0)];
		String title = intent.getStringExtra(EXTRA_TITLE);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// sameTrack holds when the requested index is the current one and still names the loaded
		// track by uri and type.
		boolean sameTrack = playlist != null && playlist.isCurrentIndex(index)
				&& AudioItem.areSame(currentItem, playlist.getItem(index));
		// Four cases: another playlist id waits for that playlist; the same track, if paused,
		// resumes; a different track, or any track while stopped, starts from scratch; the same
		// track while preparing or playing is left alone. A PLAY with no playlist id always uses
		// the playlist held.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			waitForPlaylist(intent, playlistId, index, title);
		} else if (sameTrack && state == PlayerState.Paused) {
			// The paused track goes on where it stopped.
			player.start();
			setState(PlayerState.Playing);
		} else if (!sameTrack || state == PlayerState.Stopped) {
			startTrack(index, title);
		}
	}

	/**
	 * Keeps the PLAY until its playlist is loaded: sends the playlist's load intent and listens
	 * for the manager's report that it could not load it.
	 */
	private void waitForPlaylist(Intent intent, String playlistId, int index, String title) {
		waitingPlaylistId = playlistId;
		waitingIndex = index;
		waitingTitle = title;
		// Every new wait sets autoPlay again, so an earlier setAutoPlay(false) has no effect on
		// it.
		autoPlay = true;
		String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		if (managerPrefix != null) {
			// The manager announces a failed load under its own prefix, and either broadcast ends
			// the wait, so the PLAY does not stay pending for a list that will not come.
			IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(managerPrefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			managerReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					dropWaitingPlay();
				}
			};
			broadcastManager.registerReceiver(managerReceiver, filter);
		}
		// With no load intent the PLAY still waits, for a load started some other way.
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		try {
			if (loadIntent != null) {
				loadIntent.send();
			}
		} catch (PendingIntent.CanceledException e) {
			dropWaitingPlay();
		}
	}

	private void dropWaitingPlay() {
		// A null id makes the id test in playlistArrived fail, which cancels the pending PLAY;
		// unregistering leaves at most one manager receiver.
		waitingPlaylistId = null;
		if (managerReceiver != null) {
			broadcastManager.unregisterReceiver(managerReceiver);
			managerReceiver = null;
		}
	}

	/**
	 * Plays the track at index of the playlist held: asset tracks from assets/folder/, the
	 * others from their URL. The title, if given, is shown instead of the track's own.
	 */
	private void startTrack(int index, String title) {
		// Releasing first keeps a single MediaPlayer alive at a time.
		releasePlayer();
		// A screen with no track chosen sends -1: playback starts at the first track of the play order.
		if (index == -1 && playlist != null && playlist.getCurrentIndex() == -1 && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
			index = playlist.getCurrentIndex();
		}
		// No playlist, or an index outside it, leaves the player stopped without an error
		// broadcast.
		if (playlist == null || !playlist.isValidIndex(index)) {
			stop();
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		nowPlayingText = (title != null ? title : currentItem.title);
		try {
			if (currentItem.isAsset()) {
				// Asset tracks sit at <folder>/<uri> in the assets; offset and length are passed
				// because an asset descriptor points into the APK rather than at a file of its
				// own.
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(currentItem.uri);
			}
			// The track and text broadcasts go out before Preparing, so screens know the new track
			// when its state arrives; onPrepared continues once prepareAsync finishes.
			broadcast(new Intent(BROADCAST_TRACK_CHANGED));
			broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
			setState(PlayerState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A startPosition of 0 or less plays from the beginning; it is cleared either way, so only
		// one PLAY uses it.
		if (startPosition > 0) {
			mp.seekTo(startPosition);
		}
		startPosition = 0;
		mp.start();
		setState(PlayerState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_FINISHED)) {
			startTrack(playlist.getCurrentIndex(), null);
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion
		// and move to the next track.
		return true;
	}

	private void fail() {
		stop();
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
				getString(R.string.audio_service_error, currentItem.title)));
	}

	private void stop() {
		releasePlayer();
		setState(PlayerState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState newState) {
		state = newState;
		// Removing the pending tick first means each change leaves at most one queued.
		handler.removeCallbacks(positionTicker);
		if (state == PlayerState.Playing) {
			// Foreground only while Playing; stopForeground(true) also removes the notification
			// when paused, preparing or stopped.
			startForeground(NOTIFICATION_ID, buildNotification());
			handler.postDelayed(positionTicker, 1000);
		} else {
			stopForeground(true);
		}
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal()));
	}

	/**
	 * The notification shown while playing; a tap reopens the playlist's screen, whose class name
	 * is the playlist's id.
	 */
	private android.app.Notification buildNotification() {
		// Notification channels exist from Android 8.0; creating one that already exists only
		// updates it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_service_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(nowPlayingText)
				.setOngoing(true);
		if (playlist != null && playlist.id != null) {
			Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
			// extras each time.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	private void broadcastPosition() {
		broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public PlayerState getState() {
		return state;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** True while a track is loaded in the player: preparing, playing or paused. */
	public boolean hasTrack() {
		return state != PlayerState.Stopped;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	/** True while playing a track from the network rather than from the app's assets. */
	public boolean isStreaming() {
		return isPlaying() && currentItem.isRemote();
	}

	/** Position in ms, -1 when no track is prepared. */
	public int getPosition() {
		// While Preparing the player is not yet prepared and while Stopped it is null, so both
		// give -1.
		return (state == PlayerState.Playing || state == PlayerState.Paused) ? player.getCurrentPosition() : -1;
	}

	/** Duration in ms, -1 when unknown. */
	public int getDuration() {
		return (state == PlayerState.Playing || state == PlayerState.Paused) ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (state == PlayerState.Playing || state == PlayerState.Paused) {
			player.seekTo(position);
			// Sends the requested position at once instead of waiting for the next tick.
			broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	/** With false, a PLAY waiting for its playlist does not start when the playlist arrives. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Takes this playlist without starting it; a track that plays goes on playing. */
	public void setPlaylist(Playlist playlist) {
		// Only the reference changes; currentItem and the player are kept, and play() compares
		// against this list from now on.
		this.playlist = playlist;
	}

	/** The track loaded or last played. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}
}
