/*
 * Shows an audio playlist in a RecyclerView and drives a bound AudioService, mirroring its state
 * in a seek bar, time labels, play and pause buttons and shuffle and repeat indicators. onStart
 * binds the player and registers three local broadcast receivers, and onStop undoes both, so
 * service broadcasts reach the UI only while the activity is started. The playlist is either built
 * here from resource arrays or loaded and expanded by Audio562748_PlaylistManager through service
 * intents, whose result broadcasts hand the new playlist to the service. Row context menus send
 * tracks to AudioCacheService, to SetRingtoneService after write-settings and storage grants, or
 * to a track info dialog filled by background metadata tasks. Shuffle and repeat modes live in
 * shared preferences and are read back whenever they are needed.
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is its own click listener for the player buttons, and it passes itself three times
 * to PlaylistAdapter, which calls back onTrackClick and onCreateTrackContextMenu for list rows.
 */
public class Audio562748 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	/**
	 * The three FILE_SAVE values are the operation ids kept in pendingPermissionRequest and also
	 * the request codes for the storage permission request, so onRequestPermissionsResult can map
	 * a grant back to the ringtone, notification or alarm type.
	 */
	private static final int FILE_SAVE_RINGTONE = 1;
	private static final int FILE_SAVE_NOTIFICATION_SOUND = 2;
	private static final int FILE_SAVE_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending sound operation.
	 */
	private static final int WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Context menu values are used as menu group ids, while each entry's item id holds the track
	 * position; onContextItemSelected reads the group to pick the action and the item id as the
	 * index. Equal numbers here and in the FILE_SAVE constants belong to separate spaces and are
	 * never compared with each other.
	 */
	private static final int CONTEXT_MENU_RINGTONE_ID = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND_ID = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND_ID = 3;
	private static final int CONTEXT_MENU_SHARE_ID = 4;
	private static final int CONTEXT_MENU_TRACK_INFO_ID = 6;
	private static final int CONTEXT_MENU_QUEUE_DOWNLOAD_ID = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_ID = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_ID = 13;
	private static final int CONTEXT_MENU_PLAY_ID = 14;
	private static final int CONTEXT_MENU_STREAM_ID = 15;
	private static final int CONTEXT_MENU_PAUSE_ID = 16;
	private static final int CONTEXT_MENU_STOP_ID = 17;
	private static final int CONTEXT_MENU_SEEK_ID = 18;
	private static final int CONTEXT_MENU_DELETE_ID = 19;
	private static boolean enabled = true;
	/**
	 * Static, so one helper serves every instance; isParentReachable asks it with the "material"
	 * key.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched behind the progress dialog. It is saved under
	 * GettingTrackInfo so a restart can resume the fetch, and it is cleared when the fetch ends,
	 * fails or is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata task, kept so the progress dialog's cancel handler and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask currentTask;
	/**
	 * Stream URL that isNewStreamUrl rejects; a live item with this URI skips the metadata
	 * download and shows empty metadata instead. It is saved and restored under the LastBad7Html
	 * key.
	 */
	volatile String lastBadStreamUrl;
	/**
	 * Restored from the bundle; decides whether onStop saves the playlist and whether onRestart
	 * reloads or re-expands it through the playlist manager.
	 */
	private boolean playlistIsExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation is requested before the refresh menu item exists;
	 * onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean progressStartPending;
	/**
	 * When false, the refresh item is removed from the options menu.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog (id 2) is up; onPrepareDialog fills the view only when it
	 * is set, and both the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaybackTask pendingCacheConnection;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not read yet; onCreate fills it once from AppInfo, and the share text uses it to
	 * get the app name.
	 */
	int appId = -1;
	/**
	 * Operation id and track index carried across the permission dialog and the system settings
	 * screen. A value of -1 in either means nothing is pending, and each exit path of the
	 * permission flow resets both to -1.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionExtra = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast infoToast = null;
	/**
	 * Starting values only; applyThemeColors in onCreate and in onToolbarSwatchReady replaces them
	 * before the controls are tinted.
	 */
	private int normalIconColor = -536870913;
	private int inactiveIconColor = -536870913;
	/**
	 * serviceBound is set by the connection callback, while bindRequested is set as soon as
	 * bindService is issued, so onStart does not bind twice while a connection is pending and
	 * onStop unbinds in either case.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so its posts run on that thread's looper;
	 * showTrackInfo relies on it to touch dialogs from a task callback.
	 */
	private final Handler uiHandler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra, -1 when absent. Whichever of onServiceConnected or
	 * refreshPlaylistAdapter first sees both a playlist and the service plays it and resets this
	 * to -1.
	 */
	private int pendingAutoPlayTrack = -1;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through `serviceRef.get()`, which is why audioService is
			// null-checked below even right after connecting.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			refreshPlayerUi();
			if (audioService != null && isServicePlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			// Reconciles the two playlists. When the service already holds a non-empty playlist
			// that isSameAs this one, the activity adopts the service's instance so both share one
			// current index and state, and the adapter is pointed at it. When the service holds
			// nothing, this playlist is handed over. A different non-empty service playlist is
			// left alone, and the UI then treats the service as not playing this playlist.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (recyclerAdapter != null) {
							recyclerAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// A track requested by the launching intent wins over autoPlayPending; both are
				// consumed here, so refreshPlaylistAdapter does not start playback a second time.
				if (pendingAutoPlayTrack >= 0) {
					playTrackAt(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * Callbacks for AudioCacheService; the context-menu cache actions fall back to startService
	 * intents while cacheService is still null.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Points the service at audio_cache.dat first and then passes the per-activity name
			// Audio562748_cache.dat to mergeAndDeleteCache.
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio562748_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingCacheConnection = null;
		}
	};
	/**
	 * While paused, each tick flips the current-time label between visible and invisible;
	 * blinkVisible is toggled after it is applied. stopBlinking forces the label visible again.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service about once a second: each run shows the position and reposts itself only
	 * while isPlaying is true, so the chain ends when playback stops or when onStop nulls seekBar.
	 * A position of -1 shows 0:00, and the ProgressBar clamps the -1 progress to its minimum.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Local broadcasts from the player, ringtone and playlist services arrive through this
		// manager; onStart registers with it and onStop unregisters.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio562748_activity_title);

		// Replaces the stub with the music_controls layout; if inflation yields nothing, the stub
		// is hidden.
		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id from the inflated layout's root instead of replacing it.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// The buttons are cached in fields and looked up only while still null, the same lazy
		// pattern updatePlayPauseButtons uses.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
			indicatorShuffle.setOnClickListener(this);

		ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
			indicatorRepeat.setOnClickListener(this);
		// The layout must contain R.id.recycler. The list and its layout manager exist before any
		// playlist arrives, so refreshPlaylistAdapter only has to attach an adapter.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appId == -1) {
			appId = AppInfo.getAppId(this);
		}

		// true when a track info dialog was showing or being prepared before the restart
		boolean restoringTrackInfo;
		// Restores dialog, status and refresh state written by onSaveInstanceState; each key here
		// must match the one used there.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
			// A saved pending item means a metadata fetch was under way, which also counts as
			// restoring track info.
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the playlist manager is idle, the code decides how to get a playlist. An expandable
		// playlist is loaded from Audio562748_playlist.json with a maximum age of 86400000
		// milliseconds (24 hours), or 0 when a track info dialog is showing or being restored, and
		// PlaylistManagerReceiver handles what comes back. A fixed playlist is built right here
		// from the four resource arrays instead.
		if (!Audio562748_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio562748_track_types,
					R.array.Audio562748_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// The name and id match those in expandPlaylist's builder, so both kinds of
				// playlist compare as the same one against the service's playlist.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio562748/playlist_1002373_874324_562748";
				Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this, R.array.Audio562748_track_files,
						R.array.Audio562748_track_titles, R.array.Audio562748_track_descriptions,
						R.array.Audio562748_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {

			// The manager is busy loading or expanding. On a fresh start the expandable flag is
			// computed now, while after a restart the values restored from the bundle are kept; if
			// an expansion is running, the refresh animation starts or is deferred until the menu
			// exists.
			if (savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Audio562748_track_types, R.array.Audio562748_track_files);
			}

			if (Audio562748_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the icon color from the toolbar theme;
		// onToolbarSwatchReady later passes a concrete color.
		applyThemeColors(-1);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds at most once per start; BIND_AUTO_CREATE creates the service if needed, and the
		// START action and PLAYER_TYPE extra travel in the bind intent.
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent bindIntent = new Intent("com.sampledev.aghanitorkia_2019.audio.action.START", null, this,
						AudioService.class);
				bindIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYER_TYPE", 0);
				bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Each receiver is created and registered only while its field is null, and onStop
		// unregisters it and nulls the field, so start and stop pair up without double
		// registration.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sampledev.aghanitorkia_2019.broadcast.STATE_CHANGED");
			filter.addAction("com.sampledev.aghanitorkia_2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.sampledev.aghanitorkia_2019.broadcast.POSITION_CHANGED");
			filter.addAction("com.sampledev.aghanitorkia_2019.broadcast.TRACK_CHANGED");
			filter.addAction("com.sampledev.aghanitorkia_2019.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sampledev.aghanitorkia_2019.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.sampledev.aghanitorkia_2019.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter;
			String action = "com.sampledev.aghanitorkia_2019.Audio562748.PlaylistManager.broadcast.PLAYLIST_LOADED";
			filter = new IntentFilter(action);
			action = "com.sampledev.aghanitorkia_2019.Audio562748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
			filter.addAction(action);
			action = "com.sampledev.aghanitorkia_2019.Audio562748.PlaylistManager.broadcast.PLAYLIST_SAVED";
			filter.addAction(action);
			action = "com.sampledev.aghanitorkia_2019.Audio562748.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
			filter.addAction(action);
			action = "com.sampledev.aghanitorkia_2019.Audio562748.PlaylistManager.broadcast.ERROR";
			filter.addAction(action);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the controls in line with whatever the service reports if it is already bound.
		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or expanding it.
		if (playlistIsExpandable
				&& !Audio562748_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no list refresh
		// arrives after the stop.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds whenever a bind was requested, even if the connection never arrived, and resets
		// both flags so the next onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these cached views makes later calls look them up again; with seekBar null, the
		// progress updater stops reposting.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int contentColor) {

		// -1 means no swatch; otherwise the color is kept and painted behind the music controls.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout mediaControls = findViewById(R.id.music_controls);
			if (mediaControls != null) {
				mediaControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(contentColor);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return from the background, an expandable playlist is re-synced from the manager's
		// stored status: EXPANDED re-runs the expansion, SAVED reloads the file with the 24 hour
		// maximum age, and any other status leaves the playlist as it is.
		if (playlistIsExpandable) {
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Audio562748_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list position, player state and current track each time the activity leaves
		// the foreground.
		savePreferences();
		// onRetainCustomNonConfigurationInstance sets this to true; each pause resets it.
		retainingInstance = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Written only when non-null; onCreate treats its presence as a fetch to resume.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadStreamUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is omitted and onCreate's default of 0 applies.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio562748_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// With showShareAction set, the share item is pinned to the toolbar with the share icon;
		// otherwise it is removed.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. Its reference is kept so the
		// refresh animation can expand and collapse its action view, and a start requested earlier
		// is replayed now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				// Checks the submenu entry matching the stored mode each time the menu is shown,
				// so it reflects changes made from the indicator buttons.
				int selectedId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem menuItem = shuffleMenu.findItem(selectedId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int selectedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						selectedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem menuItem = repeatMenu.findItem(selectedId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean consumed = true;
		switch (item.getItemId()) {
			case R.id.share: {
				// Share text comes from the first source available: the service's now-playing text
				// plus the URI for a remote item, else describeItem for the playlist's current
				// item, else the listening_to string with the app name. A now-playing text equal
				// to no_track is skipped, so that placeholder is not shared.
				String trackText = "";

				if (audioService != null && audioService.hasTrack()) {

					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						if (!title.equals(getString(R.string.no_track))) {
							trackText = getString(R.string.listening_to, title);
						}
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (trackText.length() > 0) {
							trackText = trackText + " ";
						}
						trackText = trackText + audioItem.uri;
					}

				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					trackText = describeItem(audioItem);
				}

				if (trackText.length() == 0) {
					trackText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
				startActivity(sendIntent);
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				consumed = true;
				break;
			}
			// Saves the list position first, then rebuilds the playlist through the manager;
			// expandPlaylist also starts the refresh animation.
			case R.id.refresh: {
				savePreferences();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			}
			// The shuffle cases leave consumed false, so the returned value is whatever the
			// superclass handler returns for the item.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				consumed = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				consumed = false;
				break;
			}
			// Repeat choices are applied only when a playlist exists; otherwise the item goes to
			// the superclass.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				} else {
					consumed = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				} else {
					consumed = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				} else {
					consumed = false;
				}
				break;
			}
			default:
				consumed = false;
				break;
		}

		// Items not consumed fall through to the superclass; false is returned only when it also
		// declines them.
		if (!consumed) {
			if (super.onOptionsItemSelected(item)) {
			} else {
				return false;
			}
		}

		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog progressDialog;

		// Dialog id 2 is the track info view and id 3 is the progress dialog shown while metadata
		// is fetched.
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
				// its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();

			case 3:
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the dialog, so the
				// next showDialog(3) builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;

			default:
				return super.onCreateDialog(id);
		}

	}

	@Override
	protected void onDestroy() {
		// Cancels any running metadata fetch and drops the service reference before the superclass
		// tears the activity down.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		super.onPrepareDialog(id, dlg);

		if (id == 2) {
			// Each of the five optional sections (artist, album, year, trackInfoShoutcast and
			// description) is hidden as a whole, heading, divider and text together, when its
			// field is null or empty, and is shown with its text otherwise. Only the title is
			// shown in every case, falling back to track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String displayTitle = trackInfoTitle;
					if (displayTitle == null || displayTitle.length() <= 0) {
						displayTitle = getString(R.string.track_has_no_title);
					}
					titleText.setText(displayTitle);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has laid out its content;
							// ScrollView clamps scrollTo to the content height, so scrolling
							// earlier would stay at 0. It restores trackInfoScrollY, which is 0
							// for a fresh dialog and the saved offset after a restart, and it runs
							// only when the description section is shown.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == 3) {
			// onPrepareDialog runs on every showDialog(3), so each show starts a new fetch for
			// pendingTrackInfoItem.
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				// Live streams get their metadata through a DownloadManager on the stream URI
				// unless that URI was recorded as bad, in which case empty metadata is shown at
				// once.
				if (audioItem.type.isLiveStream()) {
					if (isNewStreamUrl(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;

						DownloadManager.DownloadListener listener = new Audio562748_TrackMetadataListener(this, audioItem);
						DownloadManager task = new DownloadManager(listener);
						currentTask = task;

						task.execute(new String[]{audioItem.uri});
						return;
					}

					showTrackInfo(audioItem, TrackMetadata.empty());
					return;
				}

				// Items that are not streams are read by AssetMetadataTask for bundled assets or
				// by FileMetadataTask for other URIs. Both report to an
				// Audio562748_TrackInfoReceiver, and the task is kept in currentTask so it can be
				// cancelled.
				pendingTrackInfoItem = audioItem;

				TrackInfoCallback listener = new Audio562748_TrackInfoReceiver(this, audioItem);

				if (audioItem.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(listener);
					currentTask = task;

					try {
						String fileName = audioItem.uri;
						String folder = (playlist != null ? playlist.folder : null);
						// Asset paths are joined with the playlist folder: folder "sounds" and uri
						// "a.mp3" give "sounds/a.mp3", while a null or empty folder leaves
						// "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						currentTask = null;
						pendingTrackInfoItem = null;

						if (uiHandler != null) {
							uiHandler.post(new Audio562748_ShowDefaultTrackInfo(this, audioItem));
						}
						return;
					}
				}

				FileMetadataTask task = new FileMetadataTask(listener);
				currentTask = task;

				task.execute(new String[]{audioItem.uri});
				return;
			}

			// Reached when there is no pending item, for example after the progress dialog was
			// cancelled; the progress dialog is removed and the failure reported.
			if (uiHandler != null) {
				uiHandler.post(new Audio562748_TrackInfoFailure(this));
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the activity's playlist to the service and asks it to play the playlist's
			// current index, or 0 when there is no playlist; the PLAYER_TYPE extra matches the one
			// used when binding.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.sampledev.aghanitorkia_2019.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, prev and next are sent to it as intents.
				// Otherwise only the local playlist's cursor moves and the rows are redrawn,
				// without starting playback.
				if (isServicePlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isServicePlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}

			else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void applyThemeColors(int toolbarTextColor) {

		// -1 derives the normal icon color from the toolbar theme's contrast color; if the theme
		// attribute does not resolve, the previous normalIconColor is kept. Any other value is
		// used as given.
		if (toolbarTextColor == -1) {
			int themeId = ThemeAttrs.resolveThemeId(Audio562748.this, R.attr.toolbar_theme);
			if (themeId != 0) {
				Context themeContext = ThemeAttrs.getTheme(Audio562748.this, themeId);
				normalIconColor = ThemeAttrs.getContrastColor(themeContext);
			}
		} else {
			normalIconColor = toolbarTextColor;
		}
		// The inactive color starts equal to the normal one and is derived from it through
		// getIndicatorColor when the theme resolves.
		inactiveIconColor = normalIconColor;
		int themeId = ThemeAttrs.resolveThemeId(Audio562748.this, R.attr.toolbar_theme);

		if (themeId != 0) {
			Context themeContext = ThemeAttrs.getTheme(Audio562748.this, themeId);
			inactiveIconColor = ThemeAttrs.getIndicatorColor(themeContext, normalIconColor);
		}
		ImageView playView;
		playView = findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		playView = findViewById(R.id.pause);
		if (playView != null) {
			playView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(normalIconColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(normalIconColor);
		}
		ImageView imageView;
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		// The indicators get the inactive tint here; updateShuffleIndicator and
		// updateRepeatIndicator later retint them per mode.
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(normalIconColor);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Return from the system write-settings screen. The grant is checked again with
		// canWriteSettings rather than from resultCode; a grant resumes the stored operation with
		// its track index, otherwise both pending values are dropped.
		if (requestCode == WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionExtra != -1) {
					setSoundWithPermission(pendingPermissionRequest, pendingPermissionExtra);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionExtra = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the FILE_SAVE operation id that was passed to requestPermissions. A
		// grant runs setRingtone for the stored index with the matching RingtoneManager type,
		// while a denial or an empty result does nothing.
		switch (requestCode) {
			case FILE_SAVE_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionExtra, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case FILE_SAVE_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionExtra, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case FILE_SAVE_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionExtra, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Cleared after every result, including codes handed to the superclass.
		pendingPermissionRequest = -1;
		pendingPermissionExtra = -1;
	}

	/**
	 * Sets the mode on the activity playlist and on the service's playlist, reshuffling each for
	 * SHUFFLE, except that the service copy is not reshuffled when hasSameOrder reports it already
	 * matches the activity playlist. The mode is committed to preferences synchronously, and a
	 * toast appears only for a non-empty message; menu choices pass null and show none.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String switchString) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean sharedPlaylist = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
				if (!sharedPlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if (switchString != null && switchString.length() > 0) {
			showToast(switchString);
		}
	}

	/**
	 * The repeat mode goes to the service through setRepeatMode and to the activity playlist
	 * directly, then to the indicator and the REPEAT_MODE preference.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String switchString) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (switchString != null && switchString.length() > 0) {
			showToast(switchString);
		}
	}

	/**
	 * Looks the seek bar up again on each call and redraws the player from the service. When the
	 * service holds this playlist, the bar is enabled, its maximum set to the duration, the
	 * position and times shown, and the updater started if playing; otherwise each control is
	 * reset to 0:00, the no_track title and the stopped look.
	 */
	private void refreshPlayerUi() {

		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isServicePlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is rewritten only when the view is not cached yet or the status is
					// null or no_track, so a title set by a broadcast, such as an error message,
					// stays. playTrackAt nulls trackTitleView to force the rewrite.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					} else if (statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String currentTime = "0:00";
					// -1 from the service means no position; both it and a duration of -1 show as
					// 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormat.format(position);
					} else {
						position = 0;
						seekBar.setProgress(position);
					}

					setCurrentTime(currentTime);
					String totalTime = "0:00";
					int duration = audioService.getDuration();
					if (duration != -1) {
						totalTime = TimeFormat.format(duration);
					}
					setTotalTime(totalTime);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is reattached on each refresh. Only user drags seek, and only while
				// the service holds this playlist, though the time label follows the drag whenever
				// the service is known.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isServicePlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}

								setCurrentTime(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {

				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Compares playlists only, so it is true for a paused or stopped service that holds the same
	 * playlist, and false when either side is missing.
	 */
	private boolean isServicePlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void updatePlayPauseButtons(boolean playing) {

		// Shows exactly one of play or pause: pause only when playing is true and the service
		// holds this playlist.
		boolean servicePlayingThisPlaylist = playing && isServicePlayingThisPlaylist();
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			if (servicePlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			if (servicePlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Handles the player's local broadcasts between onStart and onStop; each one is ignored while
	 * the service holds a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isServicePlayingThisPlaylist()) {
				return;
			}

			if ("com.sampledev.aghanitorkia_2019.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateName = intent.getStringExtra("com.sampledev.aghanitorkia_2019.extra.STATE");
				intent.getIntExtra("com.sampledev.aghanitorkia_2019.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold an exact PlayerState name; valueOf throws for null or
				// for an unknown name.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateName);
				switch (playerState) {
					// Preparing resets the bar and time and shows pause; Playing refreshes the
					// whole player; Paused blinks the time; Stopped resets the bar and blanks a
					// real title while keeping no_track. Every state change then redraws the rows.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Playing: {
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					case Stopped: {
						resetSeekBar();
						updatePlayPauseButtons(false);

						stopBlinking();

						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.sampledev.aghanitorkia_2019.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					int position = intent.getIntExtra("com.sampledev.aghanitorkia_2019.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}

			} else if ("com.sampledev.aghanitorkia_2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.sampledev.aghanitorkia_2019.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; a text arriving while the service is stopped and
				// a real title is up becomes an empty string, the same blanking the Stopped case
				// does.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.sampledev.aghanitorkia_2019.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.sampledev.aghanitorkia_2019.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a null message leaves it.
				String errorMessage = intent.getStringExtra("com.sampledev.aghanitorkia_2019.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.sampledev.aghanitorkia_2019.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.sampledev.aghanitorkia_2019.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// playPlaylist is decided before playlist is replaced, against the old playlist: true
			// when the service has no playlist or holds the same one.
			if ("com.sampledev.aghanitorkia_2019.Audio562748.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				boolean playPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The modes are read from preferences before adoption and reapplied, overriding
				// whatever the loaded playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio562748_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylistInto(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();

					// Saves the newly loaded playlist through savePlaylist right after adopting
					// it.
					savePlaylist();

					if (playPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();

					if (audioService != null && isServicePlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.sampledev.aghanitorkia_2019.Audio562748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved playlist, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.sampledev.aghanitorkia_2019.Audio562748.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same adoption as after a load, without a save here, since the expand request set
				// SAVE_AFTER_EXPANDING. The refresh animation stops even if no playlist came back.
				boolean playPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio562748_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylistInto(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();

					if (playPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.sampledev.aghanitorkia_2019.Audio562748.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("com.sampledev.aghanitorkia_2019.Audio562748.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusName = intent
						.getStringExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.STATUS");
				// Only an expansion error changes the UI, by stopping the refresh animation;
				// loading and saving errors are ignored here.
				if (statusName != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
					switch (playlistStatus) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands the new playlist to the service, keeping the service's current track selected in it.
	private void mergePlaylistInto(Playlist newPlaylist) {
		// Both callers assign playlist to newPlaylist first, so the isEqualTo check compares the
		// service's playlist with the new one. An equal playlist skips the index mapping, and one
		// that is neither equal nor isSameAs makes the method return without touching the service.
		if (audioService == null || newPlaylist == null) {
			return;
		}

		Playlist oldPlaylist = audioService.getPlaylist();
		if (oldPlaylist != null) {
			Playlist.prepare();

			if (!oldPlaylist.isEqualTo(playlist)) {
				if (!oldPlaylist.isSameAs(newPlaylist)) {
					return;
				}

				// Finds the service's current track in the new playlist: the old index is kept if
				// it still points at that track, otherwise the track is looked up by item and then
				// by URI. For example, a track at index 4 of the old list that sits at index 6 of
				// the new one makes 6 current; if it is not found, the new playlist keeps its own
				// index.
				int oldIndex = oldPlaylist.getCurrentIndex();
				if (oldIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
					AudioItem oldTrack = audioService.getCurrentItem();
					if (oldTrack != null) {
						oldIndex = newPlaylist.indexOf(oldTrack);

						if (oldIndex == -1) {
							oldIndex = newPlaylist.indexOfUri(oldTrack.uri);
						}
					} else {
						oldIndex = -1;
					}
				}
				if (newPlaylist.isValidIndex(oldIndex)) {
					newPlaylist.setCurrentIndex(oldIndex);
				}
			}
			// The new playlist copies the service's current player state.
			newPlaylist.playerState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	/**
	 * Passes maxAgeMillis as the MAX_AGE_MILLISECS extra; PlaylistManagerReceiver handles the
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.sampledev.aghanitorkia_2019.Audio562748.PlaylistManager.action.LOAD", null,
				this, Audio562748_PlaylistManager.class);
		intent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.FILENAME", "Audio562748_playlist.json");
		intent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * The playlist reaches the manager through the static setCurrentPlaylist rather than the
	 * intent, so it must be set before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.sampledev.aghanitorkia_2019.Audio562748.PlaylistManager.action.SAVE", null,
				this, Audio562748_PlaylistManager.class);
		intent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.FILENAME", "Audio562748_playlist.json");
		Audio562748_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Seeds the manager with a playlist built without the resource arrays but with the current
	 * modes, and sends the array ids, the file name and SAVE_AFTER_EXPANDING in the intent, which
	 * is built on the application context.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.sampledev.aghanitorkia_2019.Audio562748.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio562748_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// Same name and id as the playlist built in onCreate; isSameAs comparisons with the
		// service's playlist depend on the two matching.
		builder.name = "Audio562748/playlist_1002373_874324_562748";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio562748_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio562748_track_files);
		intent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio562748_track_titles);
		intent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio562748_track_descriptions);
		intent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio562748_track_types);
		intent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.FILENAME", "Audio562748_playlist.json");
		intent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * listIndex saved by savePreferences in the activity's own preferences, which are separate
	 * from the getPrefs file.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio562748));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null) {
			if (audioService != null) {
				// Plays the requested track only when the service is stopped, or paused on a
				// different playlist (&& binds tighter than ||), so a paused session of this
				// playlist is not restarted. The request is consumed either way.
				if (pendingAutoPlayTrack >= 0) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
						playTrackAt(pendingAutoPlayTrack);
					}
					pendingAutoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions from the adapter are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {

		// Entries are added only for valid positions. The info entry needs an item; the ringtone
		// entry also needs hasPhoneService().
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audio = playlist.getItem(position);
			if (audio != null) {
				contextMenu.setHeaderTitle(audio.title);
				// The item id carries the track position that onContextItemSelected uses as the
				// index.
				contextMenu.add(CONTEXT_MENU_TRACK_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneOption && hasPhoneService()) {
				contextMenu.add(CONTEXT_MENU_RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				contextMenu.add(CONTEXT_MENU_NOTIFICATION_SOUND_ID, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				contextMenu.add(CONTEXT_MENU_ALARM_SOUND_ID, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				contextMenu.add(CONTEXT_MENU_SHARE_ID, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the track position set in onCreateTrackContextMenu; -1 means no position,
		// so the superclass handles the item.
		int audioIndex = menuItem.getItemId();
		if (audioIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}

		boolean consumed = true;
		switch (menuItem.getGroupId()) {
			case CONTEXT_MENU_RINGTONE_ID: {
				if (showRingtoneOption) {
					// Sound actions need two grants: write settings first, through the system
					// screen when missing, then storage inside setSoundWithPermission.
					if (canWriteSettings()) {
						setSoundWithPermission(FILE_SAVE_RINGTONE, audioIndex);
					} else {
						requestWriteSettingsPermission(FILE_SAVE_RINGTONE, audioIndex);
					}
				}
				break;
			}
			case CONTEXT_MENU_NOTIFICATION_SOUND_ID: {
				if (showNotificationOption) {
					if (canWriteSettings()) {
						setSoundWithPermission(FILE_SAVE_NOTIFICATION_SOUND, audioIndex);
					} else {
						requestWriteSettingsPermission(FILE_SAVE_NOTIFICATION_SOUND, audioIndex);
					}
				}
				break;
			}
			case CONTEXT_MENU_ALARM_SOUND_ID: {
				if (showAlarmOption) {
					if (canWriteSettings()) {
						setSoundWithPermission(FILE_SAVE_ALARM_SOUND, audioIndex);
					} else {
						requestWriteSettingsPermission(FILE_SAVE_ALARM_SOUND, audioIndex);
					}
				}
				break;
			}
			case CONTEXT_MENU_SHARE_ID: {
				if (showShareOption) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(audioIndex);
						if (audioItem != null) {
							String trackText = describeItem(audioItem);
							if (trackText.length() == 0) {
								trackText = getString(R.string.listening_to,
										AppInfo.getAppName(this, appId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			// Stores the item and shows the progress dialog; onPrepareDialog for id 3 then starts
			// the fetch.
			case CONTEXT_MENU_TRACK_INFO_ID: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(audioIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			case CONTEXT_MENU_QUEUE_DOWNLOAD_ID: {

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(audioIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

						// Builds a PLAY intent for the player that the cache service receives as a
						// PendingIntent, carrying the track index, playlist id, manager prefix,
						// title and a second PendingIntent that reloads the saved playlist. Fresh
						// request codes from IdGenerator keep the two PendingIntents apart;
						// PendingIntent matching ignores extras, so a reused code with flags 0
						// could return an earlier one with its old extras.
						int pendingRequestId = IdGenerator.next();
						Playlist queuePlaylist = playlist;
						String trackTitle = audioItem.title;

						Intent playerIntent = new Intent("com.sampledev.aghanitorkia_2019.audio.action.PLAY", null,
								Audio562748.this, AudioService.class);
						playerIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.TRACK_INDEX", audioIndex);
						playerIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYER_TYPE", 0);
						if (queuePlaylist != null) {
							playerIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYLIST_ID",
									queuePlaylist.id);
						}

						playerIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYLIST_MANAGER_PREFIX",
								Audio562748_PlaylistManager.getPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playerIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.TITLE", trackTitle);
						}

						Intent intent = Audio562748_PlaylistManager.newLoadIntent(Audio562748.this,
								"Audio562748_playlist.json");
						PendingIntent loadPlaylistIntent = PendingIntent.getService(Audio562748.this,
								IdGenerator.next(), intent, 0);
						playerIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYLIST_LOAD_INTENT",
								loadPlaylistIntent);

						int flags = 0;
						PendingIntent callbackIntent = PendingIntent
								.getService(Audio562748.this, pendingRequestId, playerIntent, flags);
						if (callbackIntent != null) {
							Intent cacheServiceIntent;
							// With the cache service bound it is called directly; otherwise the
							// same download goes out as a DOWNLOAD intent carrying the URI,
							// AUTOPLAY true and the callback.
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, callbackIntent);
							} else {

								cacheServiceIntent = new Intent(
										"com.example.aghanitorkia_2019.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheServiceIntent.putExtra("com.example.aghanitorkia_2019.extra.FROM_URI",
										audioItem.uri);
								cacheServiceIntent.putExtra("com.example.aghanitorkia_2019.extra.AUTOPLAY", true);
								cacheServiceIntent.putExtra("com.example.aghanitorkia_2019.extra.AUTOPLAY_INTENT",
										callbackIntent);

								startService(cacheServiceIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {

							Toast.makeText(Audio562748.this,
									R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				break;
			}
			case CONTEXT_MENU_DOWNLOAD_ID: {

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(audioIndex);
					// A plain download without autoplay; live streams and items that are not
					// downloadable are skipped.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						} else {

							Intent cacheServiceIntent = new Intent(
									"com.example.aghanitorkia_2019.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheServiceIntent.putExtra("com.example.aghanitorkia_2019.extra.FROM_URI",
									audioItem.uri);
							cacheServiceIntent.putExtra("com.example.aghanitorkia_2019.extra.AUTOPLAY", false);
							startService(cacheServiceIntent);
						}
					}
				}
				break;
			}
			case CONTEXT_MENU_CANCEL_DOWNLOAD_ID: {

				// Cancelling needs the bound cache service; there is no intent fallback here.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(audioIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Play and stream share one path.
			case CONTEXT_MENU_PLAY_ID:

			case CONTEXT_MENU_STREAM_ID: {
				playTrackAt(audioIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case CONTEXT_MENU_PAUSE_ID: {

				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service holds.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(audioIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case CONTEXT_MENU_STOP_ID: {

				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(audioIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case CONTEXT_MENU_SEEK_ID: {

				if (audioService != null && playlist != null) {
					boolean handled = false;

					// For the current track, the player seeks to 0 and the stored progress is
					// reset; for any other track only the stored progress is reset, which needs
					// the bound cache service. Rows are redrawn only if one of these ran.
					boolean playTrack = playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(audioIndex);

					if (playTrack) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(audioIndex), 0);
						}
						handled = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(audioIndex), 0);
						handled = true;
					}

					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}
			case CONTEXT_MENU_DELETE_ID: {

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(audioIndex);
					if (audioItem != null) {
						// Deletes the cached file directly when bound, otherwise through a DELETE
						// intent carrying the URI.
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent cacheServiceIntent = new Intent(
									"com.example.aghanitorkia_2019.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheServiceIntent.putExtra("com.example.aghanitorkia_2019.extra.FROM_URI",
									audioItem.uri);
							startService(cacheServiceIntent);
						}
					}
				}
				break;
			}
			default:
				consumed = super.onContextItemSelected(menuItem);
				break;
		}
		return consumed;
	}

	/**
	 * Before Build.VERSION_CODES.M no runtime grant is needed to write system settings, so true is
	 * returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Records the operation so onActivityResult can resume it, then asks for confirmation. OK
	 * opens the system write-settings screen for this package with WRITE_SETTINGS_PERMISSION as
	 * the request code, while cancel, back or any other button clears the record.
	 */
	private void requestWriteSettingsPermission(int operationId, int audioIndex) {

		pendingPermissionRequest = operationId;
		pendingPermissionExtra = audioIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {

						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.obneren.aghanitorkia_2019"));
								startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingPermissionRequest = -1;
								pendingPermissionExtra = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {

						pendingPermissionRequest = -1;
						pendingPermissionExtra = -1;
					}
				}
		);
	}

	/**
	 * Second gate for sound operations: WRITE_EXTERNAL_STORAGE. When it is missing, a rationale
	 * dialog or a direct request follows, using the operation id as the request code so
	 * onRequestPermissionsResult can finish the job; when it is granted, setRingtone runs at once
	 * and the pending values are cleared.
	 */
	private void setSoundWithPermission(int operationId, int audioIndex) {

		pendingPermissionRequest = operationId;
		pendingPermissionExtra = audioIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(Audio562748.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio562748.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {

								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingPermissionRequest still holds the operation id
										// set above, because only the cancel paths reset it.
										ActivityCompat.requestPermissions(Audio562748.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingPermissionExtra = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {

								pendingPermissionRequest = -1;
								pendingPermissionExtra = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(Audio562748.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						operationId);
			}
		} else {
			switch (operationId) {
				case FILE_SAVE_RINGTONE: {
					setRingtone(audioIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case FILE_SAVE_NOTIFICATION_SOUND: {
					setRingtone(audioIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case FILE_SAVE_ALARM_SOUND: {
					setRingtone(audioIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}

			pendingPermissionRequest = -1;
			pendingPermissionExtra = -1;
		}
	}

	/**
	 * Selects the index in the activity playlist; then, if the adapter returns an item and the
	 * service is known, hands the playlist to the service and starts the play intent.
	 * trackTitleView is nulled so refreshPlayerUi rewrites the title, and when not bound the same
	 * play intent is used to bind.
	 */
	private void playTrackAt(int audioIndex) {

		if (playlist != null) {
			playlist.setCurrentIndex(audioIndex);
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audio = playlistAdapter != null ? playlistAdapter.getItem(audioIndex) : null;

		if (audio != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.sampledev.aghanitorkia_2019.extra.TRACK_INDEX", audioIndex);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Devices without a telephony manager are treated as phones; only PHONE_TYPE_NONE counts as
	 * having no phone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Requires mounted external storage and a valid index with an item. The job goes to
	 * SetRingtoneService with the item, the playlist folder and the type, and SetRingtoneReceiver
	 * receives its RINGTONE_SET and ERROR broadcasts; each failure path shows a toast.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				boolean lineIsValid = playlist.isValidIndex(position);
				if (lineIsValid) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					// Live streams cannot become sounds. The ringtone type also needs
					// hasPhoneService() to be true; notification and alarm sounds do not.
					if (audioItem.type.isLiveStream()) {

						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (hasPhoneService()
							|| ringtoneType != RingtoneManager.TYPE_RINGTONE) {

						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.sampledev.aghanitorkia_2019.SetRingtoneService.AUDIO_ITEM",
								audioItem);

						intent.putExtra("com.sampledev.aghanitorkia_2019.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);

						intent.putExtra("com.sampledev.aghanitorkia_2019.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					} else {

						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
					}
				} else {

					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			} else {

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {

			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Nothing is saved until the layout manager exists.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no item is fully visible, as in an empty list; 0 is stored then.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();

				if (prefsEditor != null) {

					prefsEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// The player state name and current index go into the same
						// activity-private preferences as the list position.
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view and clears any deferred start.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		} else {
			// the menu is not ready yet; start once it is created
			progressStartPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressStartPending = false;
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Blinking is stopped only once the time view has been found; the label is then forced visible
	 * so it is not left hidden mid-blink.
	 */
	private void stopBlinking() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Maps a cache file name to its path through the cache service and checks that the file
	 * exists; a null or empty name, or a null cacheService, counts as unavailable.
	 */
	private boolean isCachedFileAvailable(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Null counts as not new, so a live item without a URI shows empty metadata instead of
	 * downloading.
	 */
	private boolean isNewStreamUrl(String url) {
		return url != null && !url.equals(lastBadStreamUrl);
	}

	/**
	 * Metadata other than the shared empty instance, compared by reference, adds a second title
	 * part and a status block of online state, listeners, peak, maximum and bitrate, one per line.
	 * For example, item title "Radio" and metadata title "Morning" give "Radio", two line
	 * separators, then "Morning". Artist, album and year are blanked, so the dialog hides those
	 * sections.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		String text;
		if (metadata != null && metadata != TrackMetadata.empty()) {
			final String EOL = System.getProperty("line.separator");
			trackInfoTitle = metadata.getTitle().length() > 0
					? item.title + EOL + EOL + metadata.getTitle() : item.title;
			text = getString(metadata.online != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ EOL
					+ getString(R.string.metadata_current_listeners, metadata.currentListeners,
							metadata.uniqueListeners)
					+ EOL
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
					+ EOL
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
					+ EOL
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			text = "";
		}
		trackInfoShoutcast = text;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * May be called from a metadata task callback, so the dialog work is posted to uiHandler;
	 * clearing currentTask and pendingTrackInfoItem first marks the fetch as finished.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		currentTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog goes first, and showingTrackInfo must be true before
					// showDialog(2) because onPrepareDialog fills the view only when it is set.
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewStreamUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Builds "title (album, artist, year)" from the non-empty parts, appends the URI for remote
	 * items, and wraps the result in listening_to. For example, title "Song", no album, artist
	 * "Band" and year "1999" give "Song (Band, 1999)". With no title the URI alone is used.
	 */
	private String describeItem(AudioItem audioItem) {
		String title = "";
		if (audioItem != null) {
			String itemTitle = audioItem.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				title = itemTitle;
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean needAlbum = album != null && album.length() > 0;
				boolean needArtist = artist != null && artist.length() > 0;
				boolean needYear = year != null && year.length() > 0;
				if (needAlbum || needArtist || needYear) {
					title += " (";
					if (needAlbum) {
						title += album;
						if (needArtist) {
							title += ", " + artist;
						}
						if (needYear) {
							title += ", " + year;
						}
					} else if (needArtist) {
						title += artist;
						if (needYear) {
							title += ", " + year;
						}
					} else if (needYear) {
						title += year;
					}
					title += ")";
				}
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					title = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Accepts only the three RingtoneManager types that setRingtone receives; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * The same click listener serves both buttons, so it has to switch on the button it is given.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener onCancelListener
								  ) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * One Toast is reused with its text replaced, so quick toggles update a single toast rather
	 * than queue several.
	 */
	private void showToast(String switchString) {
		if (switchString != null && switchString.length() > 0) {
			if (infoToast == null) {
				infoToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (infoToast != null) {
				infoToast.setText(switchString);
				infoToast.show();
			}
		}
	}

	/**
	 * Reads the PLAYLIST_MODE preference with SEQUENTIAL as the default; the stored name must be
	 * an exact ShuffleMode name or valueOf throws. The playlist, service and SEQUENTIAL fallbacks
	 * apply only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same scheme for REPEAT_MODE, with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Holds the shuffle and repeat modes; separate from getPreferences, which holds the list
	 * position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.sampledev.aghanitorkia_2019.AudioActivity", MODE_PRIVATE);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			// Sequential mode uses the inactive color and shuffle the normal color; unknown modes
			// fall back to the plain icon in the inactive color.
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					color = inactiveIconColor;
					break;
				}
				// SHUFFLE keeps whatever drawable the button already has and changes only its
				// tint.
				case SHUFFLE: {
					color = normalIconColor;
					break;
				}
				default: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			// Off uses the inactive color; one track and all tracks use the normal color with their
			// own icons.
			switch (repeatMode) {
				case OFF: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					color = inactiveIconColor;
					break;
				}
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					color = normalIconColor;
					break;
				}
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
					color = normalIconColor;
					break;
				}
				default: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Looks the label up on first use and caches it.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, and onSaveInstanceState saves it
	 * as StatusText.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	// Brings the cache states of the playlist's items in line with the files on disk and the player.
	final class CacheSyncTask extends AsyncTask {
		Audio562748 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				// With the player known, each tracked item's download flag is checked against the
				// disk, queued items are downloaded when the network allows, PLAYING or STREAMING
				// items that are no longer current become STOPPED, and the current item's state
				// follows the player. Without the player only the disk checks run.
				if (activity.audioService != null) {
					boolean servicePlayingThisPlaylist = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another playlist, the current item is
					// AudioItem.empty(), so no row is treated as current.
					AudioItem currentItem = servicePlayingThisPlaylist ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.matches(currentItem);
							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// A file marked available is checked again on disk and marked
									// unavailable when the file is gone.
									if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED state with the flag false is settled by the
									// disk: an existing file sets the flag, while a missing one
									// resets the state to NONE.
									if (activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!servicePlayingThisPlaylist || !isCurrent)) {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item becomes STREAMING or PLAYING while playing and
							// PAUSED while paused, and is left as it is otherwise.
							if (servicePlayingThisPlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.cacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.cacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.cacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemState(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// For example, a tracked item marked downloaded whose file was
								// deleted is set to not downloaded, and the list is marked as
								// changed.
								if (cacheItem.downloaded) {
									if (activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Redraws the rows only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
