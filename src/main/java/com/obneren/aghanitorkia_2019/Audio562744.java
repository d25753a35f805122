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
 * Serves as the click listener for the control buttons and as the track-click and context-menu
 * listener that PlaylistAdapter calls back into; refreshList passes this activity to the adapter
 * for both roles.
 */
public class Audio562744 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {

    private static boolean sEnabled = true;

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable is the only
     * shown user.
     */
    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Registered in onStart for the ringtone service's result and error actions and unregistered
	 * in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.sampledev.aghanitorkia_2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.sampledev.aghanitorkia_2019.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the replies of the playlist manager service to the LOAD, EXPAND and SAVE requests
	 * this activity sends.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.sampledev.aghanitorkia_2019.Audio562744.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playAfter is computed before the playlist field is replaced. It is true only
				// when the service has no playlist or holds the same playlist as this one, so a
				// service playing some other playlist is never switched over.
				boolean playAfter = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// The modes are read from preferences before the swap, so the user's current
				// choice overrides whatever modes the loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio562744_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// This must run before refreshList so the service keeps its current track
					// index inside the new playlist instance.
					setPlaylistAudioService(playlist);
					refreshList();
					updateModeIndicators();
					// The freshly loaded playlist is written back through the manager, now
					// carrying the current modes.
					savePlaylist();
					if (playAfter) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateUi();
					// After a reload while playback is paused, the current time starts blinking
					// again, because updateUi does not restart it.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlayerState state = audioService.getState();
						if (state == AudioService.PlayerState.Paused) {
							startBlink();
						}
					}
				}
            } else if ("com.sampledev.aghanitorkia_2019.Audio562744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so the playlist is rebuilt from the resource
				// arrays through the manager instead.
				expandPlaylist();
			} else if ("com.sampledev.aghanitorkia_2019.Audio562744.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Follows the same steps as PLAYLIST_LOADED but does not call savePlaylist,
				// because expandPlaylist already asks the manager to save after expanding.
				boolean playAfter = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio562744_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistAudioService(playlist);
					refreshList();
					updateModeIndicators();
					if (playAfter) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The refresh progress is collapsed even when getCurrentPlaylist returned null, so
				// the spinner cannot stay up after an expansion ends.
				hideRefreshItem();
			} else if ("com.sampledev.aghanitorkia_2019.Audio562744.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.sampledev.aghanitorkia_2019.Audio562744.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds a PlaylistStatus constant name; valueOf throws
				// IllegalArgumentException for any other string. Only ERROR_EXPANDING changes the
				// UI.
				String statusStr = intent.getStringExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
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

	/**
	 * Mirrors playback broadcasts from the audio service into the seek bar, buttons, title and
	 * list rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored while the service plays a different playlist, so that
			// playback never moves this screen's seek bar or title.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.sampledev.aghanitorkia_2019.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.sampledev.aghanitorkia_2019.extra.STATE");
				intent.getIntExtra("com.sampledev.aghanitorkia_2019.extra.PLAYER_TYPE", 0);
				// stateStr must be a PlayerState constant name; a missing extra or an unknown name
				// makes valueOf throw.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
				switch (state) {
					// A new track is being prepared, so the position display is reset to the start
					// and the pause button is shown.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
                        updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updateUi();
                        updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
                        updatePlayPauseButtons(false);
						startBlink();
						break;
					// On Stopped the title is blanked, except when it already shows the no-track
					// text, which is left in place.
					case Stopped:
						resetSeekBar();
                        updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Row appearance depends on the player state, so every state change redraws the
				// list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.sampledev.aghanitorkia_2019.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the seek bar's maximum, which updateUi
					// takes from audioService.getDuration().
					int pos = intent.getIntExtra("com.sampledev.aghanitorkia_2019.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormat.format(pos));
				}
			} else if ("com.sampledev.aghanitorkia_2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String npText = intent.getStringExtra("com.sampledev.aghanitorkia_2019.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track string. Non-empty text from a stopped service is
				// replaced with an empty title unless the title already reads no-track, which
				// matches what the Stopped case does.
				if (npText == null || npText.length() == 0) {
					npText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						npText = "";
					}
				}
                setTrackTitle(npText);
			} else if ("com.sampledev.aghanitorkia_2019.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.sampledev.aghanitorkia_2019.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.sampledev.aghanitorkia_2019.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

    /**
     * Runs off the UI thread to bring each tracked cache record into line with the files on disk
     * and with the service's playback state. It returns a Boolean that tells onPostExecute whether
     * any record changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio562744 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // The network flag is read once per run, so every item in a pass is judged
                // against the same conditions.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                int count;
                if (activity.audioService != null) {
                    // playing is true when the service holds this playlist. Only then can one item
                    // be the current one, and otherwise a placeholder item stands in for it.
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = (playing ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean isPlaying = item.matches(playingItem);
                            if (activity.audioCacheService.isTracked(itemUrl)) {
                                CacheItem ci = activity.audioCacheService.getItem(itemUrl);
                                // A record flagged as downloaded whose file has gone is unflagged.
                                // A record in state DOWNLOADED without the flag gets the flag if
                                // its file exists, and otherwise falls back to NONE.
                                if (ci.downloaded) {
                                    if (!activity.cachedFileExists(ci.fileName)) {
                                        activity.audioCacheService.setDownloaded(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(ci.fileName)) {
                                        activity.audioCacheService.setDownloaded(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // currentState comes from the record fetched for this item, before
                                // the calls above updated the service.
                                CacheItem.CacheState currentState = ci.state;
                                // A queued item starts downloading only when the network allows
                                // it, the item is downloadable and it is not a live stream.
                                if (downloadAllowed && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING ||
                                        currentState == CacheItem.CacheState.STREAMING) &&
                                        (!playing || !isPlaying)) {
                                    activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other player state,
                            // continue skips the item and leaves changed unset.
                            if (playing && isPlaying) {
                                CacheItem.CacheState newState;
                                AudioCacheService service;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                service.setItemState(itemUrl, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no playback service there is no current item, so only the check against
                    // files on disk runs.
                    count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (activity.audioCacheService.isTracked(itemUrl)) {
                                CacheItem ci = activity.audioCacheService.getItem(itemUrl);
                                if (ci.downloaded) {
                                    if (activity.cachedFileExists(ci.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(itemUrl, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(ci.fileName)) {
                                        activity.audioCacheService.setDownloaded(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled and at least one record
            // changed.
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

	/**
	 * Stays -1 until onCreate resolves it. The share actions pass it to AppInfo.getAppName as a
	 * fallback text source.
	 */
	int appId = -1;

    /**
     * Builds the share text for one item. For example, title "Song" with artist "A" and album "B"
     * gives "Song (A, B)"; a remote item then gets a space and its uri appended. An item with no
     * title falls back to its uri, and the result is always wrapped in the listening_to format
     * string.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtistInfo = (artist != null && artist.length() > 0);
                boolean hasAlbumInfo = (album != null && album.length() > 0);
                boolean hasYearInfo = (year != null && year.length() > 0);
                if (hasArtistInfo || hasAlbumInfo || hasYearInfo) {
                    trackTitle = trackTitle + " (";
                    if (hasArtistInfo) {
                        trackTitle = trackTitle + artist;
                        if (hasAlbumInfo) {
                            trackTitle = trackTitle + ", " + album;
                        }
                        if (hasYearInfo) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasAlbumInfo) {
                        trackTitle = trackTitle + album;
                        if (hasYearInfo) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasYearInfo) {
                        trackTitle = trackTitle + year;
                    }
                    trackTitle = trackTitle + ")";
                }
                if (audioItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + audioItem.uri;
                }
                nowPlaying = trackTitle;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

	/**
	 * Remembers which set-as action (1 ringtone, 2 notification, 3 alarm) and which track position
	 * are waiting for a permission answer. -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;

	/**
	 * Both values are stored first, because the rationale dialog and the system permission
	 * callback both arrive later and read them from these fields.
	 */
	private void checkStoragePermissionAndSetAs(int requestCode, int arg) {
		pendingRequestCode = requestCode;
		pendingRequestArg = arg;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the user confirms first. OK then requests the permission
			// with the pending code, so onRequestPermissionsResult gets the same 1, 2 or 3 back.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio562744.this.pendingRequestCode = -1;
                                        Audio562744.this.pendingRequestArg = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio562744.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio562744.this.pendingRequestCode);
                                        break;
                                    default:
                                        Audio562744.this.pendingRequestCode = -1;
                                        Audio562744.this.pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
						new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio562744.this.pendingRequestCode = -1;
								Audio562744.this.pendingRequestArg = -1;
                            }
                        });
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// The permission is already held, so the request code is mapped to a RingtoneManager
			// type and acted on at once; codes outside 1 to 3 do nothing. The pending fields are
			// then cleared.
			switch (requestCode) {
				case 1:
					setAsRingtone(arg, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(arg, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(arg, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the playlist file, passing maxAgeMillis through.
	 * Its LOADED or NOT_LOADED reply is handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent playlistIntent = new Intent("com.sampledev.aghanitorkia_2019.Audio562744.PlaylistManager.action.LOAD", null, this, Audio562744_PlaylistManager.class);
		playlistIntent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.FILENAME", "Audio562744_playlist.json");
		playlistIntent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(playlistIntent);
	}

	/**
	 * Can be called from a background callback, so the UI work is posted to handler. Clearing
	 * pendingTask and pendingItem first means that cancelling the wait dialog no longer tries to
	 * cancel a finished fetch.
	 */
	void showTrackInfo(AudioItem item, TrackMetadata data) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
            final TrackMetadata trackMetadata = data;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio562744.this.removeDialog(DIALOG_WAIT_FOR_DETAILS);
                    String description;
                    // Without metadata the dialog shows only the item title and an empty metadata
                    // section.
                    if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                        Audio562744.this.trackInfoTitle = item.title;
                        description = "";
                    } else {
                        String br = System.getProperty("line.separator");
                        String title = item.title;
                        if (trackMetadata.getTitle().length() > 0) {
                            // The stream title from the metadata is placed under the item title,
                            // separated by two line separators.
                            Audio562744.this.trackInfoTitle = title + br + br + trackMetadata.getTitle();
                        } else {
                            Audio562744.this.trackInfoTitle = title;
                        }
                        String onlineOffline = Audio562744.this.getString(trackMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listenersLabel = Audio562744.this.getString(R.string.metadata_current_listeners, new Object[]{
                                Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners)});
                        String peakLabel = Audio562744.this.getString(R.string.metadata_peak_listeners, new Object[]{
                                Integer.valueOf(trackMetadata.peakListeners)});
                        String maxLabel = Audio562744.this.getString(R.string.metadata_max_listeners, new Object[]{
                                Integer.valueOf(trackMetadata.maxListeners)});
                        String bitrateLabel = Audio562744.this.getString(R.string.metadata_bitrate, new Object[]{
                                Integer.valueOf(trackMetadata.bitrate)});
                        // The metadata section has five lines in this order: online status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        description = onlineOffline + br + listenersLabel
                                + br + peakLabel + br + maxLabel + br + bitrateLabel;
                    }
                    Audio562744.this.trackInfoShoutcast = description;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // in the dialog.
                    Audio562744.this.trackInfoArtist = "";
                    Audio562744.this.trackInfoAlbum = "";
                    Audio562744.this.trackInfoYear = "";
                    Audio562744.this.trackInfoDescription = item.description;
                    Audio562744.this.trackInfoScrollY = 0;
                    Audio562744.this.showingTrackInfo = true;
                    Audio562744.this.showDialog(DIALOG_TRACK_INFO);
                    Audio562744.this.isNewStreamUrl(item.uri);
                }
            });
        }
	}

	/**
	 * mode must not be null, because a switch on a null enum throws NullPointerException.
	 * SEQUENTIAL is tinted with the inactive icon colour and SHUFFLE with the default icon colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int filterColor;
			// mode must not be null. An enum switch on null throws before either branch runs.
			switch (mode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					filterColor = inactiveIconColor;
					break;
				case SHUFFLE:
					filterColor = defaultIconColor;
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates both the activity's playlist and the service's playlist. The service copy is
	 * reshuffled only when its order differs from the activity's freshly shuffled order, or when
	 * there is no activity playlist.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		Playlist audioServicePlaylist;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		} else {
			audioServicePlaylist = null;
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		// set the shared preference
		SharedPreferences sp = getAudioPrefs();
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				// The name stored here is what getShuffleMode reads back, so the preference, not
				// the playlist, is the source of truth for the indicator.
				ed.putString(PLAYLIST_MODE_PREF_KEY, mode.name());
				ed.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int filterColor;
			// ONE_TRACK is the only mode that shows the repeat-one drawable; OFF is tinted with
			// the inactive colour, and both other modes with the default icon colour.
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					filterColor = inactiveIconColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
					filterColor = defaultIconColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					filterColor = defaultIconColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode directly through setRepeatMode, while the playlist field is set
	 * separately. Both are updated so they agree whichever object is playing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		// set the shared preference
		SharedPreferences sp = getAudioPrefs();
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(REPEAT_MODE_PREF_KEY, mode.name());
				ed.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The same listener is attached to both buttons and tells them apart by the which argument;
	 * dismissing the dialog without a button goes to onCancel instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service is playing this activity's playlist. Both buttons are looked up lazily, because
	 * onStop does not clear them but views may not exist yet.
	 */
	private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if (playing) {
            if (isPlayingCurrentPlaylist()) {
                showPause = true;
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * Declared volatile so a value written on another thread is seen by the UI thread that reads
	 * it in isNewStreamUrl.
	 */
	volatile String lastBadStreamUrl;

	/**
	 * True only for a non-null uri that differs from lastBadStreamUrl; that value survives recreation
	 * under the "LastBad7Html" key.
	 */
	private boolean isNewStreamUrl(String url) {
		return url != null && !url.equals(lastBadStreamUrl);
	}

	/**
	 * A single Toast is reused, so repeated toggles replace the text on screen instead of queuing
	 * one toast after another.
	 */
	private Toast toast = null;

	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * OK opens the system screen for modifying system settings for this package with request code
	 * 50; onActivityResult picks the request up again from the pending fields.
	 */
	private void requestWriteSettingsPermission(int requestCode, int arg) {
		pendingRequestCode = requestCode;
		pendingRequestArg = arg;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Intent intent;
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio562744.this.pendingRequestCode = -1;
                                Audio562744.this.pendingRequestArg = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obneren.aghanitorkia_2019"));
                                Audio562744.this.startActivityForResult(intent, 50);
                                break;
                            default:
                                Audio562744.this.pendingRequestCode = -1;
                                Audio562744.this.pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio562744.this.pendingRequestCode = -1;
                        Audio562744.this.pendingRequestArg = -1;
                    }
                });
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
	 * An iconColor of -1 means the colour is derived as the contrast colour of the toolbar theme.
	 * If that theme cannot be resolved, defaultIconColor keeps its previous value.
	 */
	private void applyThemeColors(int iconColor) {
		if (iconColor == -1) {
			int themeId = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
                iconColor = ThemeAttrs.getContrastColor(ThemeAttrs.getTheme(this, themeId));
                defaultIconColor = iconColor;
            }
		} else {
			defaultIconColor = iconColor;
		}
        // The inactive icon colour falls back to the icon colour unless the theme supplies an indicator colour.
        inactiveIconColor = defaultIconColor;
        // The shuffle and repeat indicators start with the inactive colour; updateModeIndicators
        // later switches the active one to the default colour.
        int themeId = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveIconColor = ThemeAttrs.getIndicatorColor(ThemeAttrs.getTheme(this, themeId), defaultIconColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(defaultIconColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(defaultIconColor);
		}
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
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
			textView.setTextColor(defaultIconColor);
		}
	}

	/**
	 * The checks run in order: storage mounted, playlist present, valid index and item, not a live
	 * stream, and, for TYPE_RINGTONE only, a device with phone service. The first failing check
	 * shows a long toast and stops.
	 */
	private void setAsRingtone(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								Audio562744.this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									Audio562744.this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// The ringtone service receives the item itself, the playlist folder
							// and the ringtone type; its result comes back through
							// SetRingtoneReceiver.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.sampledev.aghanitorkia_2019.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.sampledev.aghanitorkia_2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.sampledev.aghanitorkia_2019.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(
							Audio562744.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(
						Audio562744.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					Audio562744.this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

    /**
     * An alpha byte of 0xdf is 223 of 255, about 87 percent opaque white. applyThemeColors
     * overrides both values.
     */
    private int defaultIconColor = 0xdfffffff; // translucent white
    private int inactiveIconColor = 0xdfffffff; // translucent white

	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound once the connection
	 * arrives. onStart checks both to avoid binding twice, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The service instance is taken from the binder's serviceRef; updateUi is then run at
			// once so the seek bar and title match the service.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateUi();
			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					AudioService.PlayerState state = audioService.getState();
					if (state == AudioService.PlayerState.Paused) {
						startBlink();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks is given this playlist without autoplay. If it already
				// holds the same playlist, the activity adopts the service's instance so the
				// adapter shows its current track and state.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A track requested through the intent is played once the service exists, and both
				// autoplay requests are consumed so they never fire twice.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
            updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService field keeps its last reference until
			// onDestroy nulls it.
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	private PlaybackTask cacheHelper;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The service instance is taken from the binder's serviceRef; after this, the context
			// menu and CacheSyncTask can call it directly.
			audioCacheService = (AudioCacheService)((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio562744_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Clears the bound flag and the cache helper reference; the audioCacheService field
			// keeps its value.
			cacheBound = false;
			cacheHelper = null;
		}
	};

	/**
	 * Created when the activity is constructed on the main thread, so runnables posted from
	 * metadata callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private boolean blinkVisible = false;

	// toggles the current time view while playback is paused
	private BlinkController uiTicker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reschedules itself every 1000 ms only while the service reports playing, so the updates stop
	 * by themselves on pause or stop. A position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormat.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	private static String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types used by setAsRingtone are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	private LocalBroadcastManager localBroadcastManager;

	private String statusText;

	private TextView titleView;

	/**
	 * statusText mirrors the displayed title. Other methods compare it with the no-track string to
	 * decide whether to overwrite it, and it is saved across recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Set when the track resources need expanding through the playlist manager; it decides loading
	 * in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	private boolean pendingAutoPlay;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Present only while the options menu keeps the refresh item. progressWhenReady records a
	 * progress request made before the menu existed.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioService audioService;
	private PlayerType playerType = PlayerType.STREAM;
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
	 * by refreshList or onServiceConnected, whichever can play first.
	 */
	private int autoPlayTrack = -1;
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * The track info dialog's contents are held in fields, so onSaveInstanceState can save them
	 * and onPrepareDialog can refill the dialog after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched and the task fetching them. Both are nulled when
	 * the result arrives or the wait dialog is cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;

	/**
	 * 24 hours × 60 minutes × 60 seconds × 1000 ms = 86,400,000.
	 */
	private static final long DEFAULT_LOAD_MAX_AGE_MILLISECS = 86400000L; // one day

	/**
	 * The empty playlist, with its name and modes, is published to the manager before the service
	 * is started, so the manager expands that instance from the resource arrays and then saves it.
	 */
	private void expandPlaylist() {
		Intent playlistIntent = new Intent("com.sampledev.aghanitorkia_2019.Audio562744.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio562744_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio562744/playlist_1002373_874324_562744";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio562744_PlaylistManager.setCurrentPlaylist(builder.build());
		playlistIntent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio562744_track_files);
		playlistIntent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio562744_track_titles);
		playlistIntent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio562744_track_descriptions);
		playlistIntent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio562744_track_types);
		playlistIntent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.FILENAME", "Audio562744_playlist.json");
		playlistIntent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
        // The refresh item shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING reply
        // collapses it.
        updateRefreshItem();
	}

	private void refreshList() {
        if (recyclerView == null) {
            return;
        }
		// The adapter is created once; later calls only swap in the current playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio562744));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null) {
			// Restores the first visible row that savePlaylistState stored under "listIndex",
			// defaulting to row 0.
			int index = sp.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null) {
			// Autoplay starts only when the service is stopped, or paused on another playlist, so
			// it never interrupts playback already going on. autoPlayTrack is consumed even when
			// nothing was played.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				// Nothing is pending, so the return skips clearing pendingAutoPlay.
				return;
			}
			pendingAutoPlay = false;
		}
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The index is set even when the adapter has no item there or the service is missing.
			// In that case nothing is started.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			// The play intent carries the track index. If the service is not bound yet, the same
			// intent is used to bind, and onServiceConnected then runs updateUi instead of this
			// method.
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.TRACK_INDEX", index);
			startService(playIntent);
			// titleView is dropped so the next setTrackTitle looks the view up again.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateUi();
		}
	}

	// hands the playlist to the service, keeping the service's current track selected
	private void setPlaylistAudioService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service's playlist is neither equal to the activity's playlist nor the
				// same as the new one, the method returns and the service is left untouched,
				// keeping whatever it plays.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept while it still points at the service's current
					// item. Otherwise the item is searched for in the new playlist, first by
					// identity and then by uri. For example, an item moved from index 4 to 2 by a
					// reload is found at 2.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new instance takes over the player state, which savePlaylistState later
				// stores under "playerState".
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * False without a cache service or for a null or empty name; otherwise true only if the
	 * service's path for that name exists on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A named preferences file holds the repeat and shuffle modes. The list scroll position goes
	 * to getPreferences, which is private to this activity.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences(
				"com.sampledev.aghanitorkia_2019.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private static final String REPEAT_MODE_PREF_KEY = "REPEAT_MODE";

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode value = null;
		SharedPreferences sp = getAudioPrefs();
		if (sp != null) {
			// Enum valueOf either returns a constant or throws for an unknown stored name, so
			// value stays null only when sp is null. Only then are the playlist, the service and
			// finally OFF consulted.
			value = Playlist.RepeatMode.valueOf(sp.getString(REPEAT_MODE_PREF_KEY,
					Playlist.RepeatMode.OFF.name()));
		}
		if (value == null) {
			if (playlist != null) return playlist.repeatMode;
			if (audioService != null) return audioService.getRepeatMode();
			value = Playlist.RepeatMode.OFF;
		}
		return value;
	}

	// get the shuffle mode stored in the shared preferences if available,
	// otherwise from the playlist or the service
	private static final String PLAYLIST_MODE_PREF_KEY = "PLAYLIST_MODE";

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode value = null;
		SharedPreferences sp = getAudioPrefs();
		if (sp != null) {
			// Same rule as getRepeatMode: a stored name that is no longer a constant throws
			// instead of falling back.
			value = Playlist.ShuffleMode.valueOf(sp.getString(PLAYLIST_MODE_PREF_KEY,
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (value == null) {
			if (playlist != null) return playlist.shuffleMode;
			if (audioService != null) return audioService.getShuffleMode();
			value = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return value;
	}

	private boolean shareMenuEnabled = true;

	private void savePlaylistState() {
		if (layoutManager != null) {
			// The first completely visible row is stored. NO_POSITION, when no row is fully shown,
			// is saved as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor ed = sp.edit();
				if (ed != null) {
					ed.putInt("listIndex", index);
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	private void savePlaylist() {
		Intent playlistIntent = new Intent("com.sampledev.aghanitorkia_2019.Audio562744.PlaylistManager.action.SAVE", null,
				this,
				Audio562744_PlaylistManager.class);
		playlistIntent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.FILENAME",
				"Audio562744_playlist.json");
		// The playlist is handed over through a static setter before the service starts, because
		// the intent carries only the file name.
		Audio562744_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	private boolean isPlayingCurrentPlaylist() {
		// isSameAs decides identity here. Most UI updates and the receivers act only when this is
		// true.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 (Marshmallow) there is no runtime write-settings permission, so writing is
		// treated as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return android.provider.Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasPhoneService() {
		// Assumed true when no TelephonyManager is available. Only PHONE_TYPE_NONE counts as
		// having no phone service.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expanding the refresh item's action view shows progress. When the menu is not built yet,
	 * progressWhenReady makes onCreateOptionsMenu do it later.
	 */
	private void updateRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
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

    private void updateUi() {
        // The seek bar is looked up on every call, because onStop drops the reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are enabled only when the service is playing this playlist; otherwise
            // the else branch shows an idle no-track state.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The service's now-playing text replaces the title only when there is no view
                    // yet, no text, or the no-track placeholder. A more specific title set by a
                    // broadcast is therefore kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        setTotalTime(TimeFormat.format(pos));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop while the service is playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist;
                        // progress changes set by code come back here with fromUser false.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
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
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

	private SeekBar seekBar;

	private void startBlink() {
		if (uiTicker != null) {
			uiTicker.start();
		}
	}

	/**
	 * Blinking stops only once currentTimeView has been looked up, and the view is then left
	 * visible.
	 */
	private void stopBlink() {
		if (uiTicker != null) {
			if (currentTimeView != null) {
				uiTicker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Both indicators are refreshed from preferences, not from the playlist.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public final void onTrackClick(int position) {
        // A negative position from the adapter is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String event = getEventName();
        String title = getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
				// The ringtone entry appears only on devices with phone service, matching the
				// refusal in setAsRingtone.
				if (ringtoneEnabled && hasPhoneService()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationSoundEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmSoundEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio562744_activity_title);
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
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code requestWriteSettingsPermission used for the system settings
		// screen. If writing is now allowed, the saved set-as request continues to the storage
		// check; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestArg != -1) {
					checkStoragePermissionAndSetAs(pendingRequestCode, pendingRequestArg);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Ids for the legacy showDialog and onCreateDialog path; onCreateDialog and onPrepareDialog
     * switch on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_FOR_DETAILS = 3;

    private android.view.View trackInfoView;

    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always hands the activity's playlist to the service and starts at its
					// current index, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					String event = getEventName();
					String title = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service only when it is playing this playlist;
				// otherwise only the local selection moves and the list is redrawn.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle reads the stored preference, so the next state follows what the
				// indicator currently shows.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap advances OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast naming
				// the new mode.
				switch (getRepeatMode()) {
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
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set when the menu was built; -1 marks items that are
		// not per-track and goes to the base class.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);
		// A case that breaks out of the switch ends at the final return true, so the selection
		// counts as handled even when it did nothing.
		switch (item.getGroupId()) {
			case 1: // Set Ringtone
				if (ringtoneEnabled) {
					// Without write-settings access the system settings screen is shown first.
					// Otherwise the storage permission is checked next.
					if (canWriteSettings()) {
						checkStoragePermissionAndSetAs(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
					return true;
				}
				break;
			case 2: // Set Notification
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSetAs(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
					return true;
				}
				break;
			case 3: // Set Alarm
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSetAs(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
					return true;
				}
				break;
			case 4: // Share
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String nowPlaying = formatNowPlaying(audioItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to,
										AppInfo.getAppName(this, appId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(
									Audio562744.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(
								Audio562744.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			case 14: // Play Track
			case 15: // Play File
				playTrack(position);
				String event = getEventName();
				String title = getActivityTitleForAnalytics();
				return true;
			case 18: // Set Start
				if (audioService != null && playlist != null) {
					boolean canSet = false;
					// Resetting the start applies to the live player only when this row is the
					// service's current track; otherwise only the cached progress for its uri is
					// set to 0.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							String url = playlist.getUri(position);
							audioCacheService.setProgress(url, 0);
						}
						canSet = true;
					} else if (audioCacheService != null) {
						String url = playlist.getUri(position);
						audioCacheService.setProgress(url, 0);
						canSet = true;
					}
					if (canSet) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 11: // Download, autoplay
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one for another track. The play intent waits in it until the download
                        // finishes and autoplay fires it.
                        int requestCode = IdGenerator.next();
                        final Playlist queuePlaylist = playlist;
                        final String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.sampledev.aghanitorkia_2019.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYER_TYPE", 0);
                        if (queuePlaylist != null) {
                            playIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYLIST_ID", queuePlaylist.id);
                        }
                        playIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio562744_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.TITLE", trackTitle);
                        }
                        // The play intent also carries a pending intent that loads this playlist's
                        // file, and the manager prefix.
                        Intent loadIntent = Audio562744_PlaylistManager.createLoadIntent(this,
                                "Audio562744_playlist.json");
                        playIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        loadIntent,
                                        0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                // When the cache service is not bound, the download request is
                                // sent to it as a started-service intent with the same uri,
                                // autoplay flag and pending intent.
                                Intent notifyIntent = new Intent("com.example.aghanitorkia_2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                notifyIntent.putExtra("com.example.aghanitorkia_2019.extra.FROM_URI", audioItem.uri);
                                notifyIntent.putExtra("com.example.aghanitorkia_2019.extra.AUTOPLAY", true);
                                notifyIntent.putExtra("com.example.aghanitorkia_2019.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(notifyIntent);
                            }
                        } else {
                            Toast.makeText(
                                    Audio562744.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        event = getEventName();
                        title = getActivityTitleForAnalytics();
                        return true;
					}
				}
				break;
			case 12: // Download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							Intent notifyIntent = new Intent("com.example.aghanitorkia_2019.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							notifyIntent.putExtra("com.example.aghanitorkia_2019.extra.FROM_URI",
									audioItem.uri);
							notifyIntent.putExtra("com.example.aghanitorkia_2019.extra.AUTOPLAY", false);
							startService(notifyIntent);
						}
						return true;
					}
				}
				break;
			case 13: // cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			case 19: // delete
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.example.aghanitorkia_2019.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra("com.example.aghanitorkia_2019.extra.FROM_URI",
									audioItem.uri);
							startService(deleteIntent);
						}
						return true;
					}
				}
				break;
			case 16: // Pause
			case 17: // Stop
				boolean canControl = false;
				if (audioService != null && playlist != null) {
					// Pause and stop apply only to the row the service is currently playing from
					// this playlist; any other row falls through to break.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						canControl = true;
					}
				}
				if (canControl) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent controlIntent = null;
					if (item.getGroupId() == 16) {
						controlIntent = new Intent(audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
					} else {
						controlIntent = new Intent(audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
					}
					startService(controlIntent);
					return true;
				}
				break;
			case 6: // Track Info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
                        boolean isStream = audioItem.type.isLiveStream();
                        // Only the item is stored and the wait dialog shown; onPrepareDialog for
                        // DIALOG_WAIT_FOR_DETAILS starts the actual fetch from pendingItem.
                        pendingItem = audioItem;
                        showDialog(DIALOG_WAIT_FOR_DETAILS);
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio562744_activity_title);
		// The control bar is inflated from its stub before any control is looked up, because the
		// buttons live in that layout.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}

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
		ImageButton imageButton = findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

        // The recycler view is dereferenced without a null check, so the layout must contain
        // R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// default theme color if color is -1
		if (appId == -1) {
			appId = AppInfo.getAppId(this);
		}

		boolean showTrackInfo = false;

        // Restores the track info dialog contents, the title and the refresh flags saved by
        // onSaveInstanceState. A saved pendingItem means a details fetch was interrupted, so
        // showTrackInfo is set.
        if (savedInstanceState != null) {
            showingTrackInfo = showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		// auto-play track requested by the intent
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
        // pendingAutoPlay is always reset here; autoplay on launch comes only from AutoPlayTrack.
        pendingAutoPlay = false;

		// When the manager is not busy, an expandable playlist is requested from the manager with
		// a one-day maximum age, or 0 while track info is being restored. A non-expandable one is
		// built right here from the four resource arrays.
		if (!Audio562744_PlaylistManager.isBusyLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio562744_track_types, R.array.Audio562744_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				long maxAge = DEFAULT_LOAD_MAX_AGE_MILLISECS;
				if (showingTrackInfo || showTrackInfo) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio562744/playlist_1002373_874324_562744";
				Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this,
						R.array.Audio562744_track_files,
						R.array.Audio562744_track_titles,
						R.array.Audio562744_track_descriptions,
						R.array.Audio562744_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();
				refreshList();
			}
		} else {
			// The manager is busy, so no new request is sent and the running one is awaited. A
			// fresh start still works out whether the refresh item is needed.
			if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio562744_track_types, R.array.Audio562744_track_files);
                refreshNeeded = playlistExpandable;
			}
			if (Audio562744_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.show(this, adLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 makes applyThemeColors derive the icon colour from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                return builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears showingTrackInfo, so it is
                                // not reopened after recreation.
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
            case DIALOG_WAIT_FOR_DETAILS:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait dialog cancels the running fetch and removes the
                        // dialog, so it is built afresh next time.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAIT_FOR_DETAILS);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when the playlist is expandable. A progress request made
		// before the menu existed is replayed here.
		if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshItem();
            }
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.show(this, adLayout);
	}

	@Override protected void onDestroy() {
        // The running details fetch is cancelled so it cannot post a dialog to a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
		super.onDestroy();
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                // The shuffle items leave handled false, so the base class also receives them
                // after the mode is set.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat items take effect only with a playlist; otherwise they are passed on
                // to the base class.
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
            case R.id.refresh:
                // The scroll position and current track are saved before re-expanding, so
                // refreshList can restore the scroll.
                savePlaylistState();
                expandPlaylist();
                String event = getEventName();
                String title = getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.share:
                String nowPlaying = "";
                // With a loaded track the service's now-playing text is used, plus the uri for
                // remote items. Otherwise the playlist's current item is formatted. Empty text
                // falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackText = audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0) {
                        if (!trackText.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, trackText);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying = nowPlaying + " ";
                            }
                            nowPlaying = nowPlaying + audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlaying = formatNowPlaying(audioItem);
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

	@Override protected void onPause() {
		super.onPause();
		// The scroll position, player state and current index are saved on every pause, so they
		// survive the activity being killed.
		savePlaylistState();
		retainingConfig = false;
	}

	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView tv;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The dialog is filled only while it is meant to be shown and its view exists.
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}
				ScrollView scrollView;

				tv = trackInfoView.findViewById(R.id.title_text);
                String titleText = trackInfoTitle;
                if (tv != null) {
                    // An empty title shows a placeholder string instead.
                    if (titleText == null || titleText.length() <= 0) {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    tv.setText(titleText);
                }

                View heading;
                View view;
                View text;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                view = trackInfoView.findViewById(R.id.artist_line);
                text = trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream metadata, description) shows
                // its heading, divider and text only when it has non-empty text, and hides all
                // three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        ((TextView)text).setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                view = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        ((TextView)text).setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                view = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        ((TextView)text).setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                view = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        ((TextView)text).setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                view = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        ((TextView)text).setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied after the post, once the text has
                            // been laid out, so scrollTo has content to move through.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_WAIT_FOR_DETAILS:
                final AudioItem detailsItem = pendingItem;
                if (detailsItem != null) {
                    // The fetch path depends on the item: live streams go through DownloadManager,
                    // assets through AssetMetadataTask and anything else through FileMetadataTask.
                    // Each task's listener ends in showTrackInfo.
                    if (detailsItem.type.isLiveStream()) {
                        // Stream metadata is fetched only for a uri other than lastBadStreamUrl;
                        // otherwise the dialog shows at once with empty metadata.
                        if (isNewStreamUrl(detailsItem.uri)) {
                            pendingItem = detailsItem;
                            DownloadManager.DownloadListener onStreamReady = new Audio562744_TrackMetadataListener(this, detailsItem);
                            DownloadManager streamTask = new DownloadManager(onStreamReady);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{detailsItem.uri});
                        } else {
                            showTrackInfo(detailsItem, TrackMetadata.empty());
                        }
                        break;
                    }
                    pendingItem = detailsItem;
                    TrackInfoCallback onReady = new Audio562744_TrackInfoReceiver(this, detailsItem);
                    if (detailsItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(onReady);
                        pendingTask = assetTask;
                        try {
                            String uri = detailsItem.uri;
                            String assetFolder = (playlist != null ? playlist.folder : null);
                            // The asset path is the playlist folder joined with the uri when the
                            // folder is non-empty, for example folder "audio" and uri "a.mp3" give
                            // "audio/a.mp3".
                            String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is abandoned and default
                            // track info is posted instead.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio562744_ShowDefaultTrackInfo(this, detailsItem));
                            }
                        }
                        break;
                    }
                    FileMetadataTask task = new FileMetadataTask(onReady);
                    pendingTask = task;
                    task.execute(new String[]{detailsItem.uri});
                } else if (handler != null) {
                    // With no pending item, the failure handler is posted instead of a fetch.
                    handler.post(new Audio562744_TrackInfoFailure(this));
                }
                break;
        }
    }

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // The check marks follow the stored preferences each time the menu is shown.
                menuItem = subMenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: // set ringtone
				if (grantResults.length > 0 && grantResults[0]
						== PackageManager.PERMISSION_GRANTED) {
					// The permission callback carries only the request code, so the track position
					// comes from pendingRequestArg.
					setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // set notification
				if (grantResults.length > 0 && grantResults[0]
						== PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // set alarm
				if (grantResults.length > 0 && grantResults[0]
						== PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whatever the outcome, so a denial does not leave a stale
		// request behind.
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	@Override protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
            AdHelper.refresh();
			// check the current state and proceed accordingly
			PlaylistStatus status = Audio562744_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DEFAULT_LOAD_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when a configuration change retains state; onPause resets it to false.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // These keys must match the ones onCreate reads back.
        outState.putString("LastBad7Html", lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live dialog view only while it is showing;
                // otherwise the last stored trackInfoScrollY is not written.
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

	@Override protected void onStart() {
		super.onStart();

        // Read on every start, so a change made in the player preferences takes effect when the
        // screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

		// A bind already in flight is not repeated. onServiceConnected then brings the UI up to
		// date.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.sampledev.aghanitorkia_2019.audio.action.START", null,
					this, AudioService.class);
			serviceIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null, and onStop
		// unregisters it and nulls the field, so registrations never stack.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.sampledev.aghanitorkia_2019.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.sampledev.aghanitorkia_2019.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.sampledev.aghanitorkia_2019.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.sampledev.aghanitorkia_2019.Audio562744.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.sampledev.aghanitorkia_2019.Audio562744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.sampledev.aghanitorkia_2019.Audio562744.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.sampledev.aghanitorkia_2019.Audio562744.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.sampledev.aghanitorkia_2019.Audio562744.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateUi();
    }

    @Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved only when it came through the manager and the manager is not
		// already saving.
		if (playlistExpandable) {
			if (!Audio562744_PlaylistManager.isBusySaving(this)) {
				savePlaylist();
			}
		}

		// The cache sync task is cancelled so it cannot redraw a list that is no longer visible.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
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
        // Cached view references are dropped, so the next updateUi and setTrackTitle look them up
        // again.
        titleView = null;
		seekBar = null;
        hideRefreshItem();
	}

    private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheTask;

	@Override protected void onToolbarSwatchReady(int color, int bodyTextColor) {
		// A colour of -1 leaves the control bar background alone; the body text colour still goes
		// to applyThemeColors, where -1 means the colour is derived from the theme.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(bodyTextColor);
	}

	@Override protected void onUserLeaveHint() {
	}

	@Override protected void setContentView() {
		// Supplies the layout for the base activity, which calls this to set its content view.
		setContentView(R.layout.audio_main);
	}

}
