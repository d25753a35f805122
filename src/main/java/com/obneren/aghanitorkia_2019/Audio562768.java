/*
 * Shows one audio playlist as a RecyclerView list with a play bar, and drives playback through a
 * bound AudioService while AudioCacheService handles downloads. The playlist is either built from
 * resource arrays in onCreate or loaded or expanded by the Audio562768_PlaylistManager service,
 * whose results arrive as local broadcasts; each new playlist is reconciled with the service's
 * playlist and then redrawn. onStart binds the service and registers three receivers, and onStop
 * saves, unbinds and unregisters, so service-driven UI updates only flow between those two calls.
 * The receivers, the service connection and the click handlers all read and write the shared
 * fields playlist, audioService and statusText. Context menu actions reach the ringtone setter
 * only after a write-settings check and then a storage permission check.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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

public class Audio562768 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for five playback actions and removed in onStop. Every broadcast is
	 * dropped while isPlayingThisPlaylist is false, including before the service connects, so the
	 * bar only follows the service while it plays this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			// STATE_CHANGED drives the play bar: each state sets the play and pause buttons, the
			// progress and the blinking of the current time, and the list is redrawn afterwards.
			if ("com.sampledev.aghanitorkia_2019.broadcast.STATE_CHANGED".equals(action)) {
				final String playbackStateStr = intent.getStringExtra("com.sampledev.aghanitorkia_2019.extra.STATE");
				intent.getIntExtra("com.sampledev.aghanitorkia_2019.extra.PLAYER_TYPE", 0);
				// STATE must hold the exact name of a PlayerState constant; valueOf throws
				// otherwise.
				final AudioService.PlayerState playbackState = AudioService.PlayerState.valueOf(playbackStateStr);
				switch (playbackState) {
				case Stopped:
					// onStop clears seekBar, so a Stopped broadcast that arrives after a restart
					// looks the bar up again before resetting it.
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();

					// Avoid the "No current track" message being replaced by a
					// blank
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Preparing:
					// Preparing shows the service's now-playing text at once and puts the bar back
					// to zero, because the new track has no position yet; the pause button is
					// already shown at this stage.
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					// refreshPlayerUi rereads the duration and position from the service and
					// restarts the once-a-second progressUpdater chain.
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					// Paused is the only state here that starts the blinker.
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}
				// Every row is redrawn after any state change, so the per-row play markers follow
				// the service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.sampledev.aghanitorkia_2019.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position shares its unit with the bar's maximum, which refreshPlayerUi
					// sets from getDuration, and TimeFormat turns it into the label text; a
					// missing extra reads as 0.
					final int seekPosition = intent.getIntExtra("com.sampledev.aghanitorkia_2019.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			} else if ("com.sampledev.aghanitorkia_2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.sampledev.aghanitorkia_2019.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the no-track string. While the service is stopped,
				// a non-empty text becomes a blank title when statusText is set and differs from
				// the no-track string; when statusText is null or already the no-track string, the
				// text is shown as sent.
				if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
					nowPlaying = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)) {
					// Avoid the "No current track" message being replaced by
					// some garbage from the now-playing tag messing around
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.sampledev.aghanitorkia_2019.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.sampledev.aghanitorkia_2019.broadcast.ERROR".equals(action)) {
				// An ERROR broadcast puts its message in the title slot; without a message the
				// title is left as it was.
				final String errorTitle = intent.getStringExtra("com.sampledev.aghanitorkia_2019.extra.ERROR_MESSAGE");
				if (errorTitle != null) {
					setTrackTitle(errorTitle);
				}
			}
		}
	}

	// Brings the cache state of each playlist item in line with the files on
	// disk and with what the player is doing.
	final class TrackCacheTask extends AsyncTask {
		/**
		 * The activity this task reads from. It must be set before execute, because doInBackground
		 * dereferences it on its first line.
		 */
		Audio562768 activity;
		@Override
		protected void onCancelled() {
		}

		/**
		 * Walks the playlist on a background thread and reports, as a Boolean, whether any cache
		 * record was altered, so onPostExecute knows whether to redraw. With the audio service
		 * present it also starts queued downloads and marks the row being played or paused;
		 * without it only the on-disk checks run. It returns false at once when the playlist or
		 * the cache service is missing.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// Read once per pass: queued items start downloading only if downloads were
				// allowed when the pass began.
				final boolean networkAvailable = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					final boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, current is AudioItem.empty() rather
					// than the service's item; isCurrent is only acted on together with
					// isPlayingThisPlaylist below.
					final AudioItem current = (isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					boolean changed = false;
					final int count = activity.playlist.size();
					// isCancelled is checked before every item, so cancel(true) from onStop ends
					// the pass at the next item.
					for (int i = 0; (i < count) && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String itemUrl = item.uri;
							final boolean isCurrent = item.matches(current);
							if (activity.audioCacheService.isTracked(itemUrl)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
								// A record flagged as downloaded keeps the flag only while its
								// file is on disk; a null or empty file name, or a file that has
								// gone, clears the flag and counts as a change.
								if (cacheItem.downloaded) {
									// pinExists needs a non-empty file name whose cache path
									// exists.
									boolean pinExists = (activity.audioCacheService != null)
									                        && (cacheItem.fileName != null)
									                        && (cacheItem.fileName.length() > 0)
									                        && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))
									                                .exists());
									if (!pinExists) {
										activity.audioCacheService.setDownloaded(itemUrl, false);
										changed = true;
									}
								} else {
									// A record in state DOWNLOADED without the flag is settled
									// here: an existing file sets the flag, otherwise the state
									// drops to NONE. For example, fileName a.mp3 with a file at
									// getFilePath("a.mp3") becomes downloaded, while an empty
									// fileName becomes NONE. Both outcomes count as a change.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// Same test as pinExists: a non-empty file name and an
										// existing file at the cache path.
										boolean cacheExists = (activity.audioCacheService != null)
										                          && (cacheItem.fileName != null)
										                          && (cacheItem.fileName.length() > 0)
										                          && (new File(activity.audioCacheService
										                                  .getFilePath(cacheItem.fileName)).exists());
										if (cacheExists) {
											activity.audioCacheService.setDownloaded(itemUrl, true);
										} else {
											activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								final CacheItem.CacheState itemCacheState = cacheItem.state;
								// A QUEUED record starts its download only when downloads are
								// allowed and the item is downloadable and not a live stream.
								// Starting a download does not set changed, so on its own it
								// causes no redraw.
								if (networkAvailable && (itemCacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((itemCacheState == CacheItem.CacheState.PLAYING)
								               || (itemCacheState == CacheItem.CacheState.STREAMING)) {
									if (!isPlayingThisPlaylist || !isCurrent) {
										activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current row's state is then written from the service, whether or
							// not the cache tracks it: STREAMING or PLAYING while playing, PAUSED
							// while paused. The STOPPED step above skips this row, and this step
							// marks a change on every pass while playing or paused, so the list is
							// redrawn each time.
							if (isPlayingThisPlaylist && isCurrent) {
								AudioCacheService cacheService;
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheService = activity.audioCacheService;
										state = CacheItem.CacheState.STREAMING;
									} else {
										cacheService = activity.audioCacheService;
										state = CacheItem.CacheState.PLAYING;
									}
									cacheService.setItemState(itemUrl, state);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
					return new Boolean(changed);
				} else {
					// With no audio service bound, only the on-disk checks run: no downloads are
					// started and no play markers are touched.
					boolean changed = false;
					final int count = activity.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String itemUrl = item.uri;
							if (activity.audioCacheService.isTracked(itemUrl)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
								if (cacheItem.downloaded) {
									boolean pinExists = (activity.audioCacheService != null)
									                        && (cacheItem.fileName != null)
									                        && (cacheItem.fileName.length() > 0)
									                        && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))
									                                .exists());
									if (!pinExists) {
										activity.audioCacheService.setDownloaded(itemUrl, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean cacheExists = (activity.audioCacheService != null)
										                          && (cacheItem.fileName != null)
										                          && (cacheItem.fileName.length() > 0)
										                          && (new File(activity.audioCacheService
										                                  .getFilePath(cacheItem.fileName)).exists());
										if (cacheExists) {
											activity.audioCacheService.setDownloaded(itemUrl, true);
										} else {
											activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
					return new Boolean(changed);
				}
			} else if (activity.playlist != null) {
				final AudioCacheService cacheService = activity.audioCacheService;
			}
			// Reached when the playlist or the cache service is missing; false means no redraw.
			return new Boolean(false);
		}

		/**
		 * Redraws the list only when the pass changed something and was not cancelled.
		 * doInBackground returns a Boolean on every path, so the cast and the unboxing never see
		 * null.
		 */
		@Override
		protected void onPostExecute(Object result) {
			final Boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	// Purposes for the "selected track" operation, which can be done
	// when the permission checks are complete.
	private static final int WRITE_SETTINGS_PURPOSE_RINGTONE = 1;
	/**
	 * Each purpose is also passed as the request code of requestPermissions, and
	 * onRequestPermissionsResult maps it back to a RingtoneManager type, so the three values must
	 * stay distinct.
	 */
	private static final int WRITE_SETTINGS_PURPOSE_NOTIFICATION = 2;
	private static final int WRITE_SETTINGS_PURPOSE_ALARM = 3;

	/**
	 * Ids for showDialog: preparing the progress dialog starts the metadata fetch, and
	 * showTrackInfo later replaces it with the info dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	// Request code for the write-settings screen.
	private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

	// Context menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * Each menu entry is added with one of these as its group id and the track index as its item
	 * id, so onContextItemSelected switches on the group and reads the index back from getItemId.
	 */
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_CACHE_TRACK = 11;
	private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
	private static final int MENU_GROUP_CACHE_CANCEL = 13;
	private static final int MENU_GROUP_PLAYLIST_PLAY_TRACK = 14;
	private static final int MENU_GROUP_PLAYLIST_VIEW_TRACK = 15;
	private static final int MENU_GROUP_PLAYLIST_PAUSE_TRACK = 16;
	private static final int MENU_GROUP_PLAYLIST_STOP_TRACK = 17;
	private static final int MENU_GROUP_PLAYLIST_RESTART_TRACK = 18;
	private static final int MENU_GROUP_CACHE_DELETE = 19;

	/**
	 * The repeat and shuffle keys live in the shared file from getPrefs(). The list index, current
	 * track and player state live in this activity's getPreferences file. Renaming a key drops
	 * the stored value.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_PLAYER_STATE = "playerState";

	/**
	 * Keys written in onSaveInstanceState and read in onCreate; the pending track-info item uses
	 * the literal key GettingTrackInfo on both sides instead. A key changed on only one side loses
	 * that value on recreation.
	 */
	private static final String BUNDLE_STATUS_TEXT = "StatusText";
	private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
	private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.sampledev.aghanitorkia_2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.sampledev.aghanitorkia_2019.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's results while the activity is started. A loaded playlist is
	 * adopted and saved back, a failed load falls back to expanding from resources, an expanded
	 * playlist is adopted and ends the refresh spinner, and among errors only a failed expansion
	 * has an effect.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.sampledev.aghanitorkia_2019.Audio562768.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced. Unlike isPlayingThisPlaylist it
				// is also true when the service holds no playlist, so in that case too the new
				// list is handed to the service.
				boolean isPlayingThisPlaylist = (audioService != null)
				                                    && ((audioService.getPlaylist() == null) || audioService
				                                            .getPlaylist().isSameAs(playlist));
				// The stored repeat and shuffle settings replace whatever modes the loaded
				// playlist carried.
				final Playlist.RepeatMode repeatMode = loadRepeatMode();
				final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				final Playlist loadedPlaylist = Audio562768_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs before the adapter update, so a current index taken
					// from the service is already set when the rows are drawn.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// Writes the adopted playlist, with the stored modes applied, back through the
					// manager.
					savePlaylist();
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();

					// refreshPlayerUi does not start the blinker, so it is restarted here when the
					// service is paused on this playlist.
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.sampledev.aghanitorkia_2019.Audio562768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable stored playlist, the list is rebuilt from the resource arrays
				// instead.
				expandPlaylist();
			} else if ("com.sampledev.aghanitorkia_2019.Audio562768.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingThisPlaylist = (audioService != null)
				                                    && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = loadRepeatMode();
				final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				final Playlist expandedPlaylist = Audio562768_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner is hidden whether or not an expanded playlist was available.
				hideRefreshAction();
			} else if ("com.sampledev.aghanitorkia_2019.Audio562768.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.sampledev.aghanitorkia_2019.Audio562768.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusCode = intent.getStringExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					// STATUS must be the exact name of a PlaylistStatus constant, or valueOf
					// throws. Only ERROR_EXPANDING has an effect: it hides the spinner that
					// expandPlaylist showed.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Static, so every instance of this activity shares one helper.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	private static boolean enabled = true;
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing. It is
	 * compared with the no-track string to decide whether a new title may replace it, and it
	 * survives recreation through the Bundle.
	 */
	private String statusText;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Null until serviceConnection reports the service, and null again after onDestroy.
	 */
	private AudioService audioService;
	private TrackCacheTask trackCacheTask;
	private Playlist playlist;
	private PlaybackTask playbackTask;
	private PlayerType playerType = PlayerType.STREAM;

	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * Compared by isNewStreamUrl and saved under BUNDLE_LAST_BAD_HTML. It is volatile, so a write
	 * from any thread is seen on the main thread.
	 */
	volatile String lastBadStreamUrl;
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose track info is being fetched, or null when no fetch is pending. A non-null
	 * value saved under GettingTrackInfo makes onCreate treat track info as pending.
	 */
	AudioItem pendingTrackInfoItem;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * needRefreshAction keeps the refresh item in the options menu. refreshInProgress records a
	 * spinner request made before that menu existed, so onCreateOptionsMenu can replay it.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean playOnReady;
	private boolean refreshInProgress;
	private boolean retainingInstance;
	private int toolbarSwatch;
	/**
	 * -1 means not read yet; onCreate fills it from AppInfo, and share text falls back to the app
	 * name for this id.
	 */
	int appId = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;

	/**
	 * If the options menu has not been built yet, the request is stored in refreshInProgress and
	 * replayed by onCreateOptionsMenu; the flag is also saved across recreation.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	/**
	 * Starting colors only: applyThemeColors replaces both in onCreate and again when the toolbar
	 * swatch is ready.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * The track index from the AutoPlayTrack intent extra, or -1 for none. It is used once, by
	 * whichever of onServiceConnected and refreshPlaylistAdapter first has both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Purpose and track index carried across the permission dialogs and the system settings
	 * screen; -1 means none. Every denial or cancel path sets both back to -1, and
	 * onActivityResult resumes only when both are set.
	 */
	private int pendingPurpose = -1;
	private int pendingIndex = -1;
	/**
	 * serviceBinding is set as soon as bindService is called, and serviceBound once the connection
	 * arrives. onStart skips binding if either is set, and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder hands over the service through serviceRef. After the UI refresh the two
			// playlists are reconciled: an empty service playlist is replaced by this one, a
			// matching service playlist replaces this one so both share one current index and
			// state, and a different one is left alone.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();

			if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if ((playlist != null) && (audioService != null)) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A pending AutoPlayTrack takes priority over playOnReady, and each is cleared
				// once used. For example, with autoPlayTrack 3 the service plays track 3 and
				// autoPlayTrack goes back to -1.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playOnReady = false;
				} else if (playOnReady) {
					playTrackAt(0);
					playOnReady = false;
				}
			}
			// The indicators show the stored modes, not the service's.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Once this is set, TrackCacheTask and the cache menu actions call the service
			// directly instead of sending it DOWNLOAD or DELETE intents.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio562768_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The playback task is dropped together with the cache connection.
			playbackTask = null;
		}
	};

	/**
	 * Each tick flips the current-time view between visible and invisible. stopBlinking stops it
	 * and leaves the view visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// blinkVisible starts false, so the first tick hides the view, the next shows it,
				// and the ticks keep alternating.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	/**
	 * Updates the bar and the time label, then posts itself again one second later for as long as
	 * the service reports playing. The chain ends once the service stops playing or onStop clears
	 * seekBar. A position of -1 means none and shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ((audioService != null) && (seekBar != null)) {
				final int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormat.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Created on the main thread together with the activity, so runnables posted to it, such as
	 * those from showTrackInfo, run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();

	private int displayRotation = -1;

	// Used when sharing also
	private String describeTrack(AudioItem audioItem) {
		// Builds the share text for one item: the title, then whichever of album, artist and year
		// are set, in that order, inside parentheses, then the uri for a remote item. With no
		// title the uri is used alone. For example, title Song, album B, artist A and no year give
		// Song (B, A). Every path wraps the result in the listening_to string.
		String trackInfo = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0)) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean isAlbum = (album != null) && (album.length() > 0);
				boolean isArtist = ((artist != null) && (artist.length() > 0));
				boolean isYear = ((year != null) && (year.length() > 0));
				if (isAlbum || isArtist || isYear) {
					trackInfo = title + " (";
					if (isAlbum) {
						trackInfo += album;
						if (isArtist) {
							trackInfo += ", " + artist;
						}
						if (isYear) {
							trackInfo += ", " + year;
						}
					} else if (isArtist) {
						trackInfo += artist;
						if (isYear) {
							trackInfo += ", " + year;
						}
					} else if (isYear) {
						trackInfo += year;
					}
					trackInfo += ")";
				} else {
					trackInfo = title;
				}
				// For a remote item the uri is appended, after a space when text is already
				// present.
				if (audioItem.isRemote()) {
					if (trackInfo.length() > 0) {
						trackInfo += " ";
					}
					trackInfo += audioItem.uri;
				}
			} else {
				title = audioItem.uri;
				if ((title != null) && (title.length() > 0)) {
					trackInfo = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackInfo);
	}

	/**
	 * WRITE_EXTERNAL_STORAGE must be granted before the sound is set. If it is missing, the
	 * purpose is sent as the request code, after a rationale dialog or straight away, and
	 * onRequestPermissionsResult finishes with pendingIndex. If it is granted, the matching sound
	 * type is set now and the pending values are cleared.
	 */
	private void setSoundWithPermission(int purpose, int index) {
		pendingPurpose = purpose;
		pendingIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
		        != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
				        new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int which) {
						        switch (which) {
						        case Dialog.BUTTON_POSITIVE:
							        // The dialog answers later, so the request code comes from
							        // pendingPurpose, which still holds the purpose stored on
							        // entry.
							        ActivityCompat.requestPermissions(Audio562768.this,
							                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
							                pendingPurpose);
							        break;
						        case Dialog.BUTTON_NEGATIVE:
							        pendingPurpose = -1;
							        pendingIndex = -1;
							        break;
						        default:
							        pendingPurpose = -1;
							        pendingIndex = -1;
							        break;
						        }
					        }
				        }, new DialogInterface.OnCancelListener() {
					        @Override
					        public void onCancel(DialogInterface dialog) {
						        pendingPurpose = -1;
						        pendingIndex = -1;
					        }
				        });
			} else {
				ActivityCompat.requestPermissions(Audio562768.this,
				        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, purpose);
			}
		} else {
			// An unknown purpose sets nothing, but the pending values are still cleared.
			switch (purpose) {
			case WRITE_SETTINGS_PURPOSE_RINGTONE:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case WRITE_SETTINGS_PURPOSE_NOTIFICATION:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case WRITE_SETTINGS_PURPOSE_ALARM:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPurpose = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Return from the system write-settings screen. The result code is ignored and
	 * canWriteSettings is asked again; if writing is now allowed, the stored request goes on to
	 * the storage permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PERMISSIONS_REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if ((pendingPurpose != -1) && (pendingIndex != -1)) {
					setSoundWithPermission(pendingPurpose, pendingIndex);
				}
			} else {
				pendingPurpose = -1;
				pendingIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks the playlist manager service to load the stored playlist file, passing the maximum age
	 * in milliseconds; the outcome comes back to PlaylistManagerReceiver. Callers pass either
	 * 86400000, which is 24 hours, or 0.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent intent = new Intent(
		        "com.sampledev.aghanitorkia_2019.Audio562768.PlaylistManager.action.LOAD", /*uri*/null, this,
		        Audio562768_PlaylistManager.class);
		intent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.FILENAME", "Audio562768_playlist.json");
		intent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Returns the fixed string audio_event.
	 */
	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Display name of a RingtoneManager type, used in messages. Only the three types used in this
	 * class are accepted; any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	/**
	 * The request code is the purpose stored by setSoundWithPermission, and the index comes from
	 * pendingIndex. An empty result array or a denial sets nothing. For example, code 1 with a
	 * grant sets the track at pendingIndex as the ringtone. The pending values are cleared on
	 * every path, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
	        int[] grantResults) {
		switch (requestCode) {
		case WRITE_SETTINGS_PURPOSE_RINGTONE: {
			if ((grantResults.length > 0)
			        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case WRITE_SETTINGS_PURPOSE_NOTIFICATION: {
			if ((grantResults.length > 0)
			        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case WRITE_SETTINGS_PURPOSE_ALARM: {
			if ((grantResults.length > 0)
			        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPurpose = -1;
		pendingIndex = -1;
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid and that the item is not a live stream; a ringtone also needs a phone. Any failed
	 * check shows a long toast. Otherwise SetRingtoneService gets the item, the playlist folder
	 * and the type, and it answers with the broadcasts SetRingtoneReceiver listens for.
	 */
	private void setAsSound(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
						        getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
						        Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.sampledev.aghanitorkia_2019.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.sampledev.aghanitorkia_2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.sampledev.aghanitorkia_2019.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
			        Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Moves the playlist's current index, then plays the adapter's item at the same index. Nothing
	 * is sent when the adapter has no item there or no service is set, but the index has still
	 * moved. The track goes out as the TRACK_INDEX extra; if the service is not bound yet it is
	 * bound with the same intent, otherwise the bar is refreshed.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem audioItem = (adapter != null ? adapter.getItem(trackIndex)
		                        : null);
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), /*uri*/null, this,
			        audioService.getClass());
			// The real track goes in the TRACK_INDEX extra; startPosition on the service is left at
			// 0.
			intent.putExtra("com.sampledev.aghanitorkia_2019.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached view makes the next refreshPlayerUi take the now-playing text as
			// the new title.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	// Adopts the service's current position for a playlist that matches the one it is playing,
	// then hands the playlist to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing when the service or newPlaylist is null. If the service holds no playlist,
		// newPlaylist is handed over as it is.
		if ((audioService != null) && (newPlaylist != null)) {
			final Playlist playingPlaylist = audioService.getPlaylist();
			if (playingPlaylist != null) {
				Playlist.prepare();
				// When the service's playlist equals the activity's playlist field, only the
				// player state is copied. Otherwise the service must be playing the same list as
				// newPlaylist, or the method returns without handing it over.
				if (!playingPlaylist.isEqualTo(playlist)) {
					if (!playingPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Recovers the playing index: the service playlist's index is kept if its item
					// is the service's current item; otherwise the current item is looked up in
					// newPlaylist, first as an item and then by uri. For example, if index 4 holds
					// another item and the current item sits at index 2 of newPlaylist,
					// newPlaylist's current index becomes 2. An index of -1 is not applied.
					int playingIndex = playingPlaylist.getCurrentIndex();
					if ((playingIndex == -1)
					        || !AudioItem.areSame(playingPlaylist.getItem(playingIndex),
					                audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							playingIndex = newPlaylist.indexOf(current);
							if (playingIndex == -1) {
								playingIndex = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							playingIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(playingIndex)) {
						newPlaylist.setCurrentIndex(playingIndex);
					}
				}
				// The copied state is what savePlaylistState later stores under PREF_PLAYER_STATE.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			// startPosition is reset to 0 every time a playlist is handed to the service. The same
			// pair of steps recurs wherever setPlaylist is called, and the real track is sent as
			// the TRACK_INDEX extra instead.
			audioService.startPosition = 0;
		}
	}

	/**
	 * The bootstrap playlist is published as current before the service starts, using the same
	 * name and id as the resource-built playlist in onCreate.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.sampledev.aghanitorkia_2019.Audio562768.PlaylistManager.action.EXPAND", /*uri*/null,
		        getApplicationContext(), Audio562768_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio562768/playlist_1002373_874324_562768";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.id = getClass().getName();
		final Playlist bootstrapPlaylist = builder.build();
		Audio562768_PlaylistManager.setCurrentPlaylist(bootstrapPlaylist);
		// These are the same four resource arrays that onCreate reads to build a playlist that
		// needs no expansion.
		intent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio562768_track_files);
		intent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio562768_track_titles);
		intent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		        R.array.Audio562768_track_descriptions);
		intent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio562768_track_types);
		intent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.FILENAME", "Audio562768_playlist.json");
		intent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays until an EXPANDED or ERROR_EXPANDING broadcast, or onStop, hides it.
		showRefreshAction();
	}

	/**
	 * The adapter is created on the first call and only re-pointed after that. The saved scroll
	 * index from getPreferences defaults to 0.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio562768));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		// Autoplay waits until this point because playTrackAt reads the item from the adapter that
		// was just set.
		if ((playlist != null) && (audioService != null)) {
			boolean isPlayingThisPlaylist;
			// A pending autoplay starts only if the service is stopped, or is paused on a different
			// playlist. The request is consumed either way.
			if (autoPlayTrack >= 0) {
				isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
				        || (audioService.isPaused() && !isPlayingThisPlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				playOnReady = false;
			} else if (playOnReady) {
				isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
				        || (audioService.isPaused() && !isPlayingThisPlaylist)) {
					playTrackAt(0);
				}
				playOnReady = false;
			}
		}
	}

	/**
	 * One preferences file holds the repeat and shuffle modes; renaming it loses both stored
	 * values.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.obneren.aghanitorkia_2019.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored shuffle mode, or SEQUENTIAL when none is stored. A stored string must name
	 * a ShuffleMode constant, since valueOf throws otherwise and never returns null, so the
	 * fallbacks below run only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			String mode = sp.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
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
	 * Same scheme as loadShuffleMode, with OFF as the default.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			String mode = sp.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(mode);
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
	 * Stores the first fully visible row, saving -1 (none visible) as 0, plus the playlist's
	 * player state and current index when there is a playlist. Called from onPause and before a
	 * refresh.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, listIndex);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service and the playlist are both set and the service plays a playlist
	 * that isSameAs this one.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null)
		           && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Below VERSION_CODES.M there is no runtime check for writing system settings, so this returns
	 * true there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Looks the seek bar up again on each call and returns when the layout has none. For this
	 * playlist it sets the bar's range to the duration, shows the position and total time,
	 * restarts progressUpdater while playing and installs the seek listener; otherwise it resets
	 * the bar to a disabled, idle state with the no-track title.
	 */
	private void refreshPlayerUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if ((audioService != null) && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when no view is cached, no text is known or the
				// no-track string is showing, so an error message or a title set by a broadcast
				// stays.
				if ((trackTitleView == null) || (statusText == null)
				        || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormat.format(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				// A duration of -1 shows 0:00.
				setTotalTimeText((duration != -1) ? TimeFormat.format(duration) : "0:00");
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// A new listener is installed on each refresh. Only user drags seek, and only while
			// the service plays this playlist, but the time label follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && (audioService != null)) {
						if (isPlayingThisPlaylist()) {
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
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The intent carries only the file name; the playlist itself goes through setCurrentPlaylist,
	 * which is called before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.sampledev.aghanitorkia_2019.Audio562768.PlaylistManager.action.SAVE", /*uri*/null, this,
		        Audio562768_PlaylistManager.class);
		intent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.FILENAME", "Audio562768_playlist.json");
		Audio562768_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stops blinking only once the time view has been looked up, and then leaves the view visible.
	 */
	private void stopBlinking() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative indices are ignored.
	 */
	@Override
	public void onTrackClick(int index) {
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * An invalid index leaves the menu empty. Each entry carries the track index as its item id.
	 * The ringtone entry also needs a phone, matching the check in setAsSound.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if ((playlist != null) && playlist.isValidIndex(index)) {
			final AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0,
				        R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * A missing telephony service is treated as a phone; only PHONE_TYPE_NONE counts as no phone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio562768_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and plays its current index, or 0 without a playlist;
	 * nothing happens before the service connects. Prev and next go to the service when it plays
	 * this playlist; otherwise only the local current index moves and the list is redrawn.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), /*uri*/null, this,
					        audioService.getClass());
					intent.putExtra("com.sampledev.aghanitorkia_2019.extra.TRACK_INDEX",
					        (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYER_TYPE", 0);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), /*uri*/null, this,
					        audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), /*uri*/null, this,
					        audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), /*uri*/null, this,
					        audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), /*uri*/null, this,
					        audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				// Shuffle toggles between SEQUENTIAL and SHUFFLE.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					        getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					        getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				// Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
					        getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
					        getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * The item id is the track index, and -1 goes to super. Handled groups return true even when a
	 * check stops the action. The three sound groups first need the write-settings grant, then the
	 * storage permission in setSoundWithPermission.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
			case MENU_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(WRITE_SETTINGS_PURPOSE_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(WRITE_SETTINGS_PURPOSE_RINGTONE, index);
					}
				}
				break;
			case MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(WRITE_SETTINGS_PURPOSE_NOTIFICATION, index);
					} else {
						requestWriteSettingsPermission(WRITE_SETTINGS_PURPOSE_NOTIFICATION, index);
					}
				}
				break;
			case MENU_GROUP_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(WRITE_SETTINGS_PURPOSE_ALARM, index);
					} else {
						requestWriteSettingsPermission(WRITE_SETTINGS_PURPOSE_ALARM, index);
					}
				}
				break;
			case MENU_GROUP_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String trackInfo = describeTrack(audioItem);
							if (trackInfo.length() == 0) {
								trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			// Downloads the item and then plays it. The play intent carries the index, the
			// playlist id and the manager prefix, plus a second PendingIntent that loads the
			// playlist file. Each PendingIntent gets a new request code from IdGenerator, so it
			// does not reuse an earlier PendingIntent built from an equal intent.
			case MENU_GROUP_CACHE_TRACK:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && audioItem.isDownloadable()
					        && !audioItem.type.isLiveStream()) {
						final int pendingIntentRequestCode = IdGenerator.next();
						final Playlist intentPlaylist = playlist;
						final String title = audioItem.title;
						final Intent playIntent = new Intent("com.sampledev.aghanitorkia_2019.audio.action.PLAY", /*uri*/null,
						        this, AudioService.class);
						playIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYER_TYPE", 0);
						if (intentPlaylist != null) {
							playIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYLIST_ID", intentPlaylist.id);
						}
						playIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYLIST_MANAGER_PREFIX",
						        Audio562768_PlaylistManager.getPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.TITLE", title);
						}
						final Intent managerIntent = Audio562768_PlaylistManager.createLoadIntent(this,
						        "Audio562768_playlist.json");
						PendingIntent loadPendingIntent = PendingIntent.getService(this,
						        IdGenerator.next(), managerIntent, 0);
						playIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
						final PendingIntent playPendingIntent = PendingIntent.getService(this,
						        pendingIntentRequestCode, playIntent, 0);
						if (playPendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
							} else {
								// Without a bound cache service, the same request goes out as a
								// DOWNLOAD intent with autoplay on.
								final Intent cacheIntent = new Intent(
								        "com.example.aghanitorkia_2019.AudioCache.action.DOWNLOAD", /*uri*/null,
								        getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.example.aghanitorkia_2019.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.example.aghanitorkia_2019.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.example.aghanitorkia_2019.extra.AUTOPLAY_INTENT",
								        playPendingIntent);
								startService(cacheIntent);
							}
							buildEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
							        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case MENU_GROUP_CACHE_DOWNLOAD:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && audioItem.isDownloadable()
					        && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							final Intent intent = new Intent(
							        "com.example.aghanitorkia_2019.AudioCache.action.DOWNLOAD", /*uri*/null,
							        getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.example.aghanitorkia_2019.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.example.aghanitorkia_2019.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case MENU_GROUP_CACHE_CANCEL:
				if ((playlist != null) && (audioCacheService != null)) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case MENU_GROUP_CACHE_DELETE:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							final Intent intent = new Intent(
							        "com.example.aghanitorkia_2019.AudioCache.action.DELETE", /*uri*/null,
							        getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.example.aghanitorkia_2019.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			case MENU_GROUP_PLAYLIST_PLAY_TRACK:
			case MENU_GROUP_PLAYLIST_VIEW_TRACK:
				playTrackAt(index);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause, stop and restart act only when this track is the current one in the playlist
			// the service is playing.
			case MENU_GROUP_PLAYLIST_PAUSE_TRACK:
				if ((audioService != null) && (playlist != null)) {
					final boolean isPlayingThisTrack = (playlist.isSameAs(audioService.getPlaylist()))
					                                        && playlist.isCurrentIndex(index);
					if (isPlayingThisTrack) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getPauseAction(), /*uri*/null, this,
						        audioService.getClass());
						startService(intent);
					}
				}
				break;
			case MENU_GROUP_PLAYLIST_STOP_TRACK:
				if ((audioService != null) && (playlist != null)) {
					final boolean isPlayingThisTrack = (playlist.isSameAs(audioService.getPlaylist()))
					                                        && playlist.isCurrentIndex(index);
					if (isPlayingThisTrack) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getStopAction(), /*uri*/null, this,
						        audioService.getClass());
						startService(intent);
					}
				}
				break;
			case MENU_GROUP_PLAYLIST_RESTART_TRACK:
				if ((audioService != null) && (playlist != null)) {
					boolean isPlayingThisTrack = (playlist.isSameAs(audioService.getPlaylist()))
					                                 && playlist.isCurrentIndex(index);
					boolean changed = false;
					if (isPlayingThisTrack) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						// Restart seeks the playing track to 0. For any other track only the
						// cached progress is reset, and only if the cache service is bound.
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						changed = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
							changed = true;
						}
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Sets up the play bar and the list, restores saved fields, then gets a playlist. When the
	 * manager is idle, an expandable playlist is loaded from its file and a fixed one is built
	 * from the resource arrays at once; when the manager is busy, its broadcast brings the
	 * playlist later. Playback waits for onStart to bind the service.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent;
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio562768_activity_title);
		ViewStub pane = findViewById(R.id.music_controls);
		if (pane != null) {
			pane.setLayoutResource(R.layout.music_controls);
			pane.setInflatedId(View.NO_ID);
			// The stub must be inflated before the buttons are looked up below, or findViewById
			// would miss them. setInflatedId(View.NO_ID) keeps the id the layout gives its
			// root.
			View paneView = pane.inflate();
			if (paneView == null) {
				pane.setVisibility(View.GONE);
			}
		}

		// playButton and pauseButton are kept in fields for updatePlayPauseButtons; the other
		// buttons only need their listener.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appId == -1) {
			appId = AppInfo.getAppId(this);
		}

		boolean trackInfoPending = false;
		// Track info counts as pending when the dialog was showing or a fetch was in flight.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			trackInfoPending = showingTrackInfo;
			lastBadStreamUrl = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
		}

		intent = getIntent();
		if (intent != null) {
			// -1 means no track is started automatically.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playOnReady = false;
		if (!Audio562768_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				    R.array.Audio562768_track_types,
			        R.array.Audio562768_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is 86400000 ms, one day, on a normal start, and 0 when track
				// info was showing or pending.
				loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio562768/playlist_1002373_874324_562768";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
					    R.array.Audio562768_track_files,
					    R.array.Audio562768_track_titles,
					    R.array.Audio562768_track_descriptions,
					    R.array.Audio562768_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = loadShuffleMode();
				resourceBuilder.repeatMode = loadRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start both flags come from whether the resource playlist is
				// expandable; after recreation the restored values stand.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					    R.array.Audio562768_track_types,
				        R.array.Audio562768_track_files);
			}
			if (Audio562768_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// File sounds use media channel
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 selects the theme's contrast color until onToolbarSwatchReady supplies a color.
		applyThemeColors(-1);
	}

	/**
	 * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog to fill, and
	 * closing it clears showingTrackInfo. Cancelling the progress dialog cancels the running fetch
	 * and removes the dialog, so the next showDialog builds it again; with no fetch running, the
	 * cancel does nothing more.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog progressDialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
			        .setView(trackInfoView)
			        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
					        showingTrackInfo = false;
				        }
			        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
				        @Override
				        public void onCancel(DialogInterface dialog) {
					        showingTrackInfo = false;
				        }
			        }).create();
		case DIALOG_TRACK_INFO_PROGRESS:
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Share is pinned to the action bar when enabled. The refresh item stays only when
	 * needRefreshAction is set, and a spinner requested earlier is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The service binding is released in onStop; here the fetch is cancelled and references are
	 * dropped.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Mode items set handled to false, so super.onOptionsItemSelected also sees them. Refresh
	 * saves the list position before expanding.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		boolean handled = true;
		switch (itemId) {
		case R.id.refresh:
			// Save the playlist state and restore it after refresh
			savePlaylistState();
			expandPlaylist();
			buildEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), /*uri*/null, this,
				        audioService.getClass());
				startService(intent);
			}
			break;
		// Share prefers the service's now-playing text plus the uri of a remote item, then the
		// playlist's current item, then the app name.
		case R.id.share: {
			String trackInfo = "";
			if ((audioService != null) && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if ((nowPlaying != null) && (nowPlaying.length() > 0)
				        && !nowPlaying.equals(getString(R.string.no_track))) {
					trackInfo = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if ((audioItem != null) && audioItem.isRemote()) {
					if (trackInfo.length() > 0) {
						trackInfo += " ";
					}
					trackInfo += audioItem.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				AudioItem audioItem = playlist.getCurrentItem();
				trackInfo = describeTrack(audioItem);
			}
			if (trackInfo.length() == 0) {
				trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
			startActivity(intent);
			break;
		}
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Saves the list position and player state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * For the info dialog the title is always filled, and each of artist, album, year, stream
	 * details and description shows its heading, divider and text only when the value is
	 * non-empty. For the progress dialog this starts the metadata fetch that ends in
	 * showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView title = trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					title.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
					        : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
						                                  .findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the text has been laid out,
							// restoring the saved position.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				// A live stream's details are read by DownloadManager unless its uri matches the
				// last failed one.
				if (audioItem.type.isLiveStream()) {
					// A stream whose metadata fetch failed last time is shown without fetching again
					if (isNewStreamUrl(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;
						DownloadManager fetchTask = new DownloadManager(new TrackMetadataListener(this, audioItem));
						trackInfoTask = fetchTask;
						fetchTask.execute(new String[] { audioItem.uri });
					} else {
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = audioItem;
					TrackInfoCallback listener = new TrackInfoReceiver(this, audioItem);
					if (audioItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						trackInfoTask = assetTask;
						try {
							String assetPath = audioItem.uri;
							// Asset paths are relative to the playlist folder: folder music and
							// uri a.mp3 open music/a.mp3.
							if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder)) {
								assetPath = playlist.folder + "/" + assetPath;
							}
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
							assetTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
						} catch (IOException exception) {
							// On an open failure the dialog is still shown, without tags. It is
							// posted so it runs after onPrepareDialog returns.
							exception.printStackTrace();
							// Just go with the existing track info we already have--no artist/album/year
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new ShowDefaultTrackInfo(this, audioItem));
							}
						}
					} else {
						// Other items are read from their uri by FileMetadataTask.
						FileMetadataTask itemTask = new FileMetadataTask(listener);
						trackInfoTask = itemTask;
						itemTask.execute(new String[] { audioItem.uri });
					}
				}
			} else {
				// Something weird happened--close the dialog
				if (mainHandler != null) {
					mainHandler.post(new TrackInfoFailure(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu radio items that match the stored modes each time the menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			SubMenu subMenu = shuffleModeMenu.getSubMenu();
			if (subMenu != null) {
				MenuItem modeMenuItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
				                        : R.id.shuffle_mode_on);
				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu subMenu = repeatModeMenu.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode repeatMode = loadRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				}
				MenuItem modeMenuItem = subMenu.findItem(itemId);
				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only for an expandable playlist: a manager status of EXPANDED runs the expansion again, and
	 * SAVED reloads the file with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio562768_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * retainingInstance is set here and cleared in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll position is read only while the info dialog is showing; otherwise no value is
	 * saved and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString(BUNDLE_LAST_BAD_HTML, lastBadStreamUrl);
		outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
		outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(BUNDLE_STATUS_TEXT, statusText);
	}

	/**
	 * Reads the player type, binds the audio service unless a bind is done or under way, and
	 * registers each of the three receivers once. refreshPlayerUi shows the idle bar until the
	 * connection arrives.
	 */
	@Override
	protected void onStart() {
		Intent intent;
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			intent = new Intent(
					"com.sampledev.aghanitorkia_2019.audio.action.START", /*uri*/null, this,
			        AudioService.class);
			intent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.sampledev.aghanitorkia_2019.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter(
					"com.sampledev.aghanitorkia_2019.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.sampledev.aghanitorkia_2019.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.sampledev.aghanitorkia_2019.Audio562768.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.sampledev.aghanitorkia_2019.Audio562768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.sampledev.aghanitorkia_2019.Audio562768.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.sampledev.aghanitorkia_2019.Audio562768.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.sampledev.aghanitorkia_2019.Audio562768.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		refreshPlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, stops the
	 * cache task, then unbinds and unregisters. Clearing trackTitleView and seekBar forces fresh
	 * lookups after the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio562768_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (trackCacheTask != null) {
			trackCacheTask.cancel(true);
			trackCacheTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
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
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A swatch of -1 leaves the pane color unchanged; the colors are recomputed either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int colorPrimary) {
		if (swatch != -1) {
			toolbarSwatch = swatch;
			LinearLayout pane = findViewById(R.id.music_controls);
			if (pane != null) {
				pane.setBackgroundColor(toolbarSwatch);
			}
		}
		applyThemeColors(colorPrimary);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The active color is the toolbar theme's contrast color when colorPrimary is -1, and
	 * colorPrimary otherwise. The inactive color is derived from it through the toolbar theme, or
	 * equals it when no toolbar theme resolves. Shuffle and repeat get the inactive tint here, and
	 * updateShuffleIndicator and updateRepeatIndicator recolor them by mode.
	 */
	private void applyThemeColors(int colorPrimary) {
		if (colorPrimary == -1) {
			int resId = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				Context themeContext = ThemeAttrs.getTheme(this, resId);
				activeColor = ThemeAttrs.getContrastColor(themeContext);
			}
		} else {
			activeColor = colorPrimary;
		}
		inactiveColor = activeColor;
		int resId = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			Context themeContext = ThemeAttrs.getTheme(this, resId);
			inactiveColor = ThemeAttrs.getIndicatorColor(themeContext, activeColor);
		}
		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Looks the view up once and keeps it; onStop does not clear it.
	 */
	private void setCurrentTimeText(String currentTimeText) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}

	/**
	 * Applies the mode to the service and the playlist, updates the indicator and stores the mode.
	 * Menu callers pass a null label, so only button clicks show a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeLabel) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if ((modeLabel != null) && (modeLabel.length() > 0)) {
			showToast(modeLabel);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			switch (repeatMode) {
			// OFF is drawn in the inactive color; ONE_TRACK and ALL_TRACKS use the active color.
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Only switching to SHUFFLE reorders; switching back to SEQUENTIAL changes the mode alone. The
	 * service's playlist is shuffled as well unless its order already matches this one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String modeLabel) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// If the playlists are the same, they'll already have the same shuffle
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if ((modeLabel != null) && (modeLabel.length() > 0)) {
			showToast(modeLabel);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (shuffleMode) {
			// SEQUENTIAL resets the icon and uses the inactive color. SHUFFLE keeps the current icon
			// and uses the active color.
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setTotalTimeText(String totalTimeText) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}

	/**
	 * statusText is updated even when no view is found, so the Bundle and the no-track checks see
	 * the latest title.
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

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
	                                  DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
		                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only while this playlist is playing; in every other case the play
	 * button shows. Once both are found, exactly one of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for null and for the last stream whose fetch failed; any other uri counts as new.
	 */
	private boolean isNewStreamUrl(String url) {
		return ((url != null) && !url.equals(lastBadStreamUrl));
	}

	/**
	 * Opens the system write-settings screen for this package, and the answer comes back through
	 * onActivityResult with PERMISSIONS_REQUEST_WRITE_SETTINGS. Declining or cancelling clears the
	 * pending request.
	 */
	private void requestWriteSettingsPermission(int purpose, int index) {
		pendingPurpose = purpose;
		pendingIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
		        new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
				        switch (which) {
				        case Dialog.BUTTON_POSITIVE:
					        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					        intent.setData(Uri.parse("package:com.obneren.aghanitorkia_2019"));
					        startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
					        break;
				        case Dialog.BUTTON_NEGATIVE:
					        pendingPurpose = -1;
					        pendingIndex = -1;
					        break;
				        default:
					        pendingPurpose = -1;
					        pendingIndex = -1;
					        break;
				        }
			        }
		        }, new DialogInterface.OnCancelListener() {
			        @Override
			        public void onCancel(DialogInterface dialog) {
				        pendingPurpose = -1;
				        pendingIndex = -1;
			        }
		        });
	}

	/**
	 * One Toast is reused, so quick mode changes replace its text instead of queueing more toasts.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Clears the fetch state, then posts the UI work to mainHandler so it runs on the main thread
	 * whichever thread calls this. The progress dialog is replaced by the info dialog, filled from
	 * the item and, for stream metadata, the listener figures. Artist, album and year are cleared,
	 * so those sections stay hidden.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					String paragraphSeparator = System.getProperty("line.separator");
					String shoutcastInfo;
					// TrackMetadata.empty() is compared by identity, so only that instance counts as no
					// metadata. A real track's song title is appended after two line separators,
					// and the stream status and listener counts go into the shoutcast section.
					if ((metadata != null) && (metadata != TrackMetadata.empty())) {
						// For example, title Radio with metadata title Live gives Radio, two line
						// separators, then Live.
						trackInfoTitle = audioItem.title;
						if (metadata.getTitle().length() > 0) {
							trackInfoTitle += paragraphSeparator + paragraphSeparator
							                      + metadata.getTitle();
						}
						// A non-zero online value selects the online status string.
						shoutcastInfo = getString(metadata.online != 0 ? R.string.metadata_status_online
						                    : R.string.metadata_status_offline)
						                    + paragraphSeparator
						                    + getString(R.string.metadata_current_listeners,
						                            Integer.valueOf(metadata.currentListeners),
						                            Integer.valueOf(metadata.uniqueListeners)) + paragraphSeparator
						                    + getString(R.string.metadata_peak_listeners,
						                            Integer.valueOf(metadata.peakListeners)) + paragraphSeparator
						                    + getString(R.string.metadata_max_listeners,
						                            Integer.valueOf(metadata.maxListeners)) + paragraphSeparator
						                    + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
					} else {
						trackInfoTitle = audioItem.title;
						shoutcastInfo = "";
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewStreamUrl(audioItem.uri);
				}
			});
		}
	}
}
