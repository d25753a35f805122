/*
 * Shows a playlist of audio tracks with play, pause, stop, previous, next, shuffle and repeat
 * controls, and drives playback by sending intents to a bound AudioService. The activity's
 * playlist either comes straight from resource arrays or is loaded or expanded by
 * Audio562783_PlaylistManager, which hands results back through local broadcasts. Those
 * broadcasts, along with player and ringtone broadcasts, land in inner receivers that onStart
 * registers and onStop unregisters. The activity and the service each hold a playlist, and the two
 * are reconciled by isSameAs and syncServicePlaylist. Setting a track as a ringtone, notification
 * or alarm sound first passes a write-settings step, then a storage-permission step. While those
 * steps wait for the user, pendingRequestCode and pendingPosition carry the request.
 */
package com.obneren.aghanitorkia_2019;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks on the transport buttons, and acts as the PlaylistAdapter's listener for row
 * taps and row context menus. That is why the adapter is built with this activity passed three
 * times.
 */
public class Audio562783 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	private static boolean enabled = true;
	private int toolbarColor;
	/**
	 * Starts at -1 and is filled from AppInfo in onCreate only while it still holds -1. The share
	 * paths use it to get the app name when there is no track text.
	 */
	int appId = -1;
	/**
	 * -1 means no permission request is pending. It is set together with pendingPosition and
	 * cleared with it.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds the playlist row the user picked for a ringtone, notification or alarm sound while a
	 * permission answer is pending. It is -1 when nothing is pending.
	 */
	private int pendingPosition = -1;
	/**
	 * Reread from PodcastPreferences on every onStart, but the intents built here still put a
	 * literal 0 in the PLAYER_TYPE extra.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
	private Toast toast = null;
	/**
	 * This starting colour is only used until applyThemeColors runs at the end of onCreate. That
	 * call replaces it and also sets inactiveColor.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The ringtone, notification-sound, alarm-sound and share flags are read both when the row
	 * context menu is built and again when an entry is chosen. Clearing a flag therefore hides the
	 * entry and also ignores a selection of it.
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;

	private boolean shareEnabled = true;

	/**
	 * Controls only the toolbar share action in onCreateOptionsMenu. It is separate from
	 * shareEnabled, which covers the per-row share entry.
	 */
	private boolean shareMenuEnabled = true;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Phase of the paused-time blink. When it is true, the next blink tick makes the time visible,
	 * and every tick flips it.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * serviceBound becomes true once audioConnection connects. serviceBindRequested becomes true
	 * as soon as bindService is called, so onStart does not bind a second time before the
	 * connection arrives. onStop unbinds when either one is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	// Toggles the visibility of the current time view (used while paused)
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	/**
	 * Created while the activity is constructed, so it posts to the main thread. The track-info
	 * code uses it to defer dialog changes to the next UI tick.
	 */
	private final Handler handler = new Handler();

	private TextView trackTitleView;
	private String statusText;
	/**
	 * Stays -1 until onCreate reads the rotation of the default display.
	 */
	private int displayRotation = -1;

	/**
	 * Track index taken from the EXTRA_AUTOPLAY_TRACK intent extra, with -1 meaning none. The
	 * first of onServiceConnected or refreshPlaylistView to find both a playlist and a service
	 * uses it, then sets it back to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true and no autoPlayTrack is set, the same two places play track 0 instead. onCreate
	 * always clears it.
	 */
	private boolean autoPlayPending;

	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs only when the activity is about to
	 * be recreated for a configuration change. onPause clears it.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Holds the toolbar refresh item only while a refresh action is needed, so the expand and
	 * collapse calls have something to act on.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh progress should start but the menu item did not exist yet.
	 * onCreateOptionsMenu acts on it, and it is saved across recreation.
	 */
	private boolean progressStartPending;
	private boolean refreshActionNeeded;

	/**
	 * True when the resource track list has to be expanded by the playlist manager. It chooses the
	 * loading path in onCreate, the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;

	private PlaybackTask cacheBinding;

	/**
	 * Class to handle transition between cache states.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before the task is executed, because doInBackground reads
		 * owner.playlist and the services without a null check on owner itself.
		 */
		Audio562783 owner;

		@Override
		protected void onCancelled() {
		}

		/**
		 * Runs off the main thread to bring the cache service's records in line with the files on
		 * disk and, when the audio service is bound, with what it is playing. The returned Boolean
		 * reports whether any record changed, and onPostExecute uses it to decide whether to
		 * redraw the rows.
		 */
		@Override
		protected Object doInBackground(Object[] notUsed) {
			boolean changed = false;
			if (owner.playlist != null && owner.cacheService != null) {
				// Read once per run, so a network change during the loop has no effect until the
				// next run.
				final boolean canAutoDownload = NetworkState.isDownloadAllowed();
				if (owner.audioService != null) {
					// The current item is taken from the service only when it plays this playlist.
					// Every later use of isCurrentItem is also gated on isPlayingCurrentPlaylist,
					// so the empty item never marks a row as current.
					final boolean isPlayingCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					final AudioItem currentItem = isPlayingCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					final int count = owner.playlist.size();
					for (int i = 0; i < count; ++i) {
						// Cancellation is checked between items, so a cancel takes effect before
						// the next item is processed, not partway through one.
						if (isCancelled()) {
							break;
						}
						final AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrentItem = item.matches(currentItem);
							if (owner.cacheService.isTracked(uri)) {
								final CacheItem cacheItem = owner.cacheService.getItem(uri);
								// A record flagged as downloaded whose file is gone loses the
								// flag, so the row stops showing it as cached.
								if (cacheItem.downloaded) {
									if (!owner.isCachedFileAvailable(cacheItem.fileName)) {
										owner.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (owner.isCachedFileAvailable(cacheItem.fileName)) {
										owner.cacheService.setDownloaded(uri, true);
									}
									else {
										owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading only when the network allows it
								// and the item is a downloadable file rather than a live stream.
								if (canAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.cacheService.download(item.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// A row still marked as playing or streaming that is no longer
									// the service's current item is set to STOPPED.
									if (!isPlayingCurrentPlaylist || !isCurrentItem) {
										owner.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current item takes its state from the player:
							// STREAMING or PLAYING while playing, PAUSED while paused. In any
							// other player state the item is skipped without counting a change.
							if (isPlayingCurrentPlaylist && isCurrentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										owner.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
									}
								}
								else if (owner.audioService.isPaused()) {
									owner.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
								}
								else {
									continue;
								}
								changed = true;
							}
						}
					}
				}
				else {
					// Without a bound audio service, only the file and flag checks run. Playback
					// states are left untouched.
					final int count = owner.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (owner.cacheService.isTracked(uri)) {
								final CacheItem cacheItem = owner.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (owner.isCachedFileAvailable(cacheItem.fileName)) {
										// A downloaded record whose file is still present needs
										// nothing, and is not counted as a change.
										continue;
									}
									owner.cacheService.setDownloaded(uri, false);
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (owner.isCachedFileAvailable(cacheItem.fileName)) {
										owner.cacheService.setDownloaded(uri, true);
									}
									else {
										owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								else {
									// Records that are neither flagged nor in the DOWNLOADED state
									// are left alone.
									continue;
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// Rows are redrawn only for an uncancelled run that reported a change.
			if (!isCancelled() && changed.booleanValue() && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds the share text for one track. The title comes first, then the non-empty artist, album
	 * and year in parentheses, separated by commas; remote items also get their URI after a space.
	 * Without a title the URI alone is used. For example, title "Song", empty artist, album "Hits"
	 * and year "1999" give "Song (Hits, 1999)". The result is always passed through the
	 * listening_to string, including when the description is empty.
	 */
	private String describeTrack(final AudioItem item) {
		String desc = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean haveArtist = artist != null && artist.length() > 0;
				final boolean haveAlbum = album != null && album.length() > 0;
				final boolean haveYear = year != null && year.length() > 0;
				// The parentheses are added only if at least one of artist, album or year is
				// present. The nested branches keep the separating commas correct.
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							title += ", " + year;
						}
					}
					else {
						if (haveAlbum) {
							title += album;
							if (haveYear) {
								title += ", " + year;
							}
						}
						else {
							if (haveYear) {
								title += year;
							}
						}
					}
					title += ")";
				}
				desc = title;
				// Remote tracks also carry their address in the shared text. A space separates it
				// from the title when there is one.
				if (item.isRemote()) {
					if (desc.length() > 0) {
						desc += " ";
					}
					desc += item.uri;
				}
			}
			else {
				final String uri = item.uri;
				// Untitled items fall back to their URI, and stay empty when the URI is empty too.
				if (uri != null && uri.length() > 0) {
					desc = item.uri;
				}
			}
		}
		return this.getString(R.string.listening_to, desc);
	}


	/**
	 * Every transport action is sent to the service as a startService intent built from the
	 * service's own action strings. Previous and next only move the local playlist cursor when the
	 * service is on another playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int viewId = view.getId();
			if (viewId==R.id.play) {
				// User is asking to start playing (again).
				if (audioService != null) {
					// Play first hands the activity's playlist to the service and resets the start
					// position. That way the service plays this list from the chosen track even if
					// it held another one.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					// Without a playlist the track index sent is 0.
					final int index = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.sampledev.aghanitorkia_2019.extra.TRACK_INDEX", index);
					intent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYER_TYPE", 0);
					startService(intent);
					String event = getEventName();
					final String activity = getActivityTitleForAnalytics();
				}
			}
			else if (viewId==R.id.pause) {
				// User is pausing playback.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId==R.id.stop) {
				// User is stopping playback.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId==R.id.prev) {
				// User is skipping back to the previous track.
				if (isPlayingCurrentPlaylist()) {
					// The service moves to the previous track only when it is already on this
					// playlist. Otherwise only the local cursor moves, and the rows are redrawn to
					// show the new current track.
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId==R.id.next) {
				// User is skipping ahead to the next track.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					// Advancing uses the MANUAL reason, so Playlist can tell a button press apart
					// from other kinds of advance.
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId==R.id.indicator_shuffle) {
				// User is setting the shuffle mode.
				final Playlist.ShuffleMode mode = getShuffleMode();
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
				// state.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId==R.id.indicator_repeat) {
				// User is cycling through repeat modes.
				final Playlist.RepeatMode mode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF on successive taps.
				switch (mode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	/**
	 * Wires up the views, restores saved state, reads the autoplay extra, then picks where the
	 * playlist comes from, in that order. The playlist step needs recyclerView and layoutManager
	 * to exist already, because building a resource playlist calls refreshPlaylistView at once.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio562783_activity_title);
		final ViewStub musicControlsStub = findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id from its own layout rather than taking
			// one from the stub.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControls = musicControlsStub.inflate();
			if (musicControls == null)
				musicControlsStub.setVisibility(View.GONE);
		}
		// The buttons are looked up only if not already known. updatePlayPauseButtons uses the
		// same lazy pattern.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton indicatorButton = findViewById(R.id.indicator_shuffle);
		if (indicatorButton != null)
			indicatorButton.setOnClickListener(this);
		indicatorButton = findViewById(R.id.indicator_repeat);
		if (indicatorButton != null)
			indicatorButton.setOnClickListener(this);

		// The layout must contain the recycler: the result is used without a null check, and the
		// list code elsewhere depends on it.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (this.appId == -1) {
			this.appId = AppInfo.getAppId(this);
		}
		boolean trackInfoPending = false;
		// These keys mirror the ones written in onSaveInstanceState, so a rotation restores the
		// track-info dialog contents, the status line and the refresh flags.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a metadata request was in flight as the activity was recreated. It later
			// shortens the playlist's maximum age.
			trackInfoPending = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Puts the restored status line back into the title view straight away, before the
			// service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = this.getIntent();
		if (intent != null) {
			// Defaults to -1 when the launching intent carries no autoplay track.
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
			boolean fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		autoPlayPending = false;

		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist. Only when it is idle does the activity start a load or build the list itself.
		if (!Audio562783_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio562783_track_types,
					R.array.Audio562783_track_files);
			if (playlistExpandable) {
				refreshActionNeeded = true;
				// Normally allows a saved playlist up to 24 * 60 * 60 * 1000 = 86,400,000 ms old,
				// which is one day. It passes 0 instead while track info is shown or pending.
				final long maxAge = !showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000 : 0;
				// Load expanded playlist.
				loadPlaylist(maxAge);
			}
			else {
				// Create playlist from resources.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				// This name and the id must match expandPlaylist's. isSameAs checks against
				// the service's list depend on both sides carrying the same id.
				playlistBuilder.name = "Audio562783/playlist_1002373_874324_562783";
				playlistBuilder = playlistBuilder.withResources(this,
						R.array.Audio562783_track_files,
						R.array.Audio562783_track_titles,
						R.array.Audio562783_track_descriptions,
						R.array.Audio562783_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistBuilder.shuffleMode = this.getShuffleMode();
				playlistBuilder.repeatMode = this.getRepeatMode();
				// The id is the class name, and expandPlaylist sets the same one. This is what
				// lets isSameAs match the expanded list against this one.
				playlistBuilder.id = this.getClass().getName();
				this.playlist = playlistBuilder.build();
				refreshPlaylistView();
			}
		}
		else {
			// A restored instance keeps the flags it saved. Only a fresh creation recomputes
			// whether the playlist is expandable while the manager is busy.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio562783_track_types,
						R.array.Audio562783_track_files);
				refreshActionNeeded = playlistExpandable;
			}
			// If the manager is expanding, the refresh progress is shown, or marked pending until
			// the menu exists.
			if (Audio562783_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		final WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// Passing -1 tells applyThemeColors to derive the active colour from the toolbar theme,
		// since no toolbar swatch is available yet.
		applyThemeColors(-1);
	}

	/**
	 * Pins the share action to the toolbar, or removes it. The refresh item is kept only when
	 * refreshActionNeeded is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				// The icon is set only when the share menu is enabled and the item exists in the
				// inflated menu.
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (refreshActionNeeded) {
			// The item is stored so updateRefreshAction and stopRefreshAnimation can expand and
			// collapse its action view. A start that was requested before the menu existed runs
			// now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				updateRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Runs each time the menu opens and checks the submenu entry that matches the stored shuffle
	 * and repeat modes, so the radio marks follow changes made with the buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sm = item.getSubMenu();
			if (sm != null) {
				final Playlist.ShuffleMode mode = getShuffleMode();
				final int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = sm.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sm = item.getSubMenu();
			if (sm != null) {
				final Playlist.RepeatMode mode = getRepeatMode();
				// Starts as the off entry, so any repeat mode without a case of its own checks
				// "off".
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
					case OFF: {
						itemId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
				}
				item = sm.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id carries the playlist position given to menu.add in onCreateTrackContextMenu. The
		// group id picks the action.
		final int position = item.getItemId();
		// A position of -1 cannot be a row added by onCreateTrackContextMenu, so the item goes
		// straight to the superclass.
		if (position != -1) {
			Intent intent = null;
			final int groupId = item.getGroupId();
			// Any group not handled here goes to the superclass.
			switch (groupId) {
				// Stores the chosen item and opens the busy dialog. The actual metadata fetch
				// starts in onPrepareDialog, under the AUDIO_DIALOG_BUSY case.
				case MENU_GROUP_TRACK_INFO: {
					// Get Track Info
					if (this.playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							final boolean isStreaming = audioItem.type.isLiveStream();
							pendingTrackItem = audioItem;
							showDialog(AUDIO_DIALOG_BUSY);
						}
					}
					break;
				}
				case MENU_GROUP_RINGTONE: {
					// Set as Ringtone
					if (ringtoneEnabled) {
						// Writing a system sound needs write-settings permission first. Without
						// it, the request is stored and the system settings screen is offered, and
						// onActivityResult continues from there.
						if (canWriteSettings()) {
							ensureStoragePermissionThenSet(REQUEST_CODE_SET_RINGTONE, position);
						}
						else {
							requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, position);
						}
					}
					break;
				}
				case MENU_GROUP_NOTIFICATION: {
					// Set as Notification Sound
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermissionThenSet(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
						}
						else {
							requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
						}
					}
					break;
				}
				case MENU_GROUP_ALARM: {
					// Set as Alarm Sound
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermissionThenSet(REQUEST_CODE_SET_ALARM_SOUND, position);
						}
						else {
							requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, position);
						}
					}
					break;
				}
				case MENU_GROUP_SHARE: {
					// Share
					if (shareEnabled) {
						// Shares plain text built by describeTrack through a chooser of apps that
						// accept ACTION_SEND.
						if (this.playlist != null) {
							final AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String desc = describeTrack(audioItem);
								// Falls back to the app name only when the description is an empty
								// string.
								if (desc.length() == 0) {
									desc = getString(R.string.listening_to, AppInfo.getAppName(this, this.appId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, desc);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				// Groups 14 and 15 both play the track at the chosen position.
				case 14:
				case 15: {
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 11: {
					// Cache and Play
					if (this.playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// Each PendingIntent gets a fresh request code from IdGenerator.
								// getService with flags 0 hands back an existing PendingIntent
								// whose intent matches, so reusing a code could reuse one that
								// carries another track's extras.
								final int requestCode = IdGenerator.next();
								// The play intent names the playlist by id and manager prefix, so
								// the service can find this list when the cached file is ready.
								final Playlist list = playlist;
								final String title = audioItem.title;
								final Intent cacheIntent = new Intent("com.sampledev.aghanitorkia_2019.audio.action.PLAY", null, this, AudioService.class);
								cacheIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.TRACK_INDEX", position);
								cacheIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYER_TYPE", 0);
								if (list != null) {
									cacheIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYLIST_ID", list.id);
								}
								cacheIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYLIST_MANAGER_PREFIX", Audio562783_PlaylistManager.getPrefix());
								if (title != null && !title.isEmpty()) {
									cacheIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.TITLE", title);
								}
								// The load intent is wrapped as a PendingIntent of its own, so the
								// service can ask the playlist manager to reload the saved JSON
								// playlist.
								Intent playlistLoadIntent = Audio562783_PlaylistManager.createLoadIntent(this, "Audio562783_playlist.json");
								cacheIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, // context
												IdGenerator.next(),					 // requestCode
												playlistLoadIntent,        // intent
												0));            // flags
								PendingIntent pi = PendingIntent.getService(this,		  // context
										requestCode,			                  // requestCode
										cacheIntent,				              // intent
										0);	            								// flags
								if (pi != null) {
									// A bound cache service is called directly. Otherwise the same
									// request goes by intent to AudioCacheService, with the
									// autoplay flag and the play PendingIntent.
									if (cacheService != null) {
										cacheService.startDownload(audioItem.uri, false, true, pi);
									}
									else {
										Intent downloadIntent = new Intent("com.example.aghanitorkia_2019.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										// Cache the track
										downloadIntent.putExtra("com.example.aghanitorkia_2019.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.example.aghanitorkia_2019.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.example.aghanitorkia_2019.extra.AUTOPLAY_INTENT", pi);
										this.startService(downloadIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								}
								else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				}
				case 12: {
					// Download
					if (this.playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// Plain download follows the same bound-or-intent split, with
								// autoplay turned off.
								if (cacheService != null) {
									cacheService.download(audioItem.uri);
								}
								else {
									Intent downloadIntent = new Intent("com.example.aghanitorkia_2019.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.example.aghanitorkia_2019.extra.FROM_URI", audioItem.uri);
									// Don't start playing audio when we finish loading the file
									downloadIntent.putExtra("com.example.aghanitorkia_2019.extra.AUTOPLAY", false);
									this.startService(downloadIntent);
								}
							}
						}
					}
					break;
				}
				case 13: {
					// Cancel Download
					if (this.playlist != null && cacheService != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case 16: {
					// Pause and stop apply only when the chosen row is the current track of the
					// playlist the service holds. autoplay is switched off first so the service
					// does not move on by itself.
					if (audioService != null && playlist != null) {
						// If playing this item, pause it
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				}
				case 17: {
					if (audioService != null && playlist != null) {
						// If playing this item, stop it
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				}
				case 18: {
					if (audioService != null && playlist != null) {
						// Reset the playback position of this item
						boolean reset = false;
						// Resetting the current track also seeks the service to 0. For any other
						// track, only the saved cache progress is cleared.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							reset = true;
						}
						else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							reset = true;
						}
						// Rows are redrawn only when some progress was actually reset.
						if (reset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {
					// Delete the cached file
					if (this.playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService != null) {
								// Deleting uses the bound cache service when available, and
								// otherwise a DELETE intent to AudioCacheService.
								cacheService.deleteCachedFile(audioItem.uri);
							}
							else {
								Intent deleteIntent = new Intent("com.example.aghanitorkia_2019.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.example.aghanitorkia_2019.extra.FROM_URI", audioItem.uri);
								this.startService(deleteIntent);
							}
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}
		}
		else {
			return super.onContextItemSelected(item);
		}
		// Every group handled here reports the selection as consumed.
		return true;
	}

	/**
	 * The playlist is handed to the manager through a static setter before the SAVE intent starts.
	 * The service reads it from there rather than from the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.sampledev.aghanitorkia_2019.Audio562783.PlaylistManager.action.SAVE", null, this, Audio562783_PlaylistManager.class);
		intent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.FILENAME", "Audio562783_playlist.json");
		Audio562783_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, in the activity's own
	 * preferences, together with the playlist's player state and current track.
	 * refreshPlaylistView reads listIndex back to restore the scroll position.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// Save list position
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEdit = prefs.edit();
				if (prefsEdit != null) {
					// Save list index
					prefsEdit.putInt("listIndex", listIndex);
					// Save playlist state
					if (playlist != null) {
						prefsEdit.putString("playerState", playlist.playerState.name());
						prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					prefsEdit.commit();
				}
			}
		}
	}

	/**
	 * Saves the scroll position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Cancels any metadata task and drops the service reference. The binding itself is released in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items that set handled return true without consulting the superclass. The shuffle items
	 * apply their mode but leave handled false, so the superclass still receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;
		switch (itemId) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.share: {
				String currentAudioDescription = "";
				// The service's now-playing text is used only when it has a track and the text is
				// not the no_track placeholder. A remote current item then adds its URI.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
						currentAudioDescription = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (currentAudioDescription.length() > 0) {
								currentAudioDescription += " ";
							}
							currentAudioDescription += currentItem.uri;
						}
					}
				}
				else if (playlist != null) {
					// Without a service track, the activity's current item is described, provided
					// an index is selected.
					if (playlist.getCurrentIndex() != -1) {
						currentAudioDescription = describeTrack(playlist.getCurrentItem());
					}
				}
				// An empty description is replaced with "listening to" plus the app name.
				if (currentAudioDescription.length() == 0) {
					currentAudioDescription = getString(R.string.listening_to, AppInfo.getAppName(this, this.appId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, currentAudioDescription);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop: {
				// User is stopping playback
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved before expanding, so the rebuilt list reopens where
				// the user was.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
		}
		// Unhandled items go to the superclass, and its answer is returned.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Marks that this activity is being kept for a configuration change before handing the call to
	 * the superclass.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The scroll offset is taken from the live
	 * track-info view only while that dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);

		if (pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		bundle.putString("LastBad7Html", lastBadStreamUrl);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", progressStartPending);
		bundle.putBoolean("NeedRefreshAction", refreshActionNeeded);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * A named preferences file that holds the repeat and shuffle modes. It is separate from the
	 * activity's private preferences used by savePlaybackState.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.sampledev.aghanitorkia_2019.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Records the request, then either runs setAsSound at once when storage permission is already
	 * granted, shows a rationale dialog, or asks the system directly. In the last two cases
	 * onRequestPermissionsResult finishes the job using the stored request code and position.
	 */
	private void ensureStoragePermissionThenSet(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		// pendingPosition holds the playlist position, not a RingtoneManager type. The type is
		// derived again from pendingRequestCode when the permission result arrives.
		pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously*
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Reads the stored request code when the button is tapped, so the
								// request goes out under the same code the result handler switches
								// on.
								ActivityCompat.requestPermissions(Audio562783.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
							}
							default: {
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
				// When we get the callback for onRequestPermissionsResult, we'll do the operation.
			}
		}
		else {
			// We already have permission
			switch (requestCode) {
				// Each request code maps to one RingtoneManager type. A code outside the three
				// runs nothing, but the pending values are still cleared below.
				case REQUEST_CODE_SET_RINGTONE: {
					this.setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_CODE_SET_NOTIFICATION_SOUND: {
					this.setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_CODE_SET_ALARM_SOUND: {
					this.setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Stores the request, then offers the system write-settings screen for this package.
	 * onActivityResult resumes with the stored values once the user returns. Cancelling or
	 * dismissing the dialog clears them.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;

		showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Uses the standard "package:" scheme so the settings screen opens on this
						// app's own entry.
						intent.setData(Uri.parse("package:com.obneren.aghanitorkia_2019"));
						startActivityForResult(intent, WRITE_SETTINGS_RESULT);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
					}
					default: {
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
					}
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		});
	}

	/**
	 * Reports telephony when the phone type is anything but NONE, and also when no
	 * TelephonyManager is returned.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	/**
	 * Before API 23 write-settings permission is granted at install, so only M and later ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument. Back
	 * or a tap outside goes to the cancel listener.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(Audio562783.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * An interrupted request arrives with empty arrays, which the length check treats as a denial.
	 * The pending values are cleared for every request code, including those passed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_SET_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Write permission granted, do the operation
					this.setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_CODE_SET_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Write permission granted, do the operation
					this.setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_CODE_SET_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Write permission granted, do the operation
					this.setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * The pending request is resumed only if both pending values are still set; if permission was
	 * refused they are cleared. The superclass is called for every request code.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS_RESULT: {
				if (canWriteSettings()) {
					// We have write settings permission, do the operation
					if (pendingRequestCode != -1 && pendingPosition != -1) {
						// Continues with the storage-permission step, which itself either runs
						// setAsSound or waits for another permission result.
						ensureStoragePermissionThenSet(pendingRequestCode, pendingPosition);
					}
				}
				else {
					// User denied permission to write settings, can't create ringtone
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Applies the mode to the service, the activity's playlist, the indicator and the shared
	 * preferences, in that order. A toast appears only for a non-empty message, so the menu paths,
	 * which pass null, stay silent.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String msg) {
		// Set repeat mode for service
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		// Set repeat mode for activity playlist
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		// Save repeat mode in SharedPreferences
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				final String modeString = repeatMode.name();
				prefsEdit.putString(PREFS_REPEAT_MODE, modeString);
				prefsEdit.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}



	/**
	 * Shuffles the activity list first. The service's list is reshuffled only when hasSameOrder
	 * reports that it does not already match the activity's order. When the service holds the same
	 * list object, it is therefore not shuffled a second time.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String msg) {
		// Set shuffle mode for activity playlist
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		// Get service playlist
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		// Save shuffle mode in SharedPreferences
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				final String modeString = shuffleMode.name();
				// The key works out to "PLAYLIST_" + "MODE" = "PLAYLIST_MODE", and getShuffleMode
				// builds the same key to read it back.
				prefsEdit.putString("PLAYLIST_".concat(PREFS_PLAYLIST_MODE_SUFFIX), modeString);
				prefsEdit.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			this.showToast(msg);
		}
	}

	/**
	 * One Toast is reused, so quick repeated taps replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(final String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio562783.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			// The colour starts inactive. ONE_TRACK and ALL_TRACKS switch it to active, and the
			// filter applied after the switch decides the final tint.
			int color = inactiveColor;
			switch (repeatMode) {
				case OFF: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
				}
				case ONE_TRACK: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				}
				case ALL_TRACKS: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				}
				default: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color = inactiveColor;
			switch (shuffleMode) {
				case SEQUENTIAL: {
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
				}
				case SHUFFLE: {
					// SHUFFLE keeps whatever drawable is already set and only changes the tint to
					// active.
					color = activeColor;
					break;
				}
				default: {
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the
	 * position is valid, that the item is not a live stream, and that a ringtone request has
	 * telephony. Only then does it start SetRingtoneService with the item, the playlist folder and
	 * the sound type. Each failed check shows its own toast.
	 */
	private void setAsSound(final int position, final int ringtoneType) {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write to external storage
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					final boolean isLive = item.type.isLiveStream();
					if (!isLive) {
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							// Launch the sound processing service
							Intent intent = new Intent(this, SetRingtoneService.class);
							// The item, the folder and the type travel as extras. The service's
							// result comes back on SetRingtoneReceiver.
							intent.putExtra("com.sampledev.aghanitorkia_2019.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.sampledev.aghanitorkia_2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.sampledev.aghanitorkia_2019.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							this.startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						// Live streams cannot be used as sounds. The message names the sound type
						// the user asked for.
						final String soundType = this.getToneTypeName(ringtoneType);
						final String msg = getString(R.string.unable_to_set_live_stream, soundType);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
				}
				else {
					// We don't have a playlist position
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				// We don't have a playlist
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}		
		else {
			// Can't use the SD Card
			final String soundType = this.getToneTypeName(ringtoneType);
			final String msg = getString(R.string.unable_to_set_no_external_storage, soundType);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws for any other value. Every call
	 * site in this class passes one of the three constants.
	 */
	private String getToneTypeName(final int ringtoneType) {
		String result = null;
		int type = R.string.ringtone;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				type = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				type = R.string.alarm_sound;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				type = R.string.notification_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		result = getString(type);
		return result;
	}

	/**
	 * When the audio service connects, the activity refreshes the controls and restarts the blink
	 * if the service is paused on this playlist. It then reconciles playlists: an empty service
	 * takes the activity's list, while a service on the same list has its copy adopted, keeping
	 * its current track and order. A pending autoplay runs last.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service instance comes from the binder's serviceRef.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			// If playing current playlist, start progress blink
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				// The blink starts only when the service is paused on this activity's playlist.
				if (blinker != null) {
					blinker.start();
				}
			}
			// If current activity playlist is loaded, tell the service about it
			if (playlist != null && audioService != null) {
				// Check to see if there's a playlist in the service
				final Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, receives the activity's list, with
				// autoplay off so nothing starts by itself.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// If service's playlist is null or empty, set service's playlist to activity's playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					// Use the service's playlist (but don't change the current track).
					playlist = servicePlaylist;
					// Adopting the service's copy keeps one shared Playlist object, so cursor
					// moves made by either side are seen by both.
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// If we've been told to start this activity with a track index,
				// then tell the service to play it.
				if (autoPlayTrack >= 0) {
					// An explicit autoplay track takes priority over the generic pending flag, and
					// both are cleared once used.
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {	// not yet handled
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// The indicators are redrawn from the stored modes after the service's state is known.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared here.
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service switches to the shared audio_cache.dat file and merges this
	 * activity's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
			cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
			cacheServiceBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio562783_cache.dat");
		}

		@Override
		public void onServiceDisconnected(final ComponentName componentName) {
			cacheServiceBound = false;
			// The binding reference is dropped when the cache service disconnects.
			cacheBinding = null;
		}
	};

	/**
	 * Moves the seek bar and the time text once, then posts itself again after 1000 ms while the
	 * service is playing. The loop ends when playback stops, or when onStop sets seekBar to null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else {
						// A position of -1 still reaches setProgress, while the label shows
						// "0:00".
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Enables the seek bar only while the service holds this playlist. With a track loaded it
	 * copies the duration, position and title, and starts the progress loop if playing. Otherwise
	 * it resets every control to the no_track state and redraws the rows.
	 */
	private void refreshPlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is overwritten only when none is shown yet or it is the no_track
					// placeholder, so a status or error text already shown survives a refresh.
					if (trackTitleView == null || statusText == null || statusText.equals(this.getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					// A duration of -1 shows "0:00" in the total-time label.
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// The listener is attached again on every refresh.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only a drag by the user seeks, and only when the service is on this
						// playlist. The time label follows the drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});
				// audioService is non-null in this branch, so the play and pause buttons follow
				// the service's current state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(this.getString(R.string.no_track));
				stopTimeBlink();
				// Refresh playlist in UI
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a playlist that isSameAs this one, whatever the player
	 * state. Paused and stopped count too.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.isSameAs(servicePlaylist)) {
				return true;
			}
		}
		return false;
	}

	private boolean isCachedFileAvailable(final String fileName) {
		// A null or empty name counts as not available. The path is resolved by the cache service
		// before checking that the file exists.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	// Hands the given playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// A service without a playlist simply receives the new one. Otherwise the service's player
		// state is copied onto the new list. When the service's list is not equal to the
		// activity's, it must at least share its identity, or nothing is handed over at all; in
		// that case the new list's current index is first set so it still points at the service's
		// current track.
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Both callers assign the field before calling, so playlist here is newPlaylist.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// If the service's index still points at its current item, that same number is
					// reused in the new list. Otherwise the item is searched for.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// The item is searched first with indexOf and then by URI. For
							// example, a current item missing from indexOf but found at URI
							// position 2 sets index 2.
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1, or one out of range, leaves the new list's cursor unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// The start position is reset, so the service does not resume at a stale offset in the
			// new list.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Builds the adapter once and afterwards only swaps its playlist. It then scrolls to the saved
	 * row and runs any pending autoplay. Called with no recycler, it does nothing.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio562783));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Reads the row saved by savePlaybackState, defaulting to 0.
		final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			// An autoplay request is cleared once a playlist and a service are both present, even
			// when the conditions below stop it from playing.
			if (autoPlayTrack >= 0) {
				final boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so this plays whenever the service is stopped, or
				// when it is paused on a different playlist. A paused service already on this
				// playlist is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				// The generic pending flag plays track 0 under the same service-state rule.
				final boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist, passing maxAge in milliseconds. The answer
	 * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(final long maxAge) {
		Intent intent = new Intent("com.sampledev.aghanitorkia_2019.Audio562783.PlaylistManager.action.LOAD", null, this, Audio562783_PlaylistManager.class);
		intent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.FILENAME", "Audio562783_playlist.json");
		intent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it. The answer
	 * arrives as PLAYLIST_EXPANDED, or as ERROR with an expanding status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.sampledev.aghanitorkia_2019.Audio562783.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio562783_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		// The template's name and id must match onCreate's resource playlist, so isSameAs keeps
		// matching the list the service may be playing.
		playlistBuilder.name = "Audio562783/playlist_1002373_874324_562783";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = this.getShuffleMode();
		playlistBuilder.repeatMode = this.getRepeatMode();
		playlistBuilder.id = this.getClass().getName();
		// The template goes through the static setter before the service starts, in the same way
		// savePlaylist hands over its list.
		Audio562783_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio562783_track_files);
		intent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio562783_track_titles);
		intent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio562783_track_descriptions);
		intent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio562783_track_types);
		intent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.FILENAME", "Audio562783_playlist.json");
		intent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Starts the refresh progress, or marks it pending until the menu exists.
		updateRefreshAction();
	}

	/**
	 * statusText is stored even when the view cannot be found. Saved state and the placeholder
	 * comparisons rely on it.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Sets the activity's cursor, then sends play only when the adapter has an item at that index
	 * and the service is known. If the service is not bound yet, the play intent doubles as the
	 * bind intent; otherwise the controls refresh at once.
	 */
	private void playTrackAt(final int index) {
		// Update activity playlist in service
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// Get item for selected row and set current playlist index
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			// Update activity playlist in service
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			// Play the track
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.sampledev.aghanitorkia_2019.extra.TRACK_INDEX", index);
			startService(intent);
			// Forces the next setTrackTitle to look the view up again.
			trackTitleView = null;
			// Bind to service to track progress
			if (!serviceBound) {
				// Marked before binding so onStart does not issue a second bind while this one is
				// connecting.
				serviceBindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Negative positions from the adapter are ignored.
	 */
	@Override
	public void onTrackClick(final int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		String event = getEventName();
		final String activity = getActivityTitleForAnalytics();
	}

	/**
	 * The row position is used as every entry's item id and the group picks the action;
	 * onContextItemSelected decodes both. The ringtone entry appears only on devices with
	 * telephony.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasTelephony()) {
					menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationSoundEnabled) {
					menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmSoundEnabled) {
					menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
				}
			}

		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller says playing and
	 * the service holds this playlist.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		boolean currentPlaylistPlaying = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (currentPlaylistPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (currentPlaylistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stops the blinker and leaves the time visible, so a stop never freezes the label in its
	 * hidden phase.
	 */
	private void stopTimeBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The stored string must be a RepeatMode name, because valueOf throws on anything else;
	 * setRepeatMode writes name(). The playlist, service and OFF fallbacks are reached only when
	 * no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		final SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Mirrors getRepeatMode under the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		final SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_".concat(PREFS_PLAYLIST_MODE_SUFFIX), Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Binds the audio service once per start and registers the player, ringtone and playlist
	 * receivers with the local broadcast manager, then refreshes the controls. The null checks
	 * keep a receiver from being registered twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// The START action and the PLAYER_TYPE extra go with the bind intent, so the service
			// sees them when it binds.
			Intent intent = new Intent("com.sampledev.aghanitorkia_2019.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.sampledev.aghanitorkia_2019.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.sampledev.aghanitorkia_2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.sampledev.aghanitorkia_2019.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.sampledev.aghanitorkia_2019.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.sampledev.aghanitorkia_2019.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.sampledev.aghanitorkia_2019.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.sampledev.aghanitorkia_2019.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.sampledev.aghanitorkia_2019.Audio562783.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.sampledev.aghanitorkia_2019.Audio562783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.sampledev.aghanitorkia_2019.Audio562783.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.sampledev.aghanitorkia_2019.Audio562783.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.sampledev.aghanitorkia_2019.Audio562783.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Runs before the service connects, so at this point it usually shows the idle state.
		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart: it saves an expandable playlist when the manager is idle, cancels the cache
	 * task, unbinds, unregisters the receivers and drops the cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// Skips the save while the manager is saving or expanding, so the two writes do not
			// overlap.
			if (!Audio562783_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds even when only a bind request is outstanding, which keeps unbindService paired
		// with the bindService call.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clearing seekBar also ends the progress loop, which needs a seek bar to post on. The
		// views are looked up again when next used.
		trackTitleView = null;
		seekBar = null;
		this.stopRefreshAnimation();
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * After a restart, an expandable playlist is either expanded again or reloaded, depending on
	 * the manager's last status. Any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio562783_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// Same one-day limit as onCreate: 86,400,000 ms.
				final long maxAge = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * An accent colour of -1 leaves the controls' background unchanged. The contrast colour, or
	 * -1, still goes to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(final int accentColor, final int contrastColor) {
		if (accentColor != -1) {
			this.toolbarColor = accentColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(contrastColor);
	}

	/**
	 * The active colour comes from the given contrast colour, or from the toolbar theme when the
	 * argument is -1. The inactive colour starts equal to it and is replaced by the theme's
	 * indicator colour when a toolbar theme exists. The transport buttons and times get the active
	 * colour; the shuffle and repeat indicators get the inactive one.
	 */
	private void applyThemeColors(final int contrastColor) {
		if (contrastColor == -1) {
			final int toolbarThemeId = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				activeColor = ThemeAttrs.getContrastColor(ThemeAttrs.getTheme(this, toolbarThemeId));
			}
		}
		else {
			activeColor = contrastColor;
		}

		inactiveColor = activeColor;
		final int toolbarThemeId = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeAttrs.getIndicatorColor(ThemeAttrs.getTheme(this, toolbarThemeId), activeColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		String eventName = "Audio".toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * Looks the view up lazily, so calls made before the controls are inflated are ignored.
	 */
	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * The parent classes come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		String[] result = this.getResources().getStringArray(R.array.activity_000_classes);
		return result;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio562783_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}


	/**
	 * Reachability is delegated to the shared helper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		boolean parentReachable = helper.isReachable(this, "material");
		return parentReachable;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Builds the two managed dialogs. The track-info view is kept in a field, because
	 * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset. Cancelling the
	 * busy dialog cancels the metadata task.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case AUDIO_DIALOG_TRACK_INFO: {
				final LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(Audio562783.this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closing the dialog either way clears the flag, so a later
								// rotation does not reopen it.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case AUDIO_DIALOG_BUSY: {
				final ProgressDialog d = new ProgressDialog(this);
				d.setMessage(getString(R.string.getting_track_info));
				d.setIndeterminate(true);
				d.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Only an active task is cancelled, and only then is the busy dialog
						// removed and its pending item dropped.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(AUDIO_DIALOG_BUSY);
						}
					}
				});
				return d;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Runs on every showDialog. Track info fills each section and hides its heading, line and text
	 * when the value is empty. The busy dialog is where the metadata request actually starts.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case AUDIO_DIALOG_TRACK_INFO: {
				if (this.showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or missing title shows the track_has_no_title text.
						String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : this.getString(R.string.track_has_no_title));
						textView.setText(title);
					}
					View viewHeading = trackInfoView.findViewById(R.id.artist_heading);
					View viewLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.VISIBLE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.GONE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					viewHeading = trackInfoView.findViewById(R.id.album_heading);
					viewLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.VISIBLE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.GONE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					viewHeading = trackInfoView.findViewById(R.id.year_heading);
					viewLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.VISIBLE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.GONE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.VISIBLE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.GONE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					viewHeading = trackInfoView.findViewById(R.id.description_heading);
					viewLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.VISIBLE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after layout, when the scroll view
							// knows its content height.
							final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scroller != null) {
								scroller.post(new Runnable() {
									@Override
									public void run() {
										scroller.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.GONE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case AUDIO_DIALOG_BUSY: {
				// Live streams are fetched with DownloadManager, except for the last stream
				// address recorded as bad. Assets and files use their own metadata tasks. Each
				// task is stored in metadataTask so it can be cancelled.
				AudioItem item = pendingTrackItem;
				if (item != null) {
					final boolean isLiveStream = item.type.isLiveStream();
					if (isLiveStream) {
						// A live stream is fetched only when its URI differs from lastBadStreamUrl.
						// Otherwise track info opens with empty metadata.
						if (isDifferentFromLastBad(item.uri)) {
							pendingTrackItem = item;

							// Create a response to deal with the result from the asynchronous task that's getting the metadata
							final TrackRequestListener taskResponder = new TrackRequestListener(this, item);

							// Create a task to download metadata from the url
							final DownloadManager taskManager = new DownloadManager(taskResponder);

							// Keep track of the task so we can cancel it later, if requested
							metadataTask = taskManager;

							// Start the task in the background
							taskManager.execute(item.uri);
						}
						else {
							// For the last bad stream, the dialog opens with empty metadata and no
							// network request is made.
							showTrackInfo(item, TrackMetadata.empty());
						}
					}
					else {
						pendingTrackItem = item;

						TrackInfoCallback callback = new TrackInfoHandler(this, item);
						// Get track info for the clicked item in its own AsyncTask
						if (item.isAsset()) {
							// An asset is opened from the playlist folder when one is set. For
							// example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
							final AssetMetadataTask assetTask = new AssetMetadataTask(callback);
							metadataTask = assetTask;
							try {
								String uri = item.uri;
								String folder = (playlist != null ? playlist.folder : null);
								if (folder != null && !"".equals(folder)) {
									uri = folder + "/" + uri;
								}
								assetTask.execute(getAssets().openFd(uri));
							}
							catch (IOException e) {
								// The asset could not be opened, so the request is dropped and the
								// busy dialog gives way to the info dialog, without tags, on the next UI tick.
								e.printStackTrace();
								metadataTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new TrackResetRunnable(this, item));
								}
							}
						}
						else {
							final FileMetadataTask fileTask = new FileMetadataTask(callback);
							metadataTask = fileTask;
							fileTask.execute(item.uri);
						}
					}
				}
				else {
					if (handler != null) {
						// Without a pending item the request cannot go on, so an error runnable is
						// posted instead.
						handler.post(new TrackInfoErrorRunnable(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * A null URI never counts as different.
	 */
	private boolean isDifferentFromLastBad(final String uri) {
		return uri != null && !uri.equals(lastBadStreamUrl);
	}

	/**
	 * Clears the request state at once but does the UI work on the handler. The busy dialog is
	 * removed before the info dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		metadataTask = null;
		pendingTrackItem = null;
		// Show track info in the next UI tick
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(AUDIO_DIALOG_BUSY);
					// Compared by reference to TrackMetadata.empty(). Only real metadata adds the
					// listener and bitrate lines.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						final String lineSeparator = System.getProperty("line.separator");
						// With a metadata title, the dialog title becomes the item title, two line
						// separators, then the metadata title, for example "Radio", a blank line,
						// "Now Playing".
						trackInfoTitle = metadata.getTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getTitle() : item.title;
						String info = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						info += lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						info += lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						info += lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners);
						info += lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
						trackInfoShoutcast = info;
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Stream metadata has no artist, album or year, so those sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio562783.this.showDialog(AUDIO_DIALOG_TRACK_INFO);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Non-null from the moment a track-info request is chosen until showTrackInfo or a cancel
	 * clears it. It is saved across recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata request, cancelled by the busy dialog, by onDestroy and by
	 * showTrackInfo's reset.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Dialog ids for showDialog and removeDialog.
	 */
	private static final int AUDIO_DIALOG_TRACK_INFO = 2;
	private static final int AUDIO_DIALOG_BUSY = 3;
	/**
	 * These codes are both the permission request codes and the values held in pendingRequestCode.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the write-settings screen, matched in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_RESULT = 50;
	/**
	 * Context menu group ids, used in both onCreateTrackContextMenu and onContextItemSelected.
	 * Groups 1 to 3 share values with the request codes but are a separate namespace.
	 */
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;

	private static final int MENU_GROUP_SHARE = 4;

	/**
	 * Intent extra naming the track to start playing once the service and playlist are ready.
	 */
	public static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

	private static ActivityHelper helper = new ActivityHelper();

	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Preference keys read and written through getPrefs.
	 */
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREFS_PLAYLIST_MODE_SUFFIX = "MODE";

	/**
	 * Declared volatile so a write from another thread is seen by the main-thread reads.
	 */
	volatile String lastBadStreamUrl;
	boolean showingTrackInfo;

	// UI fields
	private View trackInfoView;
	/**
	 * The track-info dialog contents, set by showTrackInfo and shown by onPrepareDialog. They are
	 * saved and restored under the TrackInfo* keys.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the track-info text, captured on save and reapplied once the dialog is
	 * laid out.
	 */
	int trackInfoScrollY;

	/**
	 * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.sampledev.aghanitorkia_2019.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("com.sampledev.aghanitorkia_2019.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this activity's playlist. State changes
	 * update the controls and then redraw the rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Ignore broadcasts unless this activity's playlist is playing
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.sampledev.aghanitorkia_2019.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.sampledev.aghanitorkia_2019.extra.STATE");
				final int playerType = intent.getIntExtra("com.sampledev.aghanitorkia_2019.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.PlayerState, since valueOf throws
				// otherwise.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
				switch (state) {
					case Stopped: {
						// Reset progress
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// On stop, a real title is cleared to an empty string, while the no_track
						// placeholder is left in place.
						if (statusText != null && !statusText.equals(Audio562783.this.getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Preparing: {
						// Preparing already shows the pause button and the new title before
						// playback begins.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Paused: {
						// Update play/pause widget and start time blink
						updatePlayPauseButtons(false);
						// Paused shows play and starts the time blink.
						if (blinker  != null) {
							blinker.start();
						}
						break;
					}
					case Playing: {
						// Start updating progress and stop time blink
						refreshPlaybackUi();
						// Playing restarts the progress loop through refreshPlaybackUi and stops
						// any blink.
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					}
					default: {
						break;
					}
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.sampledev.aghanitorkia_2019.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates apply only when a seek bar is known.
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.sampledev.aghanitorkia_2019.extra.SEEK_POSITION", 0);
					// Update seekbar progress
					seekBar.setProgress(position);
					// Update displayed time
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.sampledev.aghanitorkia_2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes the placeholder. A non-empty text that arrives while the
				// player is stopped clears a real title instead.
				String title = intent.getStringExtra("com.sampledev.aghanitorkia_2019.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0) {
					title = Audio562783.this.getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
						if (statusText != null && !statusText.equals(Audio562783.this.getString(R.string.no_track))) {
							title = "";
						}
					}
				}
				setTrackTitle(title);
			}
			else if ("com.sampledev.aghanitorkia_2019.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.sampledev.aghanitorkia_2019.broadcast.ERROR".equals(action)) {
				// Error messages are shown in the title line.
				String title = intent.getStringExtra("com.sampledev.aghanitorkia_2019.extra.ERROR_MESSAGE");
				if (title != null) {
					setTrackTitle(title);
				}
			}
		}
	}

	/**
	 * Turns the manager's broadcasts into playlist updates. Loaded and expanded lists replace the
	 * activity's list and pick up the stored modes, then go to the service and the list view.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.sampledev.aghanitorkia_2019.Audio562783.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service's list with
				// the old activity list. A service with no list counts as current.
				boolean isCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio562783_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncs the service first, so the list view and autoplay see the final current
					// index.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved again right away through the manager.
					savePlaylist();
					if (isCurrent) {
						// The service is on this playlist, so hand it the loaded one.
						audioService.setPlaylist(playlist);
						// Hands the list to the service a second time and resets its start
						// position, so a service on this playlist ends up with exactly the new
						// object.
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					// If playing current playlist, start progress blink
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("com.sampledev.aghanitorkia_2019.Audio562783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding from resources.
				expandPlaylist();
			}
			else if ("com.sampledev.aghanitorkia_2019.Audio562783.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Get new playlist (just created by playlist manager)
				Playlist expandedPlaylist = Audio562783_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isCurrent) {
						// The service is on this playlist, so hand it the expanded one.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The refresh progress stops even when the manager returned no playlist.
				stopRefreshAnimation();
			}
			else if ("com.sampledev.aghanitorkia_2019.Audio562783.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.sampledev.aghanitorkia_2019.Audio562783.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must name a PlaylistStatus. Only an expanding error needs
					// work here: stopping the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						case ERROR_SAVING: {
							break;
						}
						case ERROR_LOADING: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the item exists. Otherwise it leaves
	 * progressStartPending set, so onCreateOptionsMenu starts it later.
	 */
	private void updateRefreshAction() {
		boolean needProgress = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needProgress = false;
		}
		progressStartPending = needProgress;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared so a later menu rebuild does not start the progress again.
		progressStartPending = false;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Set by audioConnection and cleared in onDestroy. It is null until the first bind completes,
	 * so most uses check it first.
	 */
	private AudioService audioService;

	/**
	 * Set only by cacheConnection. When it is null, the cache actions fall back to intents.
	 */
	private AudioCacheService cacheService;

	private boolean cacheServiceBound;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Obtained in onCreate. onStart and onStop use it to register and unregister the receivers.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;

}
