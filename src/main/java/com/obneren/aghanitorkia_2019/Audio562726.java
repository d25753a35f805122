/*
 * Shows one fixed playlist, drives playback through a bound AudioService, and turns tracks into
 * ringtone, notification or alarm sounds or shared text. The playlist is built straight from
 * resource arrays. When those arrays call for expansion, a separate playlist manager service loads
 * or expands it and answers with local broadcasts; a loaded or expanded result replaces the
 * playlist, is pushed to the audio service and redraws the list. Commands go to the service as
 * intents, and state, position and now-playing text come back as broadcasts that update the seek
 * bar, time labels, title and play/pause buttons. The service binding and the receivers live from
 * onStart to onStop, and shuffle and repeat choices persist in shared preferences so they outlive
 * each reload. Track info and ringtone actions are multi-step flows carried across dialogs,
 * permission prompts and recreation by the pending fields and the saved instance state.
 */
package com.obneren.aghanitorkia_2019;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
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
import android.support.v7.widget.RecyclerView.Adapter;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.obneren.aghanitorkia_2019.AudioService.PlayerState;
import com.obneren.aghanitorkia_2019.CacheItem.CacheState;
import com.obneren.aghanitorkia_2019.Playlist.RepeatMode;
import com.obneren.aghanitorkia_2019.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the control-bar click listener and both playlist adapter callbacks, so the adapter
 * reports taps and context menus back here with a track index.
 */
public class Audio562726 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
			PlaylistAdapter.TrackContextMenuListener {

	/**
	 * Last text put into the track title label. Compared against the no_track string to decide
	 * whether the title may be replaced, and saved across recreation.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Background pass that reconciles cache records with files; onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied after
	 * the dialog is filled.
	 */
	int trackInfoScrollY;
	/**
	 * The track info texts are written by showTrackInfo, read by onPrepareDialog and kept across
	 * recreation; a null or empty one hides its section of the dialog.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched. When non-null, the progress dialog resumes the fetch after
	 * recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task; it is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * volatile, so a value written on one thread is visible to reads on another. A live stream
	 * whose uri equals this value skips the fetch and gets empty info.
	 */
	volatile String lastBadStreamUrl;
	/**
	 * True when the resource arrays need the playlist manager; it gates saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the service and the playlist are present, and the
	 * flag is then cleared.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;
	/**
	 * Records that the refresh spinner was asked for before the menu item existed;
	 * onCreateOptionsMenu replays the request.
	 */
	private boolean progressPending;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item from the menu.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog is up; its OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private PlaybackTask pendingRequest;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Resolved in onCreate and used only to name the app in the fallback share text.
	 */
	int appId;
	/**
	 * Carry a ringtone request (1 ringtone, 2 notification, 3 alarm) and its track across dialogs,
	 * the settings screen and the permission prompt; -1 means none.
	 */
	private int pendingRequestCode;
	private int pendingTrackIndex;
	private int toolbarColor;
	private Toast toast;
	/**
	 * themeColor tints the main controls and the active indicators, secondaryColor the inactive
	 * ones; applyThemeColors recomputes both.
	 */
	private int themeColor;
	private int secondaryColor;
	/**
	 * serviceBound turns true on connection, and serviceBinding stays true from bindService until
	 * onStop, so onStart and playTrack do not bind twice.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	/**
	 * Each flag gates one context menu entry and its action; all start true.
	 */
	private boolean ringtoneMenuEnabled;
	private boolean notificationMenuEnabled;
	private boolean alarmMenuEnabled;
	private boolean shareMenuEnabled;
	private boolean shareActionVisible;
	/**
	 * Visibility the blink runnable applies next; it flips on every run.
	 */
	private boolean timeBlinkVisible;
	/**
	 * Created in the constructor with no looper argument, so it posts to the thread that built the
	 * activity.
	 */
	private final Handler handler;
	private int lastRotationIndex;
	/**
	 * Track index taken from the launching intent, played once the service and playlist are ready;
	 * -1 when there is none or it has been used.
	 */
	private int autoPlayTrack;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType;

	private BlinkController blinkHelper;

	private static boolean enabled;
	private static AndromoActivity.ActivityHelper parentChecker;

	/**
	 * Polls the service position once a second while it plays.
	 */
	private Runnable progressUpdater;
	private ServiceConnection playbackConnection;
	private ServiceConnection cacheConnection;

	/**
	 * -1 in the pending request code, track index, auto-play track and rotation index means "none
	 * yet". appId -1 is replaced in onCreate.
	 */
	public Audio562726() {
		super();
		appId = -1;
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		// Default tint used until applyThemeColors replaces it; secondaryColor starts out equal to
		// it.
		themeColor = -536870913;
		secondaryColor = themeColor;
		serviceBound = false;
		serviceBinding = false;
		ringtoneMenuEnabled = true;
		notificationMenuEnabled = true;
		alarmMenuEnabled = true;
		shareMenuEnabled = true;
		shareActionVisible = true;
		timeBlinkVisible = false;
		handler = new Handler();
		lastRotationIndex = -1;
		autoPlayTrack = -1;
		// Toggles the current time display on and off while playback is paused
		blinkHelper = new BlinkController(new Runnable() {
					public final void run() {
						if(currentTimeView != null) {
							TextView timeView;
							int visibility;
							// INVISIBLE rather than GONE keeps the label's space, so the
							// controls do not shift while it blinks.
							if(timeBlinkVisible) {
								timeView = currentTimeView;
								visibility = View.VISIBLE;
							} else {
								timeView = currentTimeView;
								visibility = View.INVISIBLE;
							}

							timeView.setVisibility(visibility);
							// Flipping after each apply makes successive runs alternate between
							// visible and invisible.
							timeBlinkVisible = !timeBlinkVisible;
						}

					}
				});
		progressUpdater = new Runnable() {
			public final void run() {
				// Returning without rescheduling when the service or seek bar is gone ends the
				// polling loop until refreshPlaybackUi posts it again.
				if(audioService != null) {
					if(seekBar != null) {
						int position = audioService.getPosition();
						// -1 means the service has no position. The bar is handed -1, which
						// ProgressBar clamps to its minimum, and the label falls back to 0:00.
						if(position != -1) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormat.format(position));
						} else {
							seekBar.setProgress(position);
							setCurrentTime("0:00");
						}

						// Rescheduling only while playing stops the loop on pause or stop; each
						// run posts the next one 1000 ms later.
						if(audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000L);
						}

					}
				}
			}
		};
		playbackConnection = new ServiceConnection() {
			public final void onServiceConnected(ComponentName className, IBinder service) {
				ServiceBinder binder = (ServiceBinder)service;
				audioService = (AudioService)binder.serviceRef.get();
				serviceBound = true;
				// Redraws first so the seek bar and title reflect the service before the playlist
				// reconciliation below.
				refreshPlaybackUi();
				// After a reconnect, a service paused on this playlist restarts the blinking time
				// label.
				if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlayerState.Paused && blinkHelper != null) {
					blinkHelper.start();
				}

				if(playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// Three cases. If the service holds this same playlist, its instance is
					// adopted so both sides share one object. If it holds another non-empty
					// playlist, that playlist is left alone. If it holds none or an empty one, it
					// receives the local playlist.
					if(servicePlaylist != null && servicePlaylist.size() != 0) {
						if(playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if(adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
					}

					// The launch track wins over refreshPending. Both flags are cleared once a
					// track starts, so a later reconnect does not restart playback.
					if(autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						refreshPending = false;
					} else if(refreshPending) {
						playTrack(0);
						refreshPending = false;
					}
				}

				// Both indicators read preferences, so they show the saved choice whatever the
				// service holds.
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}

			public final void onServiceDisconnected(ComponentName className) {
				// audioService keeps its last value here; only the bound flag changes.
				serviceBound = false;
			}
		};
		cacheConnection = new ServiceConnection() {
			public final void onServiceConnected(ComponentName className, IBinder service) {
				ServiceBinder binder = (ServiceBinder)service;
				cacheService = (AudioCacheService)binder.serviceRef.get();
				cacheBound = true;
				cacheService.switchFile("audio_cache.dat");
				cacheService.mergeAndDeleteCache("Audio562726_cache.dat");
			}

			public final void onServiceDisconnected(ComponentName className) {
				cacheBound = false;
				pendingRequest = null;
			}
		};
	}

	static {
		enabled = true;
		parentChecker = new AndromoActivity.ActivityHelper();
	}

	/**
	 * Builds a share sentence from the title, the artist, album and year in parentheses joined by
	 * ", ", and the uri for remote items, all passed into the listening_to string. Example: title
	 * "Rain", no artist, album "Blue", year "2001" and a remote uri u gives "Rain (Blue, 2001) u".
	 * An item with no title uses its bare uri without the remote check, and a null item gets an
	 * empty argument.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if(item != null) {
			String description = item.title;
			if(description != null && description.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if(hasArtist || hasAlbum || hasYear) {
					description = description + " (";
					if(hasArtist) {
						description = description + artist;
						if(hasAlbum) {
							description = description + ", " + album;
						}

						if(hasYear) {
							description = description + ", " + year;
						}
					} else if(hasAlbum) {
						description = description + album;
						if(hasYear) {
							description = description + ", " + year;
						}
					} else if(hasYear) {
						description = description + year;
					}

					description = description + ")";
				}

				if(item.isRemote()) {
					String prefix = description;
					// The title was non-empty on this path, so the check only guards against
					// adding a leading space.
					if(description.length() > 0) {
						prefix = description + " ";
					}

					description = prefix + item.uri;
				}

				text = description;
			} else if(item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			}
		}

		return this.getString(R.string.listening_to, text);
	}

	/**
	 * Second step of the ringtone flow, run once WRITE_SETTINGS is known to be granted. The
	 * request is stored first so the dialog and the permission callback can read it. Codes 1, 2
	 * and 3 select the ringtone, notification and alarm types. The same code doubles as the
	 * runtime-permission request code, so onRequestPermissionsResult dispatches on it.
	 */
	private void ensureStoragePermission(final int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		// When already granted, the ringtone is set immediately and the
		// pending values are cleared.
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog appears only when the system reports the permission was
			// declined before; its positive button re-requests with the stored code.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						// Anything other than
						// positive drops the request.
						switch(which) {
							case DialogInterface.BUTTON_NEGATIVE:
								Audio562726.this.pendingRequestCode = -1;
								Audio562726.this.pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio562726.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio562726.this.pendingRequestCode);
								break;
							default:
								Audio562726.this.pendingRequestCode = -1;
								Audio562726.this.pendingTrackIndex = -1;
						}

					}
				}, new OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						Audio562726.this.pendingRequestCode = -1;
						Audio562726.this.pendingTrackIndex = -1;
					}
				});
			} else {
				// No rationale is needed, so the prompt is shown directly; the answer arrives in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else {
			// A code outside 1 to 3 sets nothing, but the pending values are still cleared below.
			switch(requestCode) {
				case 1:
					this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			}

			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}

	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAge through as
	 * MAX_AGE_MILLISECS. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	 * PlaylistManagerReceiver, which expands from resources in the second case.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.obneren.aghanitorkia_2019.Audio562726.PlaylistManager.action.LOAD", (Uri)null, this, Audio562726_PlaylistManager.class);
		intent.putExtra("com.obneren.aghanitorkia_2019.PlaylistManager.extra.FILENAME", "Audio562726_playlist.json");
		intent.putExtra("com.obneren.aghanitorkia_2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	/**
	 * Last step of the track info flow. The pending fetch is cleared at once; then, on the
	 * handler's thread, the progress dialog (3) is swapped for the info dialog (2). Artist, album
	 * and year are cleared here, so this path shows only the title, the stream status and the
	 * description. Example: a stream titled "Radio" whose metadata title is "Now" shows "Radio",
	 * two line separators, then "Now".
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		this.pendingTask = null;
		this.pendingItem = null;
		if(this.handler != null) {
			this.handler.post(new Runnable() {
				public final void run() {
					Audio562726.this.removeDialog(3);
					String streamInfo;
					// empty() is compared by identity. Only a real metadata object adds the stream
					// status lines.
					if(metadata != null && metadata != TrackMetadata.empty()) {
						String separator = System.getProperty("line.separator");
						Audio562726.this.trackTitle = metadata.getTitle().length() > 0
								? item.title + separator + separator + metadata.getTitle()
								: item.title;
						// Status block: an online or offline line, then current and unique
						// listeners, peak, max and bitrate, each on its own line after the system
						// line separator.
						streamInfo = Audio562726.this.getString(metadata.online != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline)
								+ separator + Audio562726.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)})
								+ separator + Audio562726.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)})
								+ separator + Audio562726.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)})
								+ separator + Audio562726.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
					} else {
						Audio562726.this.trackTitle = item.title;
						streamInfo = "";
					}

					// An empty string hides the stream section in onPrepareDialog.
					Audio562726.this.trackShoutcast = streamInfo;
					Audio562726.this.trackArtist = "";
					Audio562726.this.trackAlbum = "";
					Audio562726.this.trackYear = "";
					Audio562726.this.trackDescription = item.description;
					// Fresh info starts scrolled to the top; only recreation restores another
					// offset.
					Audio562726.this.trackInfoScrollY = 0;
					Audio562726.this.showingTrackInfo = true;
					Audio562726.this.showDialog(2);
					Audio562726.this.isNewStreamUrl(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE only re-tints the current drawable in themeColor. Any other mode also resets the
	 * shuffle icon and uses secondaryColor, so the two states differ by colour alone. A null mode
	 * throws, as any switch on a null enum does.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if(button != null) {
			switch(mode) {
				case SHUFFLE:
					button.setColorFilter(this.themeColor, Mode.SRC_IN);
					return;
				case SEQUENTIAL:
					Drawable d = this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					button.setImageDrawable(d);
					button.setColorFilter(this.secondaryColor, Mode.SRC_IN);
					return;
				default:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.secondaryColor, Mode.SRC_IN);
			}
		}

	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, then saves it under
	 * PLAYLIST_MODE so getShuffleMode returns it; a non-empty message is toasted. Turning shuffle
	 * off only changes the mode field, and neither list is reordered back here.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if(this.playlist != null) {
			playlist.shuffleMode = mode;
			if(playlist.shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = null;

		if(this.audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}

		if(audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			if(audioPlaylist.shuffleMode == ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when there is no local playlist or its order
				// differs from the local one. When hasSameOrder reports a match, for example on
				// the same object shuffled just above, it is left alone and not shuffled twice.
				boolean shouldShuffle = false;
				if(this.playlist == null) {
					shouldShuffle = true;
				} else if(audioPlaylist.hasSameOrder(this.playlist)) {
					shouldShuffle = false;
				} else {
					shouldShuffle = true;
				}
				if(shouldShuffle) {
					audioPlaylist.shuffle();
				}
			}
		}

		this.updateShuffleIndicator(mode);
		SharedPreferences preferences = this.getPrefs();
		if(preferences != null) {
			Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * OFF and any unlisted mode show the plain repeat icon in secondaryColor. ONE_TRACK switches
	 * to the repeat-one icon and ALL_TRACKS to the plain icon, both tinted with themeColor.
	 */
	private void updateRepeatIndicator(RepeatMode currentMode) {
		ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
		if(indicator != null) {
			switch(currentMode) {
				case OFF:
					indicator.setColorFilter(this.secondaryColor, Mode.SRC_IN);
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					return;
				case ONE_TRACK:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(this.themeColor, Mode.SRC_IN);
					return;
				case ALL_TRACKS:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(this.themeColor, Mode.SRC_IN);
					return;
				default:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(this.secondaryColor, Mode.SRC_IN);
			}
		}

	}

	/**
	 * Sets the mode on the service and on the local playlist, redraws the indicator and saves it
	 * under REPEAT_MODE; a non-empty message is toasted.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if(this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if(this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		this.updateRepeatIndicator(mode);
		SharedPreferences preferences = this.getPrefs();
		if(preferences != null) {
			Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by BUTTON_POSITIVE or
	 * BUTTON_NEGATIVE; back or an outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
			OnCancelListener cancelListener) {
		(new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause is shown only while the service plays this playlist. GONE lets the two buttons
	 * share one slot.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Example: playing is true but the service plays another playlist, so showPause is false,
		// play stays visible and pause is hidden.
		boolean showPause = playing && isPlayingThisPlaylist();
		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			if(showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			if(showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * True when uri is non-null and differs from lastBadStreamUrl; with lastBadStreamUrl null,
	 * every non-null uri counts as new.
	 */
	private boolean isNewStreamUrl(String uri) {
		return uri != null && !uri.equals(this.lastBadStreamUrl);
	}

	/**
	 * First step of the ringtone flow when WRITE_SETTINGS is not granted. On OK it opens the
	 * system settings screen for this package with request code 50; onActivityResult then
	 * re-checks and continues with ensureStoragePermission using the stored code and index.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_NEGATIVE:
						Audio562726.this.pendingRequestCode = -1;
						Audio562726.this.pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.obneren.aghanitorkia_2019"));
						Audio562726.this.startActivityForResult(intent, 50);
						break;
					default:
						Audio562726.this.pendingRequestCode = -1;
						Audio562726.this.pendingTrackIndex = -1;
				}

			}
		}, new OnCancelListener() {
			public final void onCancel(DialogInterface dialog) {
				Audio562726.this.pendingRequestCode = -1;
				Audio562726.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service without disturbing playback of
	 * another list. If the service's list is neither equal to the local playlist nor the same
	 * playlist as the new one, it returns and the service keeps its list. If it is the same
	 * playlist in a new instance, the current position is carried over and the player state is
	 * copied.
	 */
	private void applyPlaylistToService(Playlist newPlaylist) {
		if(this.audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if(current != null) {
				Playlist.prepare();

				// Callers in this file assign the new playlist to this.playlist first, so this
				// compares the service's list with the new one; when they are equal, no index
				// carry-over is needed.
				if(!current.isEqualTo(this.playlist)) {
					if(!current.isSameAs(newPlaylist)) {
						return;
					}

					// The service list's own current index is used if it still points at the
					// service's current item. Otherwise the new list is searched for that item,
					// first by item and then by uri. Example: the service plays uri u at index 4
					// and the new list has u at 2, giving index 2.
					int index = current.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index of -1 or out of range leaves the new list's current index
					// unchanged.
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playerState = this.audioService.getState();
			}

			// Also reached when the service had no playlist; it then simply receives the new one.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * Reuses one Toast and updates its text on each call; null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}

		}
	}

	/**
	 * -1 means themeColor is derived from the toolbar theme's contrast colour; if that theme
	 * attribute resolves to 0, the previous themeColor stays. secondaryColor becomes the theme's
	 * indicator colour for themeColor, or themeColor itself when there is no theme. Runs from
	 * onCreate with -1 and again from onToolbarSwatchReady with the title bar colour.
	 */
	private void applyThemeColors(int themeColor) {
		if(themeColor == -1) {
			int themeId = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);
			if(themeId != 0) {
				themeColor = ThemeAttrs.getContrastColor(ThemeAttrs.getTheme(this, themeId));
				this.themeColor = themeColor;
			}
		} else {
			this.themeColor = themeColor;
		}

		this.secondaryColor = this.themeColor;
		int toolbarThemeId = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);
		if(toolbarThemeId != 0) {
			this.secondaryColor = ThemeAttrs.getIndicatorColor(ThemeAttrs.getTheme(this, toolbarThemeId), this.themeColor);
		}

		ImageView imageView = (ImageView)this.findViewById(R.id.play);
		if(imageView != null) {
			imageView.setColorFilter(this.themeColor, Mode.SRC_IN);
		}

		imageView = (ImageView)this.findViewById(R.id.pause);
		if(imageView != null) {
			imageView.setColorFilter(this.themeColor, Mode.SRC_IN);
		}

		TextView textView = (TextView)this.findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(this.themeColor);
		}

		textView = (TextView)this.findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(this.themeColor);
		}

		imageView = (ImageView)this.findViewById(R.id.prev);
		if(imageView != null) {
			imageView.setColorFilter(this.themeColor, Mode.SRC_IN);
		}

		imageView = (ImageView)this.findViewById(R.id.next);
		if(imageView != null) {
			imageView.setColorFilter(this.themeColor, Mode.SRC_IN);
		}

		// Both indicators get the inactive tint here; updateShuffleIndicator and
		// updateRepeatIndicator re-tint them by mode when they next run.
		imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if(imageView != null) {
			imageView.setColorFilter(this.secondaryColor, Mode.SRC_IN);
		}

		imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if(imageView != null) {
			imageView.setColorFilter(this.secondaryColor, Mode.SRC_IN);
		}

		textView = (TextView)this.findViewById(R.id.time_total);
		if(textView != null) {
			textView.setTextColor(this.themeColor);
		}

	}

	/**
	 * Last step of the ringtone flow, run once both permissions are held. It checks in order that
	 * external storage is mounted, a playlist exists, the index is valid, the item is not a live
	 * stream and, for the ringtone type only, the device has telephony. The first failure shows a
	 * long toast and stops. On success, SetRingtoneService gets the item, the playlist folder and
	 * the type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if("mounted".equals(Environment.getExternalStorageState())) {
			if(this.playlist != null) {
				AudioItem item;
				if(this.playlist.isValidIndex(trackIndex)) {
					item = this.playlist.getItem(trackIndex);
				} else {
					item = null;
				}

				if(item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
					} else if(!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.sampledev.aghanitorkia_2019.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.sampledev.aghanitorkia_2019.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.sampledev.aghanitorkia_2019.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
		}

	}

	private void setTotalTime(String time) {
		if(this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}

		if(this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}

	}

	/**
	 * Makes trackIndex current locally, then asks the service to play it. Nothing is sent while
	 * audioService is null or when the adapter has no item at that index. The local playlist is
	 * pushed to the service every time, so tapping a track switches the service to this list.
	 */
	private void playTrack(int trackIndex) {
		if(this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem item = null;
		if(adapter != null) {
			item = adapter.getItem(trackIndex);
		}

		if(item != null) {
			if(this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startPosition = 0;
				this.audioService.setAutoPlay(false);
				// The same intent both starts the service and, when not yet bound, binds to it.
				Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
				intent.putExtra("com.sampledev.aghanitorkia_2019.extra.TRACK_INDEX", trackIndex);
				this.startService(intent);
				// Clearing the cached title view makes the next setTrackTitle look it up again.
				this.titleView = null;
				if(!this.serviceBound) {
					this.serviceBinding = true;
					this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					// Already bound, so onServiceConnected will not run again; the control bar is
					// redrawn now instead.
					this.refreshPlaybackUi();
				}
			}

		}
	}

	private void setCurrentTime(String time) {
		if(this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}

		if(this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}

	}

	/**
	 * Always yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_" + "event";
	}

	/**
	 * Maps the three RingtoneManager type constants to their display strings. Any other value, 3
	 * included, throws IllegalArgumentException, so callers may pass only TYPE_RINGTONE,
	 * TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = this.getString(R.string.notification_sound);
				break;
			case 3:
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			case RingtoneManager.TYPE_ALARM:
				name = this.getString(R.string.alarm_sound);
		}

		return name;
	}

	/**
	 * Records message in statusText even when the label cannot be found, so later comparisons and
	 * the saved state still see it.
	 */
	private void setTrackTitle(String message) {

		statusText = message;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(message);
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the playlist manager. A seed playlist
	 * with name, source, saved modes and id is handed over via setCurrentPlaylist, and the intent
	 * names the four arrays and asks for the result to be saved. The spinner starts at once; the
	 * EXPANDED or ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.obneren.aghanitorkia_2019.Audio562726.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio562726_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio562726/playlist_1002373_874324_562726";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		// The id is the activity class name, so playlists built here and in onCreate carry the
		// same id.
		builder.id = this.getClass().getName();
		Audio562726_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.obneren.aghanitorkia_2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio562726_track_files);
		intent.putExtra("com.obneren.aghanitorkia_2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio562726_track_titles);
		intent.putExtra("com.obneren.aghanitorkia_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio562726_track_descriptions);
		intent.putExtra("com.obneren.aghanitorkia_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio562726_track_types);
		intent.putExtra("com.obneren.aghanitorkia_2019.PlaylistManager.extra.FILENAME", "Audio562726_playlist.json");
		intent.putExtra("com.obneren.aghanitorkia_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.updateRefreshMenu();
	}

	/**
	 * Shows this.playlist in the list, creating the adapter on first use, and scrolls to the saved
	 * first-visible row (0 if none). Then, once both the playlist and the service exist, any
	 * pending auto-play is started.
	 */
	private void refreshPlaylistAdapter() {
		if(this.recyclerView == null) {
			return;
		}

		if(this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio562726));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if(preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if(this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}

		if(this.playlist != null && this.audioService != null) {
			if(this.autoPlayTrack >= 0) {
				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				// Plays only when the service is stopped, or paused on a different playlist, since
				// && binds tighter than ||. Example: paused on this same playlist plays nothing,
				// so a paused session is kept; paused on another list starts the launch track.
				if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrack(this.autoPlayTrack);
				}

				// The launch track is consumed whether or not it played, so it runs at most once.
				this.autoPlayTrack = -1;
			} else {
				// With no launch track, nothing happens unless refreshPending is set; this early
				// return leaves refreshPending as it was.
				if(!this.refreshPending) {
					return;
				}

				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrack(0);
				}
			}

			this.refreshPending = false;
		}
	}

	/**
	 * Named file that holds the shuffle and repeat choices, separate from the activity's own
	 * getPreferences file that holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.obneren.aghanitorkia_2019.AudioActivity", android.content.Context.MODE_PRIVATE);
	}

	/**
	 * Preferences win: a missing key yields OFF, and a stored name must match a RepeatMode
	 * constant or valueOf throws. The playlist and service fallbacks apply only when getPrefs
	 * returns null.
	 */
	private RepeatMode getRepeatMode() {
		SharedPreferences preferences = null;

		preferences = this.getPrefs();
		RepeatMode mode = null;

		if(preferences != null) {
			mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
					RepeatMode.OFF.name()));
		}

		if(mode == null) {
			if(this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if(this.audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as the default when PLAYLIST_MODE is unset.
	 */
	private ShuffleMode getShuffleMode() {
		SharedPreferences preferences = null;

		preferences = this.getPrefs();
		ShuffleMode mode = null;

		if(preferences != null) {
			mode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
					ShuffleMode.SEQUENTIAL.name()));
		}

		if(mode == null) {
			if(this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if(this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Saves the first fully visible row, the playlist's player state and its current track into
	 * the activity's own preferences; refreshPlaylistAdapter reads listIndex back. Nothing is
	 * saved before the layout manager exists.
	 */
	private void savePlaylistState() {
		int firstVisible;
		SharedPreferences preferences;
		if(this.layoutManager != null) {
			firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, as with an empty list; it is stored as 0 so the
			// restore scroll stays in range.
			if(firstVisible == -1) {
				firstVisible = 0;
			}

			preferences = this.getPreferences(Context.MODE_PRIVATE);
			if(preferences != null) {
				Editor editor = preferences.edit();
				if(editor != null) {
					editor.putInt("listIndex", firstVisible);
					if(this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and holds a playlist isSameAs the local one; many UI
	 * updates and all service broadcasts are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null
				&& this.playlist != null
				&& this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no runtime WRITE_SETTINGS check, so the answer stays true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(Audio562726.this);
		}

		return canWrite;
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) this.getSystemService(
				Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE disables
		// the ringtone option.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Shows refresh progress by expanding the item's action view. If the menu is not built yet,
	 * progressPending stays true and onCreateOptionsMenu replays the call.
	 */
	private void updateRefreshMenu() {
		this.progressPending = true;
		if(this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.progressPending = false;
		}

	}

	/**
	 * Clears progressPending even without a menu item, so a later menu creation does not restart
	 * the spinner.
	 */
	private void hideRefreshMenu() {
		if(this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.progressPending = false;
	}

	/**
	 * Rebuilds the control bar from the service. When it plays this playlist, the bar is enabled
	 * with the duration as max, times and title are filled, polling restarts if playing, and a
	 * seek listener is attached. Otherwise everything is reset to a disabled bar, 0:00 times, the
	 * no_track title and a steady time label, and the list is redrawn. Without a seek bar view
	 * nothing happens.
	 */
	private void refreshPlaybackUi() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if(this.seekBar != null) {
			if(this.audioService != null && this.isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);
				if(this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is replaced only when there is no cached view, no text yet or the
					// no_track placeholder, so an existing status such as an error message is
					// kept.
					if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					String time;
					int position = this.audioService.getPosition();
					if(position != -1) {
						this.seekBar.setProgress(position);
						time = TimeFormat.format(position);
					} else {
						this.seekBar.setProgress(0);
						time = "0:00";
					}

					this.setCurrentTime(time);
					int duration = this.audioService.getDuration();
					this.setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
					if(this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				this.seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek; the programmatic setProgress calls pass fromUser
						// false and are ignored, so polling never feeds back into seekTo.
						if(fromUser && audioService != null) {
							if(Audio562726.this.isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}

							Audio562726.this.setCurrentTime(TimeFormat.format(progress));
						}

					}

					public final void onStartTrackingTouch(SeekBar bar) {
					}

					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
				return;
			}

			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.updatePlayPauseButtons(false);
			this.setCurrentTime("0:00");
			this.setTotalTime("0:00");
			this.setTrackTitle(this.getString(R.string.no_track));
			this.stopTimeBlink();
			Adapter adapter = this.recyclerView.getAdapter();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Hands this.playlist to the manager via setCurrentPlaylist and asks it to write the JSON
	 * file; the PLAYLIST_SAVED answer is ignored by the receiver.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.obneren.aghanitorkia_2019.Audio562726.PlaylistManager.action.SAVE", (Uri)null, this, Audio562726_PlaylistManager.class);
		intent.putExtra("com.obneren.aghanitorkia_2019.PlaylistManager.extra.FILENAME", "Audio562726_playlist.json");
		Audio562726_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Stopping may leave the label in its invisible phase, so it is forced visible afterwards.
	 */
	private void stopTimeBlink() {
		if(this.blinkHelper != null && this.currentTimeView != null) {
			this.blinkHelper.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Adapter callback for a row tap; negative indexes are ignored.
	 */
	@Override
	public final void onTrackClick(int trackIndex) {
		if(trackIndex >= 0) {
			this.playTrack(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id selects the action in onContextItemSelected, and its item id carries
	 * the track index. Groups 1 to 3 equal the ringtone request codes used by the permission flow,
	 * 4 is share, and 6 is track info, added only when the item exists. The ringtone entry also
	 * needs telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		if(this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
			AudioItem item = this.playlist.getItem(trackIndex);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(this.ringtoneMenuEnabled && this.hasTelephony()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if(this.notificationMenuEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if(this.alarmMenuEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(this.shareMenuEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}

		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio562726_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent screen class names come from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request 50 is the return from the system write-settings screen. The result code is not used;
	 * canWriteSettings is checked again, and the flow continues only while both pending values are
	 * still set.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 50) {
			if(this.canWriteSettings()) {
				if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					this.ensureStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play starts the service at the local playlist's current index (0 without a playlist); pause
	 * and stop just send their action. Prev and next go to the service only when it plays this
	 * playlist; otherwise they move the local cursor and redraw the list. Shuffle toggles between
	 * its two modes and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
	 * toast.
	 */
	@Override
	public void onClick(View view) {
		if(view != null) {
			int id = view.getId();
			if(id == R.id.play) {
				if(this.audioService != null) {
					// Play always hands the local playlist to the service first, so it plays this
					// list even if the service held another.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
					int trackIndex;
					if(this.playlist != null) {
						trackIndex = this.playlist.getCurrentIndex();
					} else {
						trackIndex = 0;
					}

					intent.putExtra("com.sampledev.aghanitorkia_2019.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause) {
				if(this.audioService != null) {
					Intent intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if(id == R.id.stop) {
				if(this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if(id == R.id.prev) {
				if(this.isPlayingThisPlaylist()) {
					Intent intent = new Intent(this.audioService.getPrevAction(), (Uri)null, this, this.audioService.getClass());
					this.startService(intent);
				} else if(this.playlist != null) {
					this.playlist.previous();
					Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next) {
				if(this.isPlayingThisPlaylist()) {
					Intent intent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
					this.startService(intent);
				} else if(this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				if(this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				RepeatMode repeatMode = this.getRepeatMode();
				switch(repeatMode) {
					case OFF:
						this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
				}
			}

		}
	}

	/**
	 * The item id is the track index and the group id the action. Group 6 stores the item and
	 * opens the progress dialog, whose preparation starts the fetch. Groups 1 to 3 enter the
	 * ringtone flow, 11 downloads then plays, 12 only downloads, 13 cancels, 14 and 15 play, 16
	 * and 17 pause or stop the service's current track of this playlist, 18 rewinds, and 19
	 * deletes the cached file. Known groups that do nothing still return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if(itemId != -1) {
			int groupId = menuItem.getGroupId();
			if(groupId != 6) {
				Intent intent = null;
				boolean updated = false;
				AudioItem item;
				switch(groupId) {
					case 1:
						if(this.ringtoneMenuEnabled) {
							// WRITE_SETTINGS is settled first; the storage permission is checked
							// afterwards inside ensureStoragePermission.
							if(this.canWriteSettings()) {
								this.ensureStoragePermission(1, itemId);
							} else {
								this.requestWriteSettingsPermission(1, itemId);
							}

							return true;
						}
						break;
					case 2:
						if(this.notificationMenuEnabled) {
							if(this.canWriteSettings()) {
								this.ensureStoragePermission(2, itemId);
							} else {
								this.requestWriteSettingsPermission(2, itemId);
							}

							return true;
						}
						break;
					case 3:
						if(this.alarmMenuEnabled) {
							if(this.canWriteSettings()) {
								this.ensureStoragePermission(3, itemId);
							} else {
								this.requestWriteSettingsPermission(3, itemId);
							}

							return true;
						}
						break;
					case 4:
						if(this.shareMenuEnabled) {
							if(this.playlist != null) {
								item = this.playlist.getItem(itemId);
								if(item != null) {
									String description = this.describeItem(item);
									String shareText = description.length() == 0
											? this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appId)})
											: description;
									intent = new Intent("android.intent.action.SEND");
									intent.setType("text/plain");
									intent.putExtra("android.intent.extra.TEXT", shareText);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							if(intent != null) {
								this.startActivity(intent);
								return true;
							}
						}
						break;
					case 11:
						if(this.playlist != null) {
							item = this.playlist.getItem(itemId);
							if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
								// The request code is part of a PendingIntent's identity, so
								// distinct codes keep PendingIntents built from equal intents
								// apart.
								int requestCode = IdGenerator.next();
								Playlist currentPlaylist = this.playlist;
								String title = item.title;
								Intent playIntent = new Intent("com.sampledev.aghanitorkia_2019.audio.action.PLAY", (Uri)null, this, AudioService.class);
								playIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYER_TYPE", 0);
								if(currentPlaylist != null) {
									playIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYLIST_ID", currentPlaylist.id);
								}

								playIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYLIST_MANAGER_PREFIX", Audio562726_PlaylistManager.getActionPrefix());
								if(title != null && !title.isEmpty()) {
									playIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.TITLE", title);
								}

								Intent loadIntent = Audio562726_PlaylistManager.createLoadIntent(this, "Audio562726_playlist.json");
								// A second PendingIntent, for the playlist manager's load action
								// on the saved file, travels inside the play intent.
								playIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
								if(pendingPlay == null) {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									return true;
								}

								// With the cache service bound, the download starts directly;
								// otherwise an intent carries the same uri, autoplay flag and play
								// PendingIntent to the service.
								if(this.cacheService != null) {
									this.cacheService.startDownload(item.uri, false, true, pendingPlay);
								} else {
									intent = new Intent("com.example.aghanitorkia_2019.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.example.aghanitorkia_2019.extra.FROM_URI", item.uri);
									intent.putExtra("com.example.aghanitorkia_2019.extra.AUTOPLAY", true);
									intent.putExtra("com.example.aghanitorkia_2019.extra.AUTOPLAY_INTENT", pendingPlay);
									this.startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
								return true;
							}
						}
						break;
					case 12:
						if(this.playlist != null) {
							item = this.playlist.getItem(itemId);
							if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
								if(this.cacheService != null) {
									this.cacheService.download(item.uri);
									return true;
								}

								intent = new Intent("com.example.aghanitorkia_2019.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.example.aghanitorkia_2019.extra.FROM_URI", item.uri);
								intent.putExtra("com.example.aghanitorkia_2019.extra.AUTOPLAY", false);
								this.startService(intent);
								return true;
							}
						}
						break;
					case 13:
						if(this.playlist != null && this.cacheService != null) {
							item = this.playlist.getItem(itemId);
							if(item != null) {
								this.cacheService.cancelDownload(item.uri);
								return true;
							}
						}
						break;
					case 14:
					case 15:
						this.playTrack(itemId);
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					case 16:
						if(this.audioService != null && this.playlist != null
								&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoPlay(false);
							intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
							this.startService(intent);
							return true;
						}
						break;
					case 17:
						if(this.audioService != null && this.playlist != null
								&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoPlay(false);
							intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
							this.startService(intent);
							return true;
						}
						break;
					case 18:
						if(this.audioService != null && this.playlist != null) {
							// Playback is rewound only when this item is the service's current
							// one; the cached progress is reset in either branch while the cache
							// service is bound.
							if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
								this.audioService.startPosition = 0;
								this.audioService.setAutoPlay(false);
								this.audioService.seekTo(0);
								if(this.cacheService != null) {
									this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
								}

								updated = true;
							} else if(this.cacheService != null) {
								this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
								updated = true;
							}

							if(updated) {
								Adapter adapter = this.recyclerView.getAdapter();
								if(adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break;
					case 19:
						if(this.playlist != null) {
							item = this.playlist.getItem(itemId);
							if(item != null) {
								if(this.cacheService != null) {
									this.cacheService.deleteCachedFile(item.uri);
									return true;
								}

								intent = new Intent("com.example.aghanitorkia_2019.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.example.aghanitorkia_2019.extra.FROM_URI", item.uri);
								this.startService(intent);
								return true;
							}
						}
						break;
					default:
						return super.onContextItemSelected(menuItem);
				}
			} else if(this.playlist != null) {
				AudioItem item = this.playlist.getItem(itemId);
				if(item != null) {
					item.type.isLiveStream();
					this.pendingItem = item;
					this.showDialog(3);
				}
			}

			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Order matters: controls are inflated, buttons wired, the list set up, saved state restored
	 * and AutoPlayTrack read before the playlist is obtained. If the manager is idle, an
	 * expandable playlist is loaded from its saved file and a plain one is built from resources at
	 * once. If the manager is busy, its pending broadcast will supply the playlist and only the
	 * spinner is resumed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio562726_activity_title);
		// The stub must be inflated before the lookups below, because the control buttons are
		// found by id after it.
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if(inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)this.findViewById(R.id.prev);
		if(button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)this.findViewById(R.id.next);
		if(button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if(button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if(button != null) {
			button.setOnClickListener(this);
		}

		// The layout must contain the recycler, since this and later code use recyclerView without
		// a null check.
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if(this.appId == -1) {
			this.appId = AppInfo.getAppId(this);
		}

		boolean trackInfoActive;
		if(savedInstanceState != null) {
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoActive;
			this.lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress counts as active track info, which also sets the max age below
			// to 0.
			if (this.pendingItem != null) {
				trackInfoActive = true;
			}

			this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackYear = savedInstanceState.getString("TrackInfoYear");
			this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoActive = false;
		}

		Intent intent = this.getIntent();
		if(intent != null) {
			// -1 when the launching intent carries no AutoPlayTrack extra.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.refreshPending = false;
		if(!Audio562726_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio562726_track_types, R.array.Audio562726_track_files);
			if(this.playlistExpandable) {
				this.needRefresh = true;
				// The max age is one day normally, and 0 when track info was showing or being
				// fetched before recreation.
				this.loadPlaylist(!this.showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio562726/playlist_1002373_874324_562726";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio562726_track_files, R.array.Audio562726_track_titles, R.array.Audio562726_track_descriptions, R.array.Audio562726_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = this.getShuffleMode();
				resourceBuilder.repeatMode = this.getRepeatMode();
				resourceBuilder.id = this.getClass().getName();
				this.playlist = resourceBuilder.build();
				this.refreshPlaylistAdapter();
			}
		} else {
			// After recreation these flags already came from the bundle; only a fresh start
			// recomputes them.
			if(savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio562726_track_types, R.array.Audio562726_track_files);
				this.needRefresh = this.playlistExpandable;
			}

			if(Audio562726_PlaylistManager.isExpanding(this)) {
				this.updateRefreshMenu();
			}
		}

		// The volume keys control playback volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.show(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			this.lastRotationIndex = display.getRotation();
		}
		this.applyThemeColors(-1);
	}

	/**
	 * Dialog 2 is the track info dialog, inflated here and filled in onPrepareDialog; both of its
	 * dismiss paths clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog; when a
	 * fetch is running, cancelling it aborts the fetch and removes the dialog, so the next
	 * showDialog(3) builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				this.trackInfoView = LayoutInflater.from((Context)this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

					public final void onClick(DialogInterface dialog, int which) {
						Audio562726.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener(){

					public final void onCancel(DialogInterface dialog) {
						Audio562726.this.showingTrackInfo = false;
					}
				}).create();
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog((Context)this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

					public final void onCancel(DialogInterface dialog) {
						if (Audio562726.this.pendingTask != null) {
							Audio562726.this.pendingTask.cancel(true);
							Audio562726.this.pendingTask = null;
							Audio562726.this.pendingItem = null;
							Audio562726.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default: {
				break;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The share action is pinned to the toolbar or removed. The refresh item is kept only while
	 * needRefresh is set, and a spinner requested earlier is replayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem shareItem;
		if(this.shareActionVisible) {
			shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if(this.needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if(this.progressPending) {
				this.updateRefreshMenu();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.show(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running metadata fetch and drops the service reference; the binding itself was
	 * already released in onStop.
	 */
	@Override
	protected void onDestroy() {
		if(this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}

		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Repeat items count as handled only with a playlist present. Shuffle items apply the mode but
	 * leave handled false, so the base class also receives them. Share builds the listening_to
	 * text from the service's now-playing text plus a remote uri, or from describeItem of the
	 * local current track, and falls back to the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		RepeatMode mode;
		ShuffleMode shuffleMode;
		boolean handled;
		switch(menuItem.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				this.savePlaylistState();
				this.expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				handled = false;
				if(this.playlist != null) {
					mode = RepeatMode.ALL_TRACKS;
					this.setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				handled = false;
				if(this.playlist != null) {
					mode = RepeatMode.OFF;
					this.setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				handled = false;
				if(this.playlist != null) {
					mode = RepeatMode.ONE_TRACK;
					this.setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.share:
				String shareText = "";
				if(this.audioService != null && this.audioService.hasTrack()) {
					String nowPlaying = this.audioService.getNowPlayingText();
					// The no_track placeholder is never shared as a title.
					if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
						shareText = this.getString(R.string.listening_to, new Object[]{nowPlaying});
					}

					AudioItem item = this.audioService.getCurrentItem();
					if(item != null && item.isRemote()) {
						if(shareText.length() > 0) {
							shareText = shareText + " ";
						}

						shareText = shareText + item.uri;
					}
				} else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					shareText = this.describeItem(this.playlist.getCurrentItem());
				}

				String text = shareText.length() == 0
						? this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appId)})
						: shareText;
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", text);
				this.startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = ShuffleMode.SEQUENTIAL;
				this.setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = ShuffleMode.SHUFFLE;
				this.setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.stop:
				if(this.audioService != null) {
					Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
					this.startService(stopIntent);
				}

				handled = true;
				break;
			default:
				handled = false;
		}

		if(!handled) {
			if(super.onOptionsItemSelected(menuItem)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here keeps the list position and current track each time the screen loses the
		// foreground.
		this.savePlaylistState();
		this.retainingInstance = false;
	}

	/**
	 * Runs on every showDialog. For dialog 2, the artist, album, year, stream and description
	 * sections each show only when their text is non-empty, and heading, divider line and text are
	 * hidden together; for example trackArtist "" hides all three artist views. For dialog 3 it
	 * starts the metadata fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty title falls back to the track_has_no_title string.
					textView.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle : this.getString(R.string.track_has_no_title));
				}
				View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
				View lineView = this.trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackArtist == null || this.trackArtist.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				headingView = this.trackInfoView.findViewById(R.id.album_heading);
				lineView = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackAlbum == null || this.trackAlbum.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				headingView = this.trackInfoView.findViewById(R.id.year_heading);
				lineView = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackYear == null || this.trackYear.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackShoutcast == null || this.trackShoutcast.length() <= 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				headingView = this.trackInfoView.findViewById(R.id.description_heading);
				lineView = this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackDescription != null && this.trackDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog lays out its content;
							// before layout there is no content height to scroll into.
							scrollView.post(new Runnable(){

								public final void run() {
									scrollView.scrollTo(0, Audio562726.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
					return;
				}
			}
		} else {
			if (id == 3) {
				// pendingItem is restored from saved state, so after a rotation the fetch starts
				// again here. If it is null the progress dialog is removed on the next loop pass and
				// the failure is reported.
				final AudioItem item = this.pendingItem;
				if (item != null) {
					// Live streams are fetched only when their uri differs from lastBadStreamUrl. The
					// recorded uri gets an empty info dialog straight away.
					if (item.type.isLiveStream()) {
						if (this.isNewStreamUrl(item.uri)) {
							this.pendingItem = item;
							// Live streams are fetched with a DownloadManager task on the stream
							// uri, and the result goes to the metadata listener.
							DownloadManager.DownloadListener listener = new Audio562726_TrackMetadataListener(this, item);
							DownloadManager task = new DownloadManager(listener);
							this.pendingTask = task;
							task.execute(new String[]{item.uri});
						} else {
							this.showTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						this.pendingItem = item;
						TrackInfoCallback listener = new Audio562726_TrackInfoReceiver(this, item);
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(listener);
							this.pendingTask = task;
							try {
								String path = item.uri;
								// Assets inside a playlist folder are opened as folder/uri; a null
								// or empty folder leaves the bare uri.
								if (this.playlist != null && this.playlist.folder != null && !"".equals(this.playlist.folder)) {
									path = this.playlist.folder + "/" + item.uri;
								}
								AssetFileDescriptor afd = this.getAssets().openFd(path);
								task.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException e) {
								e.printStackTrace();
								this.pendingTask = null;
								this.pendingItem = null;
								if (this.handler != null) {
									this.handler.post(new Audio562726_ShowDefaultTrackInfo(this, item));
								}
							}
						} else {
							FileMetadataTask task = new FileMetadataTask(listener);
							this.pendingTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else if (this.handler != null) {
					this.handler.post(new Audio562726_TrackInfoFailure(this));
				}
			}
		}
	}

	/**
	 * Runs each time the menu opens and checks the submenu entries that match the saved modes, so
	 * changes made with the indicator buttons show here too.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if(modeItem != null) {
			SubMenu subMenu = modeItem.getSubMenu();
			if(subMenu != null) {
				int id = R.id.shuffle_mode_on;
				if(this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}

				MenuItem checkedItem = subMenu.findItem(id);
				if(checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		modeItem = menu.findItem(R.id.repeat_mode);
		if(modeItem != null) {
			SubMenu repeatMenu = modeItem.getSubMenu();
			if(repeatMenu != null) {
				int id = R.id.repeat_mode_off;
				switch(this.getRepeatMode()) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
				}

				MenuItem checkedItem = repeatMenu.findItem(id);
				if(checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Continues the ringtone flow with the track stored in pendingTrackIndex. A denial, or an
	 * empty result from a cancelled prompt, just ends it. Pending values are cleared for every
	 * code, including those passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * For an expandable playlist, returning to the screen re-syncs with the manager's last status:
	 * EXPANDED expands again, SAVED reloads with a one-day max age, and any other status keeps the
	 * current playlist.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(this.playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio562726_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set during a configuration change; onPause resets it to false.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Mirrors the keys onCreate reads back. The scroll offset is read from the live view only
	 * while the info dialog is showing; otherwise TrackInfoScrollY is not written and onCreate
	 * defaults it to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		outState.putString("LastBad7Html", this.lastBadStreamUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if(this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackTitle);
		outState.putString("TrackInfoAlbum", this.trackAlbum);
		outState.putString("TrackInfoArtist", this.trackArtist);
		outState.putString("TrackInfoYear", this.trackYear);
		outState.putString("TrackInfoShoutcast", this.trackShoutcast);
		outState.putString("TrackInfoDescription", this.trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the audio service with its START action unless already bound or binding, and registers
	 * each of the three local receivers only if it is not already registered. It then redraws the
	 * control bar, which shows the reset state while the service is still unbound.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if(!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.sampledev.aghanitorkia_2019.audio.action.START", (Uri)null, this, AudioService.class);
			intent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if(this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sampledev.aghanitorkia_2019.broadcast.STATE_CHANGED");
			filter.addAction("com.sampledev.aghanitorkia_2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.sampledev.aghanitorkia_2019.broadcast.POSITION_CHANGED");
			filter.addAction("com.sampledev.aghanitorkia_2019.broadcast.TRACK_CHANGED");
			filter.addAction("com.sampledev.aghanitorkia_2019.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if(this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if(this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sampledev.aghanitorkia_2019.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.sampledev.aghanitorkia_2019.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if(this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if(this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obneren.aghanitorkia_2019.Audio562726.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obneren.aghanitorkia_2019.Audio562726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obneren.aghanitorkia_2019.Audio562726.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obneren.aghanitorkia_2019.Audio562726.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obneren.aghanitorkia_2019.Audio562726.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if(this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		this.refreshPlaybackUi();
	}

	/**
	 * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
	 * expanding, the cache task is cancelled, the service is unbound, all receivers are
	 * unregistered, and the cached title and seek bar views are dropped so they are looked up
	 * again. The spinner is hidden last.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(this.playlistExpandable && !Audio562726_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if(this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		if(this.serviceBound || this.serviceBinding) {
			// Also unbinds while binding is still pending, since bindService already registered
			// the connection.
			this.unbindService(this.playbackConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if(this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if(this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if(this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		this.titleView = null;
		this.seekBar = null;
		this.hideRefreshMenu();
	}

	/**
	 * A swatch of -1 means none, so the control bar background changes only for a real colour; the
	 * title bar colour is passed on, where -1 again means it is derived from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleBarColor) {
		if(swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
			if(controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyThemeColors(titleBarColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.sampledev.aghanitorkia_2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.sampledev.aghanitorkia_2019.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED adopt the manager's current playlist, reapply the saved repeat and
	 * shuffle modes so preferences win over the file, push it to the service and redraw. LOADED
	 * also saves it back and restarts the paused blink, and EXPANDED stops the spinner. NOT_LOADED
	 * falls back to expanding from resources, SAVED is ignored, and of the errors only
	 * ERROR_EXPANDING reacts, by stopping the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.obneren.aghanitorkia_2019.Audio562726.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before it is replaced: 1 when the service
				// exists and holds no playlist or the same one, 0 otherwise. Example: while the
				// service plays another screen's list this is 0, and only applyPlaylistToService
				// decides what the service gets.
				byte shouldAutoPlay = 1;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					shouldAutoPlay = 0;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio562726_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					loadedPlaylist.repeatMode = repeatMode;
					loadedPlaylist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (shouldAutoPlay != 0) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlayerState.Paused &&
							blinkHelper != null) {
						blinkHelper.start();
					}
				}
			} else if ("com.obneren.aghanitorkia_2019.Audio562726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.obneren.aghanitorkia_2019.Audio562726.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				byte shouldAutoPlay = 1;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					shouldAutoPlay = 0;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio562726_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					loadedPlaylist.repeatMode = repeatMode;
					loadedPlaylist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (shouldAutoPlay != 0) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshMenu();
			} else if (!"com.obneren.aghanitorkia_2019.Audio562726.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				if ("com.obneren.aghanitorkia_2019.Audio562726.PlaylistManager.broadcast.ERROR".equals(action)) {
					String status = intent.getStringExtra("com.obneren.aghanitorkia_2019.PlaylistManager.extra.STATUS");
					if (status != null) {
						// The status extra must name a PlaylistStatus constant, or valueOf throws.
						switch (PlaylistStatus.valueOf(status)) {
							case ERROR_LOADING:
								break;
							case ERROR_SAVING:
							default:
								break;
							case ERROR_EXPANDING:
								hideRefreshMenu();
						}
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles each track's cache record with the file on disk and with the
	 * player. A record marked downloaded whose file is gone is unmarked; a record in state
	 * DOWNLOADED without that flag gets the flag if its file exists, or else state NONE. With the
	 * service bound, queued items start downloading when NetworkState allows, stale PLAYING or
	 * STREAMING records become STOPPED, and the current track gets STREAMING, PLAYING or PAUSED.
	 * The Boolean result reports any change.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio562726 activity;

		private boolean isCacheFilePresent(String fileName) {
			return this.activity.cacheService != null && fileName != null && fileName.length() > 0
					&& (new File(this.activity.cacheService.getFilePath(fileName))).exists();
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = this.activity.playlist;
			boolean didUpdate = false;
			if(currentPlaylist != null && this.activity.cacheService != null) {
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if(this.activity.audioService != null) {
					boolean sameAsPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					// When the service plays another list, the target is AudioItem.empty();
					// selectedTrack is only ever used alongside sameAsPlaylist, so its value then
					// has no effect.
					AudioItem targetItem = sameAsPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();

					// isCancelled is checked on each item, so onStop's cancel(true) ends the loop
					// early.
					for(int index = 0; index < count && !this.isCancelled(); ++index) {
						AudioItem item = this.activity.playlist.getItem(index);
						if(item != null) {
							String uri = item.uri;
							boolean selectedTrack = item.matches(targetItem);
							if(this.activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								if(cacheItem.downloaded) {
									if(!this.isCacheFilePresent(cacheItem.fileName)) {
										this.activity.cacheService.setDownloaded(uri, false);
										didUpdate = true;
									}
								} else if(cacheItem.state == CacheState.DOWNLOADED) {
									if(this.isCacheFilePresent(cacheItem.fileName)) {
										this.activity.cacheService.setDownloaded(uri, true);
									} else {
										this.activity.cacheService.setItemState(uri, CacheState.NONE);
									}

									didUpdate = true;
								}

								CacheState state = cacheItem.state;
								if(downloadAllowed && state == CacheState.QUEUED) {
									if(item.isDownloadable() && !item.type.isLiveStream()) {
										this.activity.cacheService.download(item.uri);
									}
								} else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!sameAsPlaylist || !selectedTrack)) {
									this.activity.cacheService.setItemState(uri, CacheState.STOPPED);
									didUpdate = true;
								}
							}

							if(sameAsPlaylist && selectedTrack) {
								CacheState newState;
								if(this.activity.audioService.isPlaying()) {
									if(this.activity.audioService.isStreaming()) {
										newState = CacheState.STREAMING;
									} else {
										newState = CacheState.PLAYING;
									}
								} else {
									// Neither playing nor paused, as when stopped or preparing,
									// leaves the current track's record unchanged.
									if(!this.activity.audioService.isPaused()) {
										continue;
									}

									newState = CacheState.PAUSED;
								}

								this.activity.cacheService.setItemState(uri, newState);
								didUpdate = true;
							}
						}
					}
				} else {
					int count = this.activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item == null) continue;
						String itemUri = item.uri;

						if (!this.activity.cacheService.isTracked(itemUri)) continue;

						CacheItem cacheItem = this.activity.cacheService.getItem(itemUri);
						if (cacheItem.downloaded) {
							if (this.isCacheFilePresent(cacheItem.fileName)) {
								continue;
							}

							this.activity.cacheService.setDownloaded(itemUri, false);
							didUpdate = true;
							continue;
						}

						if (cacheItem.state != CacheState.DOWNLOADED) {
							continue;
						}

						if (this.isCacheFilePresent(cacheItem.fileName)) {
							this.activity.cacheService.setDownloaded(itemUri, true);
						} else {
							this.activity.cacheService.setItemState(itemUri, CacheState.NONE);
						}
						didUpdate = true;
					}
				}
			} else if(this.activity.playlist != null) {
				AudioCacheService service = this.activity.cacheService;
			}

			return new Boolean(didUpdate);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean)result;
			// The list is redrawn only when something changed and the task was not cancelled.
			if(!this.isCancelled() && updated.booleanValue() && this.activity.recyclerView != null) {
				Adapter adapter = this.activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	/**
	 * Updates the control bar from the service's broadcasts, but only while the service plays this
	 * playlist; broadcasts about another list are dropped. STATE_CHANGED also redraws the list
	 * afterwards, POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED and ERROR replace the
	 * title, and TRACK_CHANGED changes nothing.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.sampledev.aghanitorkia_2019.broadcast.STATE_CHANGED".equals(action)) {
					String stateStr = intent.getStringExtra("com.sampledev.aghanitorkia_2019.extra.STATE");
					intent.getIntExtra("com.sampledev.aghanitorkia_2019.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlayerState constant; valueOf throws on null or
					// unknown names.
					switch (PlayerState.valueOf(stateStr)) {
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							stopTimeBlink();
							// When stopped, the title is cleared unless it is null or the no_track
							// placeholder, which are kept.
							if (statusText == null || statusText.equals(getString(R.string.no_track))) {
							break;
							}
							setTrackTitle("");
						break;
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
						// Preparing counts as playing for the buttons, so pause shows before audio
						// starts.
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
							break;
						case Playing:
							refreshPlaybackUi();
							updatePlayPauseButtons(true);
							stopTimeBlink();
							break;
						case Paused:
							// Paused shows play and starts the blinking time label.
							updatePlayPauseButtons(false);
							if (blinkHelper != null) {
								blinkHelper.start();
							}
							break;
						default:
						break;
					}

					Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else if("com.sampledev.aghanitorkia_2019.broadcast.POSITION_CHANGED".equals(action)) {
					if(seekBar != null) {
						int seekPosition = intent.getIntExtra("com.sampledev.aghanitorkia_2019.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.format(seekPosition));
					}

				} else {
					if("com.sampledev.aghanitorkia_2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
						String nowPlaying = intent.getStringExtra("com.sampledev.aghanitorkia_2019.extra.NOW_PLAYING_TEXT");
						// Empty text shows no_track. Non-empty text arriving while stopped becomes
						// "" when a real title is showing; for example, stopped with title "Song"
						// and new text "Song" sets the title to "".
						if(nowPlaying == null || nowPlaying.length() == 0) {
							nowPlaying = getString(R.string.no_track);
						} else if(audioService != null && audioService.getState() == PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}

						setTrackTitle(nowPlaying);
					} else if(!"com.sampledev.aghanitorkia_2019.broadcast.TRACK_CHANGED".equals(action)
							&& "com.sampledev.aghanitorkia_2019.broadcast.ERROR".equals(action)) {
						String errorMessage = intent.getStringExtra("com.sampledev.aghanitorkia_2019.extra.ERROR_MESSAGE");
						if(errorMessage != null) {
							setTrackTitle(errorMessage);
						}
					}

				}
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
