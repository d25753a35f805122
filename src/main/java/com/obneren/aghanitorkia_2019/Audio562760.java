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

public class Audio562760 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
	/**
	 * Last text passed to setTrackTitle; it is kept even when the title view is missing, compared
	 * with the no_track string to decide whether the title may be overwritten, and saved in the
	 * instance state.
	 */
	private String statusText;

	// Audio playback and cache sync
	private AudioCacheService audioCacheService;
	/**
	 * Set from the binder in playbackConnection and cleared in onDestroy; it is null until binding
	 * completes, so nearly every control checks it before sending a play, pause, stop, next or
	 * previous intent.
	 */
	private AudioService audioService;
	/**
	 * Local (in-process) broadcast manager through which onStart registers and onStop unregisters
	 * every receiver of this activity.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private Audio562760.CacheSyncTask cacheSyncTask;
	/**
	 * Tracks the cache binding only; cacheConnection sets it on connect and clears it on
	 * disconnect.
	 */
	private boolean cacheBound;

	/**
	 * Each receiver is non-null exactly while it is registered: onStart creates one only when the
	 * field is null and onStop unregisters it and nulls the field, so a second onStart cannot
	 * register it twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Toolbar swatch colour and app id
	private int toolbarColor;
	/**
	 * -1 means not looked up yet; onCreate fills it from AppInfo, and both share paths use it to
	 * put the app name into the text when no track can be described.
	 */
	int appId = -1;

	// Track info
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog's ScrollView; reset to 0 for each new track, saved
	 * in onSaveInstanceState while the dialog is up and reapplied by onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * Texts the track info dialog (id 2) displays; updateTrackInfo or onCreate's restore fills
	 * them before onPrepareDialog reads them, and an empty or null value hides that section of the
	 * dialog.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Track whose info is being fetched; set before showDialog(3), read by onPrepareDialog,
	 * cleared when the info is shown or the fetch is cancelled, and saved as a Parcelable so a
	 * restored activity treats it as track info in progress.
	 */
	AudioItem pendingTrack;
	/**
	 * Running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it with interruption.
	 */
	TrackInfoTask pendingTask;
	/**
	 * volatile, so a value written on another thread is seen by isNewStreamUrl without locking.
	 */
	volatile String lastBadStreamUrl;

	// Playlists
	private boolean playlistExpandable;
	/**
	 * When true, the first track is started once both the playlist and the service exist, provided
	 * the service is idle; onCreate clears it and each consumer clears it after acting.
	 */
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * refreshProgressPending records that the refresh spinner was asked for before the menu item
	 * existed, so onCreateOptionsMenu starts it later; refreshNeeded keeps the refresh item in the
	 * menu and is set when the playlist can be expanded.
	 */
	private boolean refreshProgressPending, refreshNeeded;
	/**
	 * True while the track info dialog is up; its OK and cancel listeners clear it, it survives
	 * rotation through the instance state, and while set onCreate asks for a saved playlist with a
	 * maximum age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist shown in the list; it may be replaced by the service's own copy when binding
	 * connects, or by the playlist manager's copy after a load or an expansion.
	 */
	private Playlist currentPlaylist;
	private PlaybackTask playbackTask;

	// Playlist state restore
	private static final String PREF_TRACK_INDEX = "currentTrack";
	/**
	 * Like PREF_TRACK_INDEX, these keys live in the activity-private getPreferences file, not in
	 * the getPrefs file that holds the shuffle and repeat modes.
	 */
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_LIST_INDEX = "listIndex";

	private static boolean sEnabled = true;
	/**
	 * Static, so one helper is shared by every instance; only isParentReachable uses it.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	// Player toolbar
	private SeekBar seekBar;
	/**
	 * View references found lazily by their setters; onStop nulls some of them so they are looked
	 * up again after the activity returns.
	 */
	private TextView currentTimeView, totalTimeView, trackTitleView;
	private ImageButton playButton, pauseButton;

	// File permissions
	private int pendingRequestCode = -1, pendingItemIndex = -1;

	// Current player type
	private PlayerType playerType = PlayerType.STREAM;

	// Toast (to avoid stacking them when multiple toasts are requested quickly)
	private Toast toast = null;

	// Colours
	private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;

	// Bound to playback service?
	private boolean serviceBound = false, serviceBinding = false;

	// Context menu
	private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true;
	/**
	 * shareEnabled gates the share item of the track context menu, shareMenuEnabled the share
	 * action of the options menu; ringtoneEnabled, notificationEnabled and alarmEnabled gate both
	 * adding and handling their menu items.
	 */
	private boolean shareEnabled = true, shareMenuEnabled = true;

	// Indicators
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so it posts to the main thread; used to move
	 * dialog work out of the current callback.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, captured once in onCreate.
	 */
	private int displayRotation = -1;

	// Auto-play
	private int autoPlayTrack = -1;

	// end member vars ============================================================================

	/**
	 * Utility method for getting a string describing the given track, with optional artist,
	 * album and year info
	 * @param audioItem Track to describe
	 * @return "Listening to" text for the track
	 */
	private String describeTrack( AudioItem audioItem )
	{
		// The result always goes through the listening_to format, so an empty description still
		// produces that string's text.
		String trackText = "";
		if ( audioItem != null )
		{
			String trackTitle = audioItem.title;
			if ( trackTitle != null && trackTitle.length() > 0 )
			{
				String trackArtist = audioItem.artist;
				String trackAlbum = audioItem.album;
				String trackYear  = audioItem.year;
				boolean trackArtistOK = ( trackArtist != null && trackArtist.length() > 0 );
				boolean trackAlbumOK = ( trackAlbum != null && trackAlbum.length() > 0 );
				boolean trackYearOK = ( trackYear != null && trackYear.length() > 0 );

				// Title (Artist, Album, Year)
				trackText = trackTitle;
				// Example: title "Song", artist "Band", no album and no year gives "Song (Band)";
				// with album "LP" added it gives "Song (Band, LP)". needComma puts a separator
				// only between parts that are present, and no brackets appear when all three are
				// blank.
				if ( trackArtistOK || trackAlbumOK || trackYearOK )
				{
					boolean needComma = false;
					trackText = trackText + " (";
					if ( trackArtistOK )
					{
						trackText = trackText + trackArtist;
						needComma = true;
					}
					if ( trackAlbumOK )
					{
						if ( needComma )
							trackText = trackText + ", ";
						trackText = trackText + trackAlbum;
						needComma = true;
					}
					if ( trackYearOK )
					{
						if ( needComma )
							trackText = trackText + ", ";
						trackText = trackText + trackYear;
					}
					trackText = trackText + ")";
				}

				// Title (Artist, Album, Year) URL
				if ( audioItem.isRemote() )
				{
					// Remote items get their URI appended after a space, so the shared text
					// carries the address of the stream or file.
					int textLen = trackText.length();
					if ( textLen > 0 )
						trackText = trackText + " ";
					trackText = trackText + audioItem.uri;
				}
			}
			else
			{
				// Without a title the URI alone is used; with neither, the text stays empty.
				String trackUrl = audioItem.uri;
				if ( trackUrl != null && trackUrl.length() > 0 )
					trackText = audioItem.uri;
			}
		}

		return getString( R.string.listening_to, trackText );
	}

	/**
	 * Remembers the request in pendingRequestCode and pendingItemIndex, then either asks for
	 * WRITE_EXTERNAL_STORAGE or, when it is already granted, sets the sound at once. Codes 1, 2
	 * and 3 mean ringtone, notification and alarm and must match the cases in
	 * onRequestPermissionsResult, which receives the answer to the request and reads the item
	 * index back from the field.
	 */
	private void setSoundWithPermission( int requestCode, int itemIndex )
	{
		// Stored before any dialog or permission prompt, because the listeners and
		// onRequestPermissionsResult run later and only have these fields to know which item and
		// which sound type was asked for.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		if ( android.support.v4.content.ContextCompat.checkSelfPermission( this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{
			// When Android says a rationale should be shown, the confirm dialog is shown first and
			// only its OK button starts the system request.
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				showConfirmDialog( getString( R.string.file_save_permission_request ),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								switch ( which )
								{
								case DialogInterface.BUTTON_POSITIVE:
									// The request code comes from the field set above, so the
									// permission result is routed to the same sound type.
									ActivityCompat.requestPermissions( Audio562760.this, new
											String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode );
									break;
								default:
									// Cancel, or any button other than OK, drops the pending
									// request so a later permission result cannot act on it.
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface dialog )
							{
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
				// Returns without clearing the pending pair; the dialog listeners or
				// onRequestPermissionsResult clear it.
				return;
			}

			// Do the request
			ActivityCompat.requestPermissions( this, new String[]
					{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
			// The system answers asynchronously through onRequestPermissionsResult, so the pending
			// pair must stay set here.
			return;
		}

		// Permission already granted
		switch ( requestCode )
		{
		// Example: code 2 sets the item as the notification sound; an unknown code does nothing,
		// but the pending pair is still cleared below.
		case 1:
			setRingtone( itemIndex, RingtoneManager.TYPE_RINGTONE );
			break;
		case 2:
			setRingtone( itemIndex, RingtoneManager.TYPE_NOTIFICATION );
			break;
		case 3:
			setRingtone( itemIndex, RingtoneManager.TYPE_ALARM );
			break;
		default:
			break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Utility method for loading a playlist saved by the playlist manager
	 * @param maxCacheAgeMilliseconds Maximum age of the saved playlist
	 */
	private void loadPlaylist( final long maxCacheAgeMilliseconds )
	{
		// The playlist manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
		// which PlaylistManagerReceiver turns into a new currentPlaylist or an expansion of the
		// resources.
		Intent startIntent = new Intent( "com.appmaker.aghanitorkia_2019.Audio562760.PlaylistManager.action.LOAD",
				null, this, Audio562760_PlaylistManager.class );
		startIntent.putExtra( "com.appmaker.aghanitorkia_2019.PlaylistManager.extra.FILENAME",
				"Audio562760_playlist.json" );
		// onCreate passes 86400000 ms (24 × 60 × 60 × 1000, one day) or 0 while track info is
		// shown or being restored; onRestart passes one day.
		startIntent.putExtra( "com.appmaker.aghanitorkia_2019.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxCacheAgeMilliseconds );
		startService( startIntent );
	}

	/**
	 * Utility method for storing track info for the dialog, if and when it is shown
	 *
	 * @param audioItem Track
	 * @param metadata Stream metadata, may be null or empty
	 */
	private void updateTrackInfo( final AudioItem audioItem, final TrackMetadata metadata )
	{
		String trackItemInfo;
		// Null or the value from TrackMetadata.empty() means there is no stream data: the dialog
		// gets the item's own title and no listener block.
		if ( metadata == null || metadata == TrackMetadata.empty() )
		{
			trackInfoTitle = audioItem.title;
			trackItemInfo = "";
		}
		else
		{
			// Title(s)
			String newline = System.getProperty( "line.separator" );
			// Example: item title "Radio" and stream title "Now" give "Radio", a blank line, then
			// "Now", since two line separators join them.
			if ( metadata.getTitle().length() > 0 )
				trackInfoTitle = audioItem.title + newline + newline + metadata.getTitle();
			else
				trackInfoTitle = audioItem.title;

			// Stream status and listener counts
			trackItemInfo = getString( metadata.online != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline );
			trackItemInfo += newline;
			trackItemInfo += getString( R.string.metadata_current_listeners,
					Integer.valueOf( metadata.currentListeners ), Integer.valueOf( metadata.uniqueListeners ) );
			trackItemInfo += newline +
					getString( R.string.metadata_peak_listeners, Integer.valueOf( metadata.peakListeners ) );
			trackItemInfo += newline +
					getString( R.string.metadata_max_listeners, Integer.valueOf( metadata.maxListeners ) );
			trackItemInfo += newline +
					getString( R.string.metadata_bitrate, Integer.valueOf( metadata.bitrate ) );
		}

		// Artist, album and year are always blanked here, so onPrepareDialog hides those rows and
		// shows only the title, the stream block and the description.
		trackInfoShoutcast = trackItemInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Utility method to display the track info dialog
	 * @param audioItem Track
	 * @param metadata Stream metadata
	 */
	void showTrackInfo( final AudioItem audioItem, final TrackMetadata metadata )
	{
		// Clearing the pending fields marks the fetch as finished, so the progress dialog's cancel
		// listener does nothing and a saved state no longer restarts the fetch.
		pendingTask = null;
		pendingTrack = null;
		if ( handler != null )
		{
			// The dialog swap is posted so it runs on the handler's main thread after the current
			// callback has returned.
			Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					// Remove dialog first, or changes to its arguments won't be shown
					Audio562760.this.removeDialog( 3 );
					// The info fields must be filled before showDialog(2), because onPrepareDialog
					// reads them while showing.
					updateTrackInfo( audioItem, metadata );
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog creates dialog 2 on first use and runs onPrepareDialog on every
					// show, which fills the views from the fields set above.
					Audio562760.this.showDialog( 2 );
					isNewStreamUrl( audioItem.uri );
				}
			};
			handler.post( runnable );
		}
	}

	/**
	 * Sequential mode keeps the plain shuffle image in the inactive tint and shuffle mode switches
	 * to the active tint; any other mode resets the image and applies the inactive tint directly.
	 */
	private void updateShuffleIcon( Playlist.ShuffleMode shuffleMode )
	{
		ImageButton shuffleButton = findViewById( R.id.indicator_shuffle );
		if ( shuffleButton != null )
		{
			int color;
			switch ( shuffleMode )
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffleButton.setColorFilter( inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN );
					return;
			}
			shuffleButton.setColorFilter( color, android.graphics.PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Utility method for setting the playlist's shuffle mode. This should only be called from the
	 * UI.
	 *
	 * @param shuffleMode                Mode
	 * @param toastText If not null, and has a non-zero length, display it as a toast
	 */
	private void setShuffleMode( Playlist.ShuffleMode shuffleMode, final String toastText )
	{
		// Set shuffle mode, and generate a new shuffle order if that is the mode
		if ( currentPlaylist != null )
		{
			// The activity's copy gets a fresh order whenever shuffle is chosen, even if it was
			// already shuffling.
			currentPlaylist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
				currentPlaylist.shuffle();
		}

		// The service may hold a different Playlist object, so the mode is set on it separately.
		Playlist servicePlaylist = ( audioService != null ? audioService.getPlaylist() : null );
		if ( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// The service copy is reshuffled only when there is no activity playlist or
			// hasSameOrder reports that its order differs from the activity's freshly shuffled
			// one.
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					( currentPlaylist != null ? !servicePlaylist.hasSameOrder( currentPlaylist ) : true ) )
				servicePlaylist.shuffle();
		}

		updateShuffleIcon( shuffleMode );

		// Save to prefs
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if ( prefsEditor != null )
			{
				// getShuffleMode reads this key back with valueOf, so the stored text must be the
				// exact name of a ShuffleMode constant.
				prefsEditor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				// commit writes synchronously, so a getShuffleMode call right after this already
				// sees the new mode.
				prefsEditor.commit();
			}
		}

		// Show toast?
		if ( toastText != null && toastText.length() > 0 )
			showToast( toastText );
	}

	/**
	 * OFF shows the plain repeat image in the inactive tint, ONE_TRACK the repeat-one image in the
	 * active tint, ALL_TRACKS the plain image in the active tint; any other mode falls back to the
	 * plain image with the inactive tint.
	 */
	private void updateRepeatIcon( Playlist.RepeatMode repeatMode )
	{
		ImageView imageView = findViewById( R.id.indicator_repeat );
		if ( imageView != null )
		{
			int color;
			switch ( repeatMode )
			{
				case OFF:
					imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					color = inactiveColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					color = activeColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					imageView.setColorFilter( ThemeAttrs.getColor(
							this, R.attr.colorPrimary ) );
					color = activeColor;
					break;
				default:
					imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					imageView.setColorFilter( inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN );
					return;
			}
			imageView.setColorFilter( color, android.graphics.PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Utility method for setting the playlist's repeat mode. This should only be called from the
	 * UI.
	 *
	 * @param repeatMode                Mode
	 * @param toastText If not null, and has a non-zero length, display it as a toast
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, final String toastText )
	{
		// Update playlist service
		if ( audioService != null )
			audioService.setRepeatMode( repeatMode );

		// Update current playlist
		if ( currentPlaylist != null )
			currentPlaylist.repeatMode = repeatMode;

		// Update indicator
		updateRepeatIcon( repeatMode );

		// Save to prefs
		SharedPreferences prefs = getPrefs();
		// Stored under REPEAT_MODE in the getPrefs file; getRepeatMode reads it back with valueOf,
		// so only RepeatMode constant names may be written.
		if ( prefs != null )
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if ( prefsEditor != null )
			{
				prefsEditor.putString( "REPEAT_MODE", repeatMode.name() );
				prefsEditor.commit();
			}
		}

		// Show toast?
		if ( toastText != null && toastText.length() > 0 )
			showToast( toastText );
	}

	/**
	 * Utility method to display a confirmation dialog using the current theme, and supply it with
	 * ok and cancel listeners.
	 *
	 * @param confirmText                 Text to display
	 * @param onClickListener      For handling ok and cancel clicks
	 * @param onCancelListener For handling dialog cancel
	 */
	private void showConfirmDialog( final String confirmText,
									final DialogInterface.OnClickListener onClickListener,
									final DialogInterface.OnCancelListener onCancelListener )
	{
		// The same click listener is used for OK and Cancel, so callers switch on which:
		// BUTTON_POSITIVE for OK, anything else for Cancel. Dismissing with back or a touch
		// outside goes to the cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder( this )
				.setMessage( confirmText )
				.setPositiveButton( android.R.string.ok, onClickListener )
				.setNegativeButton( android.R.string.cancel, onClickListener )
				.setOnCancelListener( onCancelListener )
				.create().show();
	}

	/**
	 * Utility method for controlling showing/hiding the frequently-swapped play and pause buttons
	 * according to the player state. This must be called on the UI thread.
	 * @param playerIsPlaying True if player is playing
	 */
	private void updatePlayPause( boolean playerIsPlaying )
	{
		// The pause button shows only when the service is playing this activity's playlist; while
		// the service plays another playlist the play button stays visible, so a press starts this
		// list.
		boolean controllingService = playerIsPlaying && isPlayingCurrentPlaylist();

		if ( playButton == null )
			playButton = findViewById( R.id.play );
		if ( playButton != null )
			if ( controllingService )
				playButton.setVisibility( View.GONE );
			else
				playButton.setVisibility( View.VISIBLE );

		if ( pauseButton == null )
			pauseButton = findViewById( R.id.pause );
		if ( pauseButton != null )
			if ( controllingService )
				pauseButton.setVisibility( View.VISIBLE );
			else
				pauseButton.setVisibility( View.GONE );
	}

	/**
	 * Check whether a cache file for the given item exists
	 * @param cacheUri URI for audio item
	 * @return True if file exists
	 */
	private boolean isCacheFilePresent( final String cacheUri )
	{
		// Quick exit
		if ( audioCacheService == null || cacheUri == null || cacheUri.length() == 0 )
			return false;

		// getFilePath turns the given key into a local path; the result only says whether that
		// file exists at the moment of the call.
		String filename = audioCacheService.getFilePath( cacheUri );
		File file = new File( filename );
		return file.exists();
	}

	/**
	 * Returns true if the given URL is different to the last URL retrieved with an error.
	 * @param url URL to check
	 * @return True if non-null and different
	 */
	private boolean isNewStreamUrl( final String url )
	{
		// Example: with lastBadStreamUrl null, any non-null value is new. A value equal to lastBadStreamUrl
		// is not new, and null is never new.
		boolean isNew = ( url != null );
		// Example: with lastBadStreamUrl null, "u1" is new; once lastBadStreamUrl is "u1", "u1" is
		// no longer new but "u2" is.
		if ( isNew )
		{
			// The volatile field is read once into a local, so the null check and equals see the
			// same value even if another thread writes it.
			String prevUrl = lastBadStreamUrl;
			boolean prevUrlOK = ( prevUrl != null );
			if ( prevUrlOK )
				isNew = !url.equals( prevUrl );
		}
		return isNew;
	}

	/**
	 * Asks the user to allow this app to write system settings
	 */
	private void requestWriteSettings( int requestCode, int itemIndex )
	{
		// The pending pair is kept across the settings screen, because onActivityResult only has
		// these fields to resume the same request.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		showConfirmDialog( getString( R.string.write_settings_permission_request ),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					switch ( which )
					{
					case DialogInterface.BUTTON_POSITIVE:
						// Make sure it's for our app package
						Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
						// The package URI makes the settings screen open directly on this app's
						// entry.
						intent.setData( Uri.parse( "package:com.obneren.aghanitorkia_2019" ) );
						// Request code 50 is the one onActivityResult checks before retrying the
						// request.
						startActivityForResult( intent, 50 );
						break;
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel( DialogInterface dialog )
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			});
	}

	/**
	 * Hands the given playlist to the service after aligning its current index and player state
	 * with what the service is doing. If the service already holds a different list (neither equal
	 * to the activity playlist nor the same list), the method returns and the service keeps its
	 * own list.
	 */
	private void syncPlaylist( Playlist playlist )
	{
		if ( audioService != null )
			if ( playlist != null )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ( servicePlaylist != null )
				{
					// Playlist.prepare is a static call made before the comparisons below.
					Playlist.prepare();
					// When the service copy already equals the activity playlist, only the player
					// state is copied across.
					if ( !servicePlaylist.isEqualTo( currentPlaylist ) )
					{
						if ( !servicePlaylist.isSameAs( playlist ) )
							return;

						// The service's index is trusted only if its item is the one the service
						// is playing; otherwise the item is searched in the given list, by object
						// first and then by URI. Example: service index 3 but its current item
						// sits at 5 in the new list, so 5 is chosen.
						int index = servicePlaylist.getCurrentIndex();
						if ( index == -1 || !AudioItem.areSame(
								servicePlaylist.getItem( index ), audioService.getCurrentItem() ) )
						{
							AudioItem audioItem = audioService.getCurrentItem();
							if ( audioItem != null )
							{
								index = playlist.indexOf( audioItem );
								if ( index == -1 )
									index = playlist.indexOfUri( audioItem.uri );
							}
							else
								index = -1;
						}

						// Only update index if valid
						if ( playlist.isValidIndex( index ) )
							playlist.setCurrentIndex( index );
					}

					// The player state comes from the service, so savePreferences stores what the
					// service is actually doing.
					playlist.playerState = audioService.getState();
				}
				// Also reached when the service has no playlist yet, in which case the list is
				// handed over without any alignment; startPosition 0 makes the next track start
				// from the beginning.
				audioService.setPlaylist( playlist );
				audioService.startPosition = 0;
			}
	}

	private void showToast( final String toastText )
	{
		if ( toastText != null && toastText.length() > 0 )
		{
			// One Toast is created and reused, so quick successive messages replace its text
			// instead of stacking up.
			if ( toast == null )
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			if ( toast != null )
			{
				toast.setText( toastText );
				toast.show();
			}
		}
	}

	/**
	 * Both colours start as 0xDFFFFFFF, white with alpha 0xDF (223 of 255). An argument of -1
	 * means derive the active colour from the toolbar theme's contrast colour, leaving the field
	 * unchanged if that theme does not resolve; any other value is used as is. onCreate passes -1
	 * and onToolbarSwatchReady passes the swatch colour.
	 */
	private void applyToolbarTheme( int activeColor )
	{
		// The "active" colour is either the passed colour, or one derived from the toolbar theme
		if ( activeColor == -1 )
		{
			int resId = ThemeAttrs.resolveThemeId( this, R.attr.toolbar_theme );
			if ( resId != 0 )
			{
				// The parameter shadows the field, so the derived colour is copied into the field
				// explicitly.
				activeColor = ThemeAttrs.getContrastColor( ThemeAttrs.getTheme( this, resId ) );
				this.activeColor = activeColor;
			}
		}
		else
			this.activeColor = activeColor;

		// Inactive colour defaults to same as active colour
		inactiveColor = this.activeColor;

		// Get inactive colour from theme...
		int resId = ThemeAttrs.resolveThemeId( this, R.attr.toolbar_theme );
		// The inactive colour defaults to the active one and is replaced by the theme's indicator
		// colour when the toolbar theme resolves.
		if ( resId != 0 )
		{
			// Play, pause, previous, next, the title and both time labels get the active colour;
			// the shuffle and repeat indicators get the inactive one until their own update
			// methods tint them by mode.
			inactiveColor = ThemeAttrs.getIndicatorColor( ThemeAttrs.getTheme( this, resId ),
					this.activeColor );
		}

		// Tint the individual player controls
		ImageView playView = findViewById( R.id.play );
		if ( playView != null )
			playView.setColorFilter( this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN );
		ImageView pauseView = findViewById( R.id.pause );
		if ( pauseView != null )
			pauseView.setColorFilter( this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN );
		TextView titleView = findViewById( R.id.track_title );
		if ( titleView != null )
			titleView.setTextColor( this.activeColor );
		TextView currentView = findViewById( R.id.time_current );
		if ( currentView != null )
			currentView.setTextColor( this.activeColor );
		ImageView prevView = findViewById( R.id.prev );
		if ( prevView != null )
			prevView.setColorFilter( this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN );
		ImageView nextView = findViewById( R.id.next );
		if ( nextView != null )
			nextView.setColorFilter( this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN );
		ImageView shuffleView = findViewById( R.id.indicator_shuffle );
		if ( shuffleView != null )
			shuffleView.setColorFilter( inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN );
		ImageView repeatView = findViewById( R.id.indicator_repeat );
		if ( repeatView != null )
			repeatView.setColorFilter( inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN );
		TextView totalView = findViewById( R.id.time_total );
		if ( totalView != null )
			totalView.setTextColor( this.activeColor );
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream and that the device can use the chosen type;
	 * each failure shows its own long toast. On success SetRingtoneService does the work in the
	 * background.
	 */
	private void setRingtone( int itemIndex, int ringtoneType )
	{
		if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
		{
			if ( currentPlaylist != null )
			{
				AudioItem audioItem =
						( currentPlaylist.isValidIndex( itemIndex ) ? currentPlaylist.getItem( itemIndex ) : null );
				if ( audioItem != null )
				{
					// Live streams have no fixed file that could become a sound.
					if ( !audioItem.type.isLiveStream() )
					{
						boolean hasPhoneService = hasPhoneService();
						// A ringtone needs telephony; notification and alarm sounds are allowed on
						// devices whose phone type is NONE.
						if ( hasPhoneService ||
								ringtoneType != RingtoneManager.TYPE_RINGTONE )
						{
							// Start service to set ringtone/notification/alarm in the background
							Intent intent = new Intent( this, SetRingtoneService.class );
							// The playlist's folder goes with the item, so the service can locate
							// a file given by a relative URI.
							intent.putExtra( "com.sampledev.aghanitorkia_2019.SetRingtoneService.AUDIO_ITEM",
									audioItem );
							intent.putExtra( "com.sampledev.aghanitorkia_2019.SetRingtoneService.AUDIO_FOLDER",
									currentPlaylist.folder );
							intent.putExtra( "com.sampledev.aghanitorkia_2019.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType );
							startService( intent );
						}
						else
						{
							Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG ).show();
						}
					}
					else
					{
						Toast.makeText( this,
								getString( R.string.unable_to_set_live_stream,
										getTypeLabel( ringtoneType ) ), Toast.LENGTH_LONG ).show();
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG ).show();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else
		{
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage,
					getTypeLabel( ringtoneType ) ), Toast.LENGTH_LONG ).show();
		}
	}

	private void setTotalTime( final String totalTimeString )
	{
		if ( totalTimeView == null )
			totalTimeView = findViewById( R.id.time_total );
		if ( totalTimeView != null )
			totalTimeView.setText( totalTimeString );
	}

	/**
	 * Moves the activity playlist to the index, looks up the same index through the adapter, hands
	 * the playlist to the service and sends it a play intent carrying TRACK_INDEX. With no adapter
	 * item or no service only the highlighted index changes.
	 */
	private void playTrack( int itemIndex )
	{
		if ( currentPlaylist != null )
			currentPlaylist.setCurrentIndex( itemIndex );

		AudioItem audioItem = null;
		// recyclerView is set in onCreate; this call assumes it exists.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if ( adapter != null )
			audioItem = adapter.getItem( itemIndex );
		if ( audioItem != null )
		{
			if ( audioService != null )
			{
				// Ensure audio service uses up-to-date version of playlist
				audioService.setPlaylist( currentPlaylist );
				audioService.startPosition = 0;
				// Auto-play is turned off so only the explicit play intent below starts playback.
				audioService.setAutoPlay( false );

				// Start playback in underlying playlist
				Intent intent = new Intent( audioService.getPlayAction(),
						null, this, audioService.getClass() );
				intent.putExtra( "com.sampledev.aghanitorkia_2019.extra.TRACK_INDEX", itemIndex );
				startService( intent );

				// Ensure we update the UI, whether we're binding for the first time or not
				trackTitleView = null;
				// trackTitleView was just cleared, so updateUi, run here or from
				// onServiceConnected after the bind, looks it up again and sets the title to the
				// service's now-playing text.
				if ( !serviceBound )
				{
					serviceBinding = true;
					// The bind reuses the play intent; serviceBinding stops onStart from binding a
					// second time while this one is in flight.
					bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
				}
				else
				{
					updateUi();
				}
			}
		}
	}

	private void setCurrentTime( final String currentTimeString )
	{
		if ( currentTimeView == null )
			currentTimeView = findViewById( R.id.time_current );
		if ( currentTimeView != null )
			currentTimeView.setText( currentTimeString );
	}

	private static String getEventName()
	{
		// Always "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getTypeLabel( int ringtoneType )
	{
		int resId;
		// Maps the three RingtoneManager types to their labels; any other type throws
		// IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
		// TYPE_ALARM.
		if ( ringtoneType != RingtoneManager.TYPE_ALARM )
		{
			switch ( ringtoneType )
			{
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
			}
		}
		else
		{
			resId = R.string.alarm_sound;
		}
		return getString( resId );
	}

	private void setTrackTitle( final String title )
	{
		// statusText is updated even when no view is found, so the text survives into the saved
		// state and updateUi's checks.
		statusText = title;
		if ( trackTitleView == null )
			trackTitleView = findViewById( R.id.track_title );
		if ( trackTitleView != null )
			trackTitleView.setText( title );
	}

	/**
	 * Asks the playlist manager to expand the playlist from the track resources
	 */
	private void expandPlaylist()
	{
		// The manager builds the items from the four resource arrays, saves them to the JSON file
		// because SAVE_AFTER_EXPANDING is true, and answers with PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent( "com.appmaker.aghanitorkia_2019.Audio562760.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio562760_PlaylistManager.class );
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
		// Same name and id as the directly built playlist in onCreate, with shuffle and repeat
		// read from the saved preferences.
		builder.name = "Audio562760/playlist_1002373_874324_562760";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// The template playlist is handed over through the manager's static setter rather than
		// inside the intent.
		Audio562760_PlaylistManager.setCurrentPlaylist( builder.build() );
		intent.putExtra( "com.appmaker.aghanitorkia_2019.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio562760_track_files );
		intent.putExtra( "com.appmaker.aghanitorkia_2019.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio562760_track_titles );
		intent.putExtra( "com.appmaker.aghanitorkia_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio562760_track_descriptions );
		intent.putExtra( "com.appmaker.aghanitorkia_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio562760_track_types );
		intent.putExtra( "com.appmaker.aghanitorkia_2019.PlaylistManager.extra.FILENAME",
				"Audio562760_playlist.json" );
		intent.putExtra( "com.appmaker.aghanitorkia_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );
		// Starts the refresh spinner now if the menu item exists, otherwise marks it pending for
		// onCreateOptionsMenu.
		updateRefreshAction();
	}

	/**
	 * Shows the current playlist in the list, and auto-plays a track if one is pending
	 */
	private void refreshList()
	{
		// Without a RecyclerView nothing can be shown, and any auto-play stays pending.
		if ( recyclerView == null )
			return;

		// The first call creates the adapter with this activity as click and context menu
		// listener; later calls only swap in the current playlist.
		if ( recyclerView.getAdapter() == null )
		{
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, currentPlaylist,
					R.layout.audio_list_row_audio562760 ) );
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if ( adapter != null )
				adapter.setPlaylist( currentPlaylist );
		}

		// Restore list position
		SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			// Scrolls to the index savePreferences stored, or to the top when none is stored.
			int listIndex = prefs.getInt( PREF_LIST_INDEX, 0 );
			if ( layoutManager != null )
				layoutManager.scrollToPosition( listIndex );
		}

		// Auto-play needs both the playlist and the service; if the service is not bound yet,
		// onServiceConnected handles the pending request instead.
		if ( currentPlaylist != null && audioService != null )
		{
			if ( autoPlayTrack >= 0 )
			{
				boolean samePlaylist = currentPlaylist.isSameAs( audioService.getPlaylist() );
				// && binds tighter than ||: a stopped service, or a service paused on another
				// playlist, starts the track; a service that is playing, or paused on this same
				// list, is left alone so the user can resume it.
				if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist )
					playTrack( autoPlayTrack );
				// Cleared whether or not a track was started, so the request from the launching
				// intent runs at most once.
				autoPlayTrack = -1;
			}
			else
			{
				// Nothing requested; returns before the flag is touched.
				if ( !autoPlayPending )
					return;
				boolean samePlaylist = currentPlaylist.isSameAs( audioService.getPlaylist() );
				if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist )
					playTrack( 0 );
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// Named preferences shared by every activity of the app that opens the same name, unlike
		// the activity-private getPreferences file.
		return getSharedPreferences( "com.appmaker.aghanitorkia_2019.AudioActivity", Context.MODE_PRIVATE );
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode;
		// valueOf throws on a stored name that is not a RepeatMode constant; the fallbacks below
		// run only when getPrefs returns null, trying the activity playlist, then the service,
		// then OFF.
		if ( prefs != null )
			mode = Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
		else
			mode = null;
		if ( mode == null )
		{
			if ( currentPlaylist != null )
				return currentPlaylist.repeatMode;
			if ( audioService != null )
				return audioService.getRepeatMode();
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode;
		if ( prefs != null )
			mode = Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name() ) );
		else
			mode = null;
		if ( mode == null )
		{
			if ( currentPlaylist != null )
				return currentPlaylist.shuffleMode;
			if ( audioService != null )
				return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Saves the list position and player state
	 */
	private void savePreferences()
	{
		if ( layoutManager != null )
		{
			// The first fully visible row is stored; -1 (no fully visible row, for example an
			// empty list) is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == -1 )
				listIndex = 0;
			SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
			if ( prefs != null )
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if ( prefsEditor != null )
				{
					prefsEditor.putInt( PREF_LIST_INDEX, listIndex );
					if ( currentPlaylist != null )
					{
						// Player state and track index are stored only while a playlist exists.
						prefsEditor.putString( PREF_PLAYER_STATE, currentPlaylist.playerState.name() );
						prefsEditor.putInt( PREF_TRACK_INDEX, currentPlaylist.getCurrentIndex() );
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds a list that isSameAs reports as this activity's playlist,
	 * whether or not it is playing right now.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && currentPlaylist != null &&
				currentPlaylist.isSameAs( audioService.getPlaylist() );
	}

	private boolean canWriteSettings()
	{
		// Before API 23 (M) the permission is granted at install, so writing settings is treated
		// as allowed.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			return Settings.System.canWrite( this );
		return true;
	}

	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
		// false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void updateRefreshAction()
	{
		boolean pending;
		if ( refreshItem != null )
		{
			// Expanding the action view shows the refresh progress in the toolbar; without the
			// menu item the request is kept in refreshProgressPending.
			android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
			pending = false;
		}
		else
			pending = true;
		refreshProgressPending = pending;
	}

	private void resetSeekBar()
	{
		if ( seekBar == null )
			seekBar = findViewById( R.id.seekbar );
		if ( seekBar != null )
			seekBar.setProgress( 0 );
		setCurrentTime( "0:00" );
	}

	private void hideRefreshAction()
	{
		if ( refreshItem != null )
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
		refreshProgressPending = false;
	}

	/**
	 * Synchronises the player controls with the audio service
	 */
	private void updateUi()
	{
		// The seek bar is looked up on every call because onStop clears the reference.
		seekBar = findViewById( R.id.seekbar );
		if ( seekBar != null )
		{
			// With the service playing this playlist the controls follow the service; otherwise
			// everything resets to 0:00, no_track and the play button.
			if ( audioService != null && isPlayingCurrentPlaylist() )
			{
				seekBar.setEnabled( true );
				if ( audioService.hasTrack() )
				{
					// The maximum is the track duration, so positions from getPosition and
					// POSITION_CHANGED map onto the bar directly.
					seekBar.setMax( audioService.getDuration() );
					// The title is only replaced when none is shown or it reads no_track, so an
					// error text set from a broadcast is not overwritten.
					if ( trackTitleView == null || statusText == null ||
							statusText.equals( getString( R.string.no_track ) ) )
						setTrackTitle( audioService.getNowPlayingText() );

					int position = audioService.getPosition();
					String positionText;
					// A position of -1 means unknown and is shown as 0:00.
					if ( position != -1 )
					{
						seekBar.setProgress( position );
						positionText = TimeFormat.format( position );
					}
					else
					{
						seekBar.setProgress( 0 );
						positionText = "0:00";
					}
					setCurrentTime( positionText );

					int duration = audioService.getDuration();
					setTotalTime( duration != -1 ? TimeFormat.format( duration ) : "0:00" );
					// progressUpdater then keeps rescheduling itself every 1000 ms while the
					// service plays.
					if ( audioService.isPlaying() )
						seekBar.postDelayed( progressUpdater, 1000L );
				}
				else
				{
					seekBar.setProgress( 0 );
				}

				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged( SeekBar bar, int progress, boolean fromUser )
					{
						// Only user drags seek; setProgress calls from the updater and receivers
						// report fromUser as false, so they never feed back into seekTo.
						if ( fromUser && audioService != null )
						{
							if ( isPlayingCurrentPlaylist() )
								audioService.seekTo( progress );
							setCurrentTime( TimeFormat.format( progress ) );
						}
					}

					@Override
					public void onStartTrackingTouch( SeekBar bar )
					{
					}

					@Override
					public void onStopTrackingTouch( SeekBar bar )
					{
					}
				});
				updatePlayPause( audioService.isPlaying() );
				return;
			}

			// Reached when no service is bound or it plays another list; the rows are redrawn so
			// no track stays marked as playing.
			seekBar.setEnabled( false );
			seekBar.setProgress( 0 );
			updatePlayPause( false );
			setCurrentTime( "0:00" );
			setTotalTime( "0:00" );
			setTrackTitle( getString( R.string.no_track ) );
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if ( adapter != null )
				adapter.notifyDataSetChanged();
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent( "com.appmaker.aghanitorkia_2019.Audio562760.PlaylistManager.action.SAVE",
				null, this, Audio562760_PlaylistManager.class );
		intent.putExtra( "com.appmaker.aghanitorkia_2019.PlaylistManager.extra.FILENAME",
				"Audio562760_playlist.json" );
		// The manager receives the playlist through its static setter and writes it to the JSON
		// file, answering with PLAYLIST_SAVED or ERROR.
		Audio562760_PlaylistManager.setCurrentPlaylist( currentPlaylist );
		startService( intent );
	}

	private void startBlinking()
	{
		if ( blinker != null )
			blinker.start();
	}

	private void stopBlinking()
	{
		// The time view is forced visible when blinking stops, so it is never left hidden
		// mid-blink; this needs currentTimeView, which setCurrentTime looks up lazily.
		if ( blinker != null && currentTimeView != null )
		{
			blinker.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Both modes are read from the saved preferences, not from the playlist objects.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIcon( getShuffleMode() );
		updateRepeatIcon( getRepeatMode() );
	}

	/**
	 * Connect order matters: store the service, update the controls, blink if paused, reconcile
	 * playlists, start any requested track, then redraw the indicators. Disconnect only clears
	 * serviceBound and keeps the last service reference.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName className, IBinder service )
		{
			// Get the connection object we can use to interact with the service
			audioService = (AudioService)( (ServiceBinder)service ).serviceRef.get();
			// The service reference from the binder may be null; each use below checks it.
			serviceBound = true;

			// Quickly notify according to service playlist state
			updateUi();

			// A paused service on this playlist makes the time label blink as soon as the activity
			// connects.
			if ( audioService != null &&
					isPlayingCurrentPlaylist() &&
					audioService.getState() == AudioService.PlayerState.Paused )
				startBlinking();

			// Synchronise our playlist with the service's
			if ( currentPlaylist != null && audioService != null )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets this playlist without auto-play; a service holding the
				// same list gives its own copy to the activity, since that copy carries the live
				// index and state.
				if ( servicePlaylist == null || servicePlaylist.size() == 0 )
				{
					// Playlist hasn't been set yet, so set it now
					audioService.setPlaylist( currentPlaylist );
					audioService.startPosition = 0;
					audioService.setAutoPlay( false );
				}
				else if ( currentPlaylist.isSameAs( servicePlaylist ) )
				{
					// Replace the activity playlist with the more up-to-date one from the service
					currentPlaylist = servicePlaylist;
					// The adapter is switched to the service's copy so the rows show its current
					// track.
					audioService.startPosition = 0;
					audioService.setAutoPlay( false );
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if ( adapter != null )
						adapter.setPlaylist( servicePlaylist );
				}

				// Auto-play specified track?
				if ( autoPlayTrack >= 0 )
				{
					// Here, unlike refreshList, the requested track starts whatever the service is
					// doing.
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if ( autoPlayPending )
				{
					// autoPlayPending starts the first track of the playlist.
					playTrack( 0 );
					autoPlayPending = false;
				}
			}

			// Now that we have the audio service reference, we can synch the UI with it
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected( ComponentName className )
		{
			// audioService is kept, so later calls may still reach the last service object while
			// unbound.
			serviceBound = false;
		}
	};


	/**
	 * On connect the cache service switches to the shared cache file and merges this screen's own
	 * cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName className, IBinder service )
		{
			audioCacheService = (AudioCacheService)( (ServiceBinder)service ).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile( "audio_cache.dat" );
			// mergeAndDeleteCache folds entries from the per-screen file into the active one.
			audioCacheService.mergeAndDeleteCache( "Audio562760_cache.dat" );
		}

		@Override
		public void onServiceDisconnected( ComponentName className )
		{
			// Dropping playbackTask here means no playback task outlives the cache connection.
			cacheBound = false;
			playbackTask = null;
		}
	};

	// Toggles the current time view while playback is paused
	private BlinkController blinker = new BlinkController( new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the time label between visible and invisible; startBlinking runs it
			// while paused and stopBlinking leaves the label visible.
			if ( currentTimeView != null )
			{
				if ( blinkVisible )
					currentTimeView.setVisibility( View.VISIBLE );
				else
					currentTimeView.setVisibility( View.INVISIBLE );
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The updater reschedules itself only while the service is playing, so a pause or stop
			// ends the chain.
			if ( audioService != null )
			{
				if ( seekBar != null )
				{
					int position = audioService.getPosition();
					if ( position != -1 )
					{
						seekBar.setProgress( position );
						setCurrentTime( TimeFormat.format( position ) );
					}
					else
					{
						// ProgressBar.setProgress clamps to its range, so a -1 position shows as
						// 0.
						seekBar.setProgress( position );
						setCurrentTime( "0:00" );
					}
					if ( audioService.isPlaying() )
						seekBar.postDelayed( progressUpdater, 1000L );
				}
			}
		}
	};

	/**
	 * Background pass over the current playlist that reconciles cache records with the files on
	 * disk and with playback. Downloaded flags whose file is gone are cleared, DOWNLOADED states
	 * are settled from the file, playing or streaming marks on tracks the service is not playing
	 * become STOPPED, queued items start downloading on a fast network, and the service's current
	 * track gets PLAYING, STREAMING or PAUSED. All reads go through the activity field, which must
	 * point at this activity before execute; onPostExecute redraws the list when anything changed.
	 */
	final class CacheSyncTask extends AsyncTask< Void, Void, Boolean >
	{
		// Instance vars ================================================================
		Audio562760 activity;

		// Instance methods =============================================================

		@Override
		protected final Boolean doInBackground( Void... params )
		{
			// changed becomes true when any cache entry was changed, which makes onPostExecute redraw
			// the list.
			boolean changed = false;

			// Nothing happens without a playlist and a bound cache service; changed then stays
			// false.
			Playlist playlist = activity.currentPlaylist;
			if ( playlist != null && activity.audioCacheService != null )
			{
				// Take the check once, so it can't change during this pass
				boolean haveFastNet = NetworkState.isDownloadAllowed();

				String cacheUri;
				AudioItem audioItem, currentItem;
				// Without a playback service only file repairs are possible, done in the else
				// branch below.
				if ( activity.audioService != null )
				{
					// Current-item handling applies only when the service plays this same list.
					boolean synchedCurrentItem = activity.currentPlaylist.isSameAs(
							activity.audioService.getPlaylist() );
					// When the service plays another list, currentItem is the empty item, so no
					// entry matches it.
					currentItem = ( synchedCurrentItem ?
							activity.audioService.getCurrentItem() : AudioItem.empty() );
					int audioItemCount = activity.currentPlaylist.size();
					// The loop checks isCancelled on every item, so onStop's cancel ends it early.
					for ( int i = 0; i < audioItemCount && !isCancelled(); ++i )
					{
						// Get item at this position
						audioItem = activity.currentPlaylist.getItem( i );
						if ( audioItem != null )
						{
							cacheUri = audioItem.uri;
							boolean isCurrentItem = audioItem.matches( currentItem );

							if ( activity.audioCacheService.isTracked( cacheUri ) )
							{
								CacheItem item = activity.audioCacheService.getItem( cacheUri );
								// Two repairs: a downloaded flag whose file is gone is cleared; a
								// DOWNLOADED state without the flag sets the flag when the file
								// exists and otherwise resets the state to NONE.
								if ( item.downloaded )
								{
									boolean isCacheFilePresent = activity.isCacheFilePresent( item.fileName );
									if ( !isCacheFilePresent )
									{
										activity.audioCacheService.setDownloaded( cacheUri, false );
										changed = true;
									}
								}
								else if ( item.state == CacheItem.CacheState.DOWNLOADED )
								{
									boolean isCacheFilePresent = activity.isCacheFilePresent( item.fileName );
									if ( isCacheFilePresent )
										activity.audioCacheService.setDownloaded( cacheUri, true );
									else
										activity.audioCacheService.setItemState( cacheUri, CacheItem.CacheState.NONE );
									changed = true;
								}

								// Deal with item according to state
								CacheItem.CacheState state = item.state;
								// Example: on a fast network a QUEUED item starts downloading; in
								// every other case a PLAYING or STREAMING mark on an item the
								// service is not playing is set to STOPPED.
								if ( !haveFastNet || state != CacheItem.CacheState.QUEUED )
								{
									if ( state == CacheItem.CacheState.PLAYING ||
											state == CacheItem.CacheState.STREAMING )
									{
										if ( !synchedCurrentItem || !isCurrentItem )
										{
											activity.audioCacheService.setItemState(
													cacheUri, CacheItem.CacheState.STOPPED );
											changed = true;
										}
									}
								}
								else
								{
									// Live streams and items that are not downloadable are never
									// queued for download.
									if ( audioItem.isDownloadable() &&
											!audioItem.type.isLiveStream() )
										activity.audioCacheService.download( audioItem.uri );
								}
							}

							// If this item is current
							if ( synchedCurrentItem && isCurrentItem )
							{
								// Runs after the checks above, so the current item's state always
								// ends up matching the service: STREAMING or PLAYING while
								// playing, PAUSED while paused.
								if ( activity.audioService.isPlaying() )
								{
									activity.audioCacheService.setItemState( cacheUri,
											activity.audioService.isStreaming() ?
													CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING );
									changed = true;
								}
								else if ( activity.audioService.isPaused() )
								{
									activity.audioCacheService.setItemState( cacheUri, CacheItem.CacheState.PAUSED );
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Check state of all audio items, in case any are present locally
					int audioItemCount = activity.currentPlaylist.size();
					// Without a service, only the file checks run, for every tracked item.
					for ( int i = 0; i < audioItemCount && !isCancelled(); ++i )
					{
						// Get item at this position
						audioItem = activity.currentPlaylist.getItem( i );
						if ( audioItem != null )
						{
							cacheUri = audioItem.uri;
							if ( activity.audioCacheService.isTracked( cacheUri ) )
							{
								CacheItem item = activity.audioCacheService.getItem( cacheUri );
								if ( item.downloaded )
								{
									boolean isCacheFilePresent = activity.isCacheFilePresent( item.fileName );
									if ( !isCacheFilePresent )
									{
										activity.audioCacheService.setDownloaded( cacheUri, false );
										changed = true;
									}
								}
								else if ( item.state == CacheItem.CacheState.DOWNLOADED )
								{
									boolean isCacheFilePresent = activity.isCacheFilePresent( item.fileName );
									if ( isCacheFilePresent )
										activity.audioCacheService.setDownloaded( cacheUri, true );
									else
										activity.audioCacheService.setItemState( cacheUri, CacheItem.CacheState.NONE );
									changed = true;
								}
							}
						}
					}
				}
			}
			else if ( activity.currentPlaylist != null )
			{
				AudioCacheService service = activity.audioCacheService;
			}

			// true if any cache state was written during this pass.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute( Boolean result )
		{
			// A cancelled task does not touch the list, so a cancel from onStop cannot redraw
			// views after the activity has stopped.
			if ( !isCancelled() )
				if ( result )
					if ( activity.recyclerView != null )
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if ( adapter != null )
							adapter.notifyDataSetChanged();
					}
		}
	}


	/**
	 * Class for receiving AudioService broadcasts
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every action is ignored unless the service plays this activity's playlist, so broadcasts
		 * about another list cannot disturb this screen.
		 */
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			// Always check that we are playing the current playlist
			if ( !isPlayingCurrentPlaylist() )
				return;

			// Process action
			if ( "com.sampledev.aghanitorkia_2019.broadcast.STATE_CHANGED".equals( action ) )
			{
				String stateName = intent.getStringExtra( "com.sampledev.aghanitorkia_2019.extra.STATE" );
				intent.getIntExtra( "com.sampledev.aghanitorkia_2019.extra.PLAYER_TYPE", 0 );
				// valueOf needs the STATE extra to name a PlayerState; a null or unknown name
				// throws.
				switch ( AudioService.PlayerState.valueOf( stateName ) )
				{
					case Preparing:
					{
						if ( audioService != null )
							setTrackTitle( audioService.getNowPlayingText() );
						// Preparing shows the pause button as if playing, resets the position to
						// 0:00 and takes the now-playing title.
						updatePlayPause( true );
						stopBlinking();
						if ( seekBar != null )
							seekBar.setProgress( 0 );
						setCurrentTime( "0:00" );
						break;
					}
					case Stopped:
					{
						// Stopped resets the seek bar, shows play, stops blinking and clears the
						// title unless it already reads no_track.
						resetSeekBar();
						updatePlayPause( false );
						stopBlinking();
						if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
							setTrackTitle( "" );
						break;
					}
					case Playing:
					{
						// Playing goes through updateUi, which also restarts the once-a-second
						// progress updates.
						updateUi();
						updatePlayPause( true );
						stopBlinking();
						break;
					}
					case Paused:
					{
						// Paused shows play and blinks the time label.
						updatePlayPause( false );
						startBlinking();
						break;
					}
					default:
						break;
				}
				// Every state change redraws the rows so each row's playing indicator follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else if ( "com.sampledev.aghanitorkia_2019.broadcast.POSITION_CHANGED".equals( action ) )
			{
				// Update seek bar progress
				if ( seekBar != null )
				{
					// The seek position extra defaults to 0 when missing.
					int position = intent.getIntExtra( "com.sampledev.aghanitorkia_2019.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( position );
					setCurrentTime( TimeFormat.format( position ) );
				}
			}
			else if ( "com.sampledev.aghanitorkia_2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				String title = intent.getStringExtra( "com.sampledev.aghanitorkia_2019.extra.NOW_PLAYING_TEXT" );
				// Empty text shows no_track; while the service is stopped any other text is
				// replaced by an empty title unless no_track is showing.
				if ( title == null || title.length() == 0 )
				{
					title = getString( R.string.no_track );
				}
				else if ( audioService != null &&
						audioService.getState() == AudioService.PlayerState.Stopped &&
						statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
				{
					// Clear the title while stopped
					title = "";
				}
				// TRACK_CHANGED passes the filter but has no handling; only ERROR reaches the
				// branch below.
				setTrackTitle( title );
			}
			else if ( !"com.sampledev.aghanitorkia_2019.broadcast.TRACK_CHANGED".equals( action ) &&
					"com.sampledev.aghanitorkia_2019.broadcast.ERROR".equals( action ) )
			{
				// Display error message
				String errorMessage = intent.getStringExtra( "com.sampledev.aghanitorkia_2019.extra.ERROR_MESSAGE" );
				// The error text becomes the title, and updateUi then leaves it in place because
				// it only replaces an empty or no_track title.
				if ( errorMessage != null )
					setTrackTitle( errorMessage );
			}
		}
	}


	/**
	 * Class for receiving AudioCacheService broadcasts
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	/**
	 * Class for receiving SetRingtoneService broadcasts
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( !"com.sampledev.aghanitorkia_2019.SetRingtoneService.RINGTONE_SET".equals( action ) )
				"com.sampledev.aghanitorkia_2019.SetRingtoneService.ERROR".equals( action );
		}
	}

	/**
	 * Class for receiving PlaylistManager broadcasts
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			// Process action
			if ( "com.appmaker.aghanitorkia_2019.Audio562760.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Playlist loaded, so show it and hand it to the service
				boolean needToUpdateService = ( audioService != null &&
						( audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs( currentPlaylist ) ) );

				// Use constant repeat & shuffle from the current activity state
				Playlist.RepeatMode newRepeat = getRepeatMode();
				// Repeat and shuffle come from the saved preferences and override whatever the
				// loaded file held.
				Playlist.ShuffleMode newMode = getShuffleMode();

				// The loaded playlist is taken from the manager's static holder, not from the
				// intent.
				Playlist newPlaylist = Audio562760_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null )
				{
					// Replacing currentPlaylist must come after needToUpdateService was computed,
					// because that test compares the service list with the old activity list.
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = newRepeat;
					currentPlaylist.shuffleMode = newMode;

					// Order: align the service, show the list (which may auto-play), redraw the
					// indicators, save, then hand the list to the service if it held none or the
					// same list.
					syncPlaylist( currentPlaylist );
					refreshList();
					updateModeIndicators();

					// Save the newly synched playlist too
					savePlaylist();

					// needToUpdateService is true when the service had no playlist or was holding
					// this same list.
					if ( needToUpdateService )
					{
						audioService.setPlaylist( currentPlaylist );
						audioService.startPosition = 0;
					}

					// Update UI in case it's changed
					updateUi();

					// A service paused on this playlist makes the time label blink after the
					// reload.
					if ( audioService != null &&
							isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlayerState.Paused )
						startBlinking();
				}
			}
			else if ( "com.appmaker.aghanitorkia_2019.Audio562760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// Playlist not saved or corrupted, or too old, so expand instead
				expandPlaylist();
			}
			else if ( "com.appmaker.aghanitorkia_2019.Audio562760.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				// Same test as for a load, computed before currentPlaylist changes.
				boolean needToUpdateService = ( audioService != null &&
						( audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs( currentPlaylist ) ) );

				// Use constant repeat & shuffle from the current activity state
				Playlist.RepeatMode newRepeat = getRepeatMode();
				Playlist.ShuffleMode newMode = getShuffleMode();

				// Replace current playlist with the updated one from the playlist manager service
				Playlist newPlaylist = Audio562760_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null )
				{
					// The expanded list replaces the current one with the saved repeat and shuffle
					// modes, as for a load, but it is not saved again because the manager saved it
					// while expanding.
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = newRepeat;
					currentPlaylist.shuffleMode = newMode;

					syncPlaylist( currentPlaylist );
					refreshList();
					updateModeIndicators();

					// Given only to a service that had none or held the same list.
					if ( needToUpdateService )
					{
						audioService.setPlaylist( currentPlaylist );
						audioService.startPosition = 0;
					}
				}

				// Hide refresh indicator
				hideRefreshAction();
			}
			else if ( !"com.appmaker.aghanitorkia_2019.Audio562760.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) &&
					"com.appmaker.aghanitorkia_2019.Audio562760.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				// The STATUS extra names a PlaylistStatus; valueOf throws on any other text.
				String statusString = intent.getStringExtra(
						"com.appmaker.aghanitorkia_2019.PlaylistManager.extra.STATUS" );
				if ( statusString != null )
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf( statusString );
					switch ( playlistStatus )
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						// Only an expansion error does anything, hiding the refresh spinner;
						// saving and loading errors are ignored.
						case ERROR_EXPANDING:
							hideRefreshAction();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	// end inner classes ==========================================================================

	/**
	 * Called when the track is clicked
	 *
	 * @param position Position in list
	 */
	@Override
	public void onTrackClick( int position )
	{
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if ( position < 0 )
			return;

		// playTrack moves the highlight and starts the track through the service.
		playTrack( position );
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Called to create the context menu for the track
	 * @param menu Menu
	 * @param position Position in list
	 */
	@Override
	public void onCreateTrackContextMenu( ContextMenu menu, int position )
	{
		// Each item's id carries the list position and its group id the action, so
		// onContextItemSelected reads both back.
		if ( currentPlaylist != null && currentPlaylist.isValidIndex( position ) )
		{
			AudioItem audioItem = currentPlaylist.getItem( position );
			if ( audioItem != null )
			{
				// Group 6, track info, is added only when the item exists; the title falls back to
				// a generic heading otherwise.
				menu.setHeaderTitle( audioItem.title );
				// Group 6: track info
				menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
			}
			else
			{
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}

			// Groups 1-4: ringtone, notification sound, alarm sound, share
			if ( ringtoneEnabled && hasPhoneService() )
				menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
			// Ringtone also needs telephony; notification, alarm and share depend only on their
			// flags.
			if ( notificationEnabled )
				menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
			if ( alarmEnabled )
				menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
			if ( shareEnabled )
				menu.add( 4, position, 0, R.string.audio_context_menu_share );
		}
	}

	/**
	 * Called when the track's context menu is selected
	 *
	 * @param item MenuItem
	 * @return True if action was handled by this class, else false
	 */
	@Override
	public boolean onContextItemSelected( final MenuItem item )
	{
		// The item id is the list position from onCreateTrackContextMenu; -1 goes straight to the
		// base class.
		int itemIndex = item.getItemId();
		if ( itemIndex != -1 )
		{
			int groupId = item.getGroupId();
			// Group 6 opens track info; every other group is handled by the switch below.
			if ( groupId != 6 )
			{
				Intent intent = null;
				AudioItem audioItem;
				boolean reportAnalytics = false;
				switch ( groupId )
				{
					case 1:
						// Sound groups check write-settings access first (API 23 and later), then
						// storage permission; both paths keep the group number as the request
						// code, 1 for ringtone, 2 for notification and 3 for alarm.
						if ( ringtoneEnabled )
						{
							if ( canWriteSettings() )
								setSoundWithPermission( 1, itemIndex );
							else
								requestWriteSettings( 1, itemIndex );
							return true;
						}
						break;
					case 2:
						if ( notificationEnabled )
						{
							if ( canWriteSettings() )
								setSoundWithPermission( 2, itemIndex );
							else
								requestWriteSettings( 2, itemIndex );
							return true;
						}
						break;
					case 3:
						if ( alarmEnabled )
						{
							if ( canWriteSettings() )
								setSoundWithPermission( 3, itemIndex );
							else
								requestWriteSettings( 3, itemIndex );
							return true;
						}
						break;
					case 4:
						if ( shareEnabled )
						{
							if ( currentPlaylist != null )
							{
								audioItem = currentPlaylist.getItem( itemIndex );
								if ( audioItem != null )
								{
									String trackText = describeTrack( audioItem );
									// describeTrack's text is shared; the app-name fallback is
									// used only if that text comes back empty.
									if ( trackText.length() == 0 )
										trackText = getString(
												R.string.listening_to, AppInfo.getAppName( this, appId ) );

									// Share the selected track
									intent = new Intent( android.content.Intent.ACTION_SEND );
									intent.setType( "text/plain" );
									intent.putExtra( android.content.Intent.EXTRA_TEXT, trackText );
								}
								else
								{
									Toast.makeText( this, R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG ).show();
								}
							}
							else
							{
								Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
							}

							if ( intent != null )
							{
								startActivity( intent );
								return true;
							}
						}
						break;
					// Group 11 downloads a cached copy and has the playback service play it once
					// the download finishes.
					case 11:
						// Download a cached copy and play it when ready
						if ( currentPlaylist != null )
						{
							audioItem = currentPlaylist.getItem( itemIndex );
							if ( audioItem != null && audioItem.isDownloadable() &&
									!audioItem.type.isLiveStream() )
							{
								// Separate request ids keep each PendingIntent distinct, since
								// PendingIntent.getService returns an existing one for an equal
								// intent with the same request code.
								int requestId = IdGenerator.next();
								Playlist playlist = currentPlaylist;
								String title = audioItem.title;
								intent = new Intent( "com.sampledev.aghanitorkia_2019.audio.action.PLAY",
										null, this, AudioService.class );
								intent.putExtra( "com.sampledev.aghanitorkia_2019.extra.TRACK_INDEX", itemIndex );
								intent.putExtra( "com.sampledev.aghanitorkia_2019.extra.PLAYER_TYPE", 0 );
								if ( playlist != null )
								{
									intent.putExtra( "com.sampledev.aghanitorkia_2019.extra.PLAYLIST_ID",
											playlist.id );
								}
								intent.putExtra( "com.sampledev.aghanitorkia_2019.extra.PLAYLIST_MANAGER_PREFIX",
										Audio562760_PlaylistManager.getActionPrefix() );
								if ( title != null && !title.isEmpty() )
									intent.putExtra( "com.sampledev.aghanitorkia_2019.extra.TITLE", title );
								// The load request is wrapped in its own PendingIntent, so the
								// playback service can have this playlist reloaded when the
								// download completes.
								Intent loadIntent = Audio562760_PlaylistManager.createLoadIntent(
										this, "Audio562760_playlist.json" );
								intent.putExtra( "com.sampledev.aghanitorkia_2019.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 ) );
								PendingIntent pendingIntent = PendingIntent.getService( this,
										requestId, intent, 0 );
								if ( pendingIntent != null )
								{
									// A bound cache service is called directly; otherwise the
									// cache service is started with a DOWNLOAD intent carrying the
									// URI, auto-play and the play PendingIntent.
									if ( audioCacheService != null )
									{
										audioCacheService.startDownload( audioItem.uri,
												false, true, pendingIntent );
									}
									else
									{
										// Start download service, playing the track once downloaded
										intent = new Intent( "com.example.aghanitorkia_2019.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class );
										intent.putExtra( "com.example.aghanitorkia_2019.extra.FROM_URI",
												audioItem.uri );
										intent.putExtra( "com.example.aghanitorkia_2019.extra.AUTOPLAY", true );
										intent.putExtra( "com.example.aghanitorkia_2019.extra.AUTOPLAY_INTENT",
												pendingIntent );
										startService( intent );
									}
								}
								else
								{
									Toast.makeText( this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG ).show();
									return true;
								}
								reportAnalytics = true;
							}
						}
						break;
					case 12:
						// Download a cached copy
						if ( currentPlaylist != null )
						{
							audioItem = currentPlaylist.getItem( itemIndex );
							if ( audioItem != null && audioItem.isDownloadable() &&
									!audioItem.type.isLiveStream() )
							{
								// Group 12 downloads without auto-play, directly when the cache
								// service is bound and by starting it otherwise.
								if ( audioCacheService != null )
								{
									audioCacheService.download( audioItem.uri );
									return true;
								}

								// Start download service if not running
								intent = new Intent( "com.example.aghanitorkia_2019.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class );
								intent.putExtra( "com.example.aghanitorkia_2019.extra.FROM_URI",
										audioItem.uri );
								intent.putExtra( "com.example.aghanitorkia_2019.extra.AUTOPLAY", false );
								startService( intent );
								return true;
							}
						}
						break;
					case 13:
						// Cancel a download
						if ( currentPlaylist != null && audioCacheService != null )
						{
							// Group 13 cancels a download and works only while the cache service
							// is bound.
							audioItem = currentPlaylist.getItem( itemIndex );
							if ( audioItem != null )
							{
								audioCacheService.cancelDownload( audioItem.uri );
								return true;
							}
						}
						break;
					case 14:
					case 15:
						// Groups 14 and 15 both play the row's track.
						playTrack( itemIndex );
						reportAnalytics = true;
						break;
					case 16:
						// Pause
						if ( audioService != null &&
								currentPlaylist != null &&
								( currentPlaylist.isSameAs( audioService.getPlaylist() ) &&
										currentPlaylist.isCurrentIndex( itemIndex ) ) )
						{
							// Pause (16) and stop (17) act only when the row is the current track
							// of the list the service is playing.
							audioService.startPosition = 0;
							audioService.setAutoPlay( false );
							intent = new Intent( audioService.getPauseAction(),
									null, this, audioService.getClass() );
							startService( intent );
							return true;
						}
						break;
					case 17:
						// Stop
						if ( audioService != null &&
								currentPlaylist != null &&
								( currentPlaylist.isSameAs( audioService.getPlaylist() ) &&
										currentPlaylist.isCurrentIndex( itemIndex ) ) )
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay( false );
							intent = new Intent( audioService.getStopAction(),
									null, this, audioService.getClass() );
							startService( intent );
							return true;
						}
						break;
					case 18:
						// Rewind to the start
						if ( audioService != null && currentPlaylist != null )
						{
							// Rewind (18): the current track seeks to 0 and its saved progress is
							// reset; any other row only has its saved progress reset, which needs
							// the cache service.
							boolean listChanged = false;
							if ( currentPlaylist.isSameAs( audioService.getPlaylist() ) &&
									currentPlaylist.isCurrentIndex( itemIndex ) )
							{
								audioService.startPosition = 0;
								audioService.setAutoPlay( false );
								audioService.seekTo( 0 );
								if ( audioCacheService != null )
									audioCacheService.setProgress( currentPlaylist.getUri( itemIndex ), 0 );
								listChanged = true;
							}
							else if ( audioCacheService != null )
							{
								audioCacheService.setProgress( currentPlaylist.getUri( itemIndex ), 0 );
								listChanged = true;
							}
							if ( listChanged )
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if ( adapter != null )
								{
									adapter.notifyDataSetChanged();
									// The rows are redrawn so the reset progress shows.
									return true;
								}
							}
						}
						break;
					case 19:
						// Delete the cached copy
						if ( currentPlaylist != null )
						{
							audioItem = currentPlaylist.getItem( itemIndex );
							if ( audioItem != null )
							{
								// Group 19 deletes the cached file, directly when bound and
								// through a DELETE intent to the cache service otherwise.
								if ( audioCacheService != null )
								{
									audioCacheService.deleteCachedFile( audioItem.uri );
									return true;
								}

								// Start cache service if not running
								intent = new Intent( "com.example.aghanitorkia_2019.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class );
								intent.putExtra( "com.example.aghanitorkia_2019.extra.FROM_URI",
										audioItem.uri );
								startService( intent );
								return true;
							}
						}
						break;
					default:
						// Let android handle it
						return super.onContextItemSelected( item );
				}

				// Analytics names are fetched only for groups 11, 14 and 15.
				if ( reportAnalytics )
				{
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if ( currentPlaylist != null )
			{
				// Track info
				AudioItem audioItem = currentPlaylist.getItem( itemIndex );
				// Group 6 stores the track and shows progress dialog 3; onPrepareDialog starts the
				// actual fetch.
				if ( audioItem != null )
				{
					audioItem.type.isLiveStream();
					pendingTrack = audioItem;
					showDialog( 3 );
				}
			}
			// Any id other than -1 counts as handled, even when no action could be taken.
			return true;
		}

		return super.onContextItemSelected( item );
	}

	/**
	 * Activity initialisation method, called when first created
	 * @param savedInstanceState Saved instance state
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// Must be set before onStart, which registers the receivers through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
		setToolbarTitle( R.string.Audio562760_activity_title );

		// Inflate the player controls
		ViewStub stub = findViewById( R.id.music_controls );
		// The player controls are inflated into the stub; if nothing is inflated the stub is
		// hidden so it takes no space.
		if ( stub != null )
		{
			stub.setLayoutResource( R.layout.music_controls );
			// With View.NO_ID the inflated root keeps the id from its own layout.
			stub.setInflatedId( View.NO_ID );
			View inflated = stub.inflate();
			if ( inflated == null )
				stub.setVisibility( View.GONE );
		}

		if ( playButton == null )
			playButton = findViewById( R.id.play );
		if ( playButton != null )
			playButton.setOnClickListener( this );
		if ( pauseButton == null )
			pauseButton = findViewById( R.id.pause );
		if ( pauseButton != null )
			pauseButton.setOnClickListener( this );
		ImageButton button = findViewById( R.id.prev );
		if ( button != null )
			button.setOnClickListener( this );
		button = findViewById( R.id.next );
		if ( button != null )
			button.setOnClickListener( this );
		button = findViewById( R.id.indicator_shuffle );
		if ( button != null )
			button.setOnClickListener( this );
		button = findViewById( R.id.indicator_repeat );
		if ( button != null )
			button.setOnClickListener( this );

		// Playlists
		recyclerView = findViewById( R.id.recycler );
		// The layout must contain R.id.recycler, because this call runs without a null check.
		recyclerView.setHasFixedSize( true );

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		// Looked up only once per instance.
		if ( appId == -1 )
			appId = AppInfo.getAppId( this );

		boolean restoringTrackInfo;
		// A saved state restores the track info dialog, the last bad stream URL, the title and the
		// refresh flags.
		if ( savedInstanceState != null )
		{
			// Restore track info state
			restoringTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			showingTrackInfo = restoringTrackInfo;
			lastBadStreamUrl = savedInstanceState.getString( "LastBad7Html" );
			pendingTrack = savedInstanceState.getParcelable( "GettingTrackInfo" );
			// A fetch in progress also counts as restoring track info, which sets the saved
			// playlist's maximum age to 0 below.
			if ( pendingTrack != null )
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			// Restore status text
			statusText = savedInstanceState.getString( "StatusText" );
			// The restored title goes back on screen at once.
			if ( statusText != null )
				setTrackTitle( statusText );

			refreshProgressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			refreshNeeded = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// AutoPlayTrack is a list index to play once the playlist and service are ready; -1 means
		// none.
		if ( intent != null )
		{
			// Auto-play a specific track if requested
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}
		// Launch never sets autoPlayPending here.
		autoPlayPending = false;

		// Decide how to initialise the playlist, depending on activity state
		if ( !Audio562760_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			// If the manager is already loading or expanding (for example after a rotation), no
			// new request is sent; its answer reaches the receiver registered in onStart.
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio562760_track_types, R.array.Audio562760_track_files );
			if ( playlistExpandable )
			{
				// Example: a fresh start accepts a saved playlist up to 86400000 ms (one day) old;
				// while track info is showing or being restored, 0 is passed instead.
				refreshNeeded = true;

				// Accept a saved playlist up to a day old, unless track info is shown or restored
				loadPlaylist( !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L );
			}
			else
			{
				// Build the playlist directly from the track resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
				// A playlist that cannot be expanded is built synchronously from the resources and
				// shown at once, without the manager.
				builder.name = "Audio562760/playlist_1002373_874324_562760";
				builder = builder.withResources(
						this, R.array.Audio562760_track_files,
						R.array.Audio562760_track_titles,
						R.array.Audio562760_track_descriptions,
						R.array.Audio562760_track_types );
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				currentPlaylist = builder.build();
				// refreshList also handles a requested auto-play if the service is already bound.
				refreshList();
			}
		}
		else
		{
			// The playlist manager is already loading or expanding
			if ( savedInstanceState == null )
			{
				// On a cold start with the manager busy, the expandable flags are computed again;
				// after a restore their saved values are kept.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(
						this, R.array.Audio562760_track_types, R.array.Audio562760_track_files );
			}

			// An expansion in progress shows the refresh spinner, or marks it pending until the
			// menu exists.
			if ( Audio562760_PlaylistManager.isExpanding( this ) )
				updateRefreshAction();
		}

		// Ensure hardware buttons control music volume
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		LinearLayout linearLayout = findViewById( R.id.contentAdLayout );
		AdHelper.show( this, linearLayout );

		// Display rotation is read from the default display once.
		Display display = ((WindowManager)getSystemService( Context.WINDOW_SERVICE ))
				.getDefaultDisplay();
		if ( display != null )
			displayRotation = display.getRotation();

		// Apply theme to views
		applyToolbarTheme( -1 );
	}

	/**
	 * Activity helper for creating dialogs
	 * @param id Dialog identifier
	 * @return Dialog
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		// Dialog 2 shows track info and dialog 3 is the progress spinner; onPrepareDialog fills
		// dialog 2 and starts the fetch for dialog 3 each time they are shown.
		switch ( id )
		{
		case 2:
		{
			// Track info dialog
			trackInfoView = LayoutInflater.from( this ).
					inflate( R.layout.audio_track_info, null );
			// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
			// views.
			return new android.support.v7.app.AlertDialog.Builder( this )
					.setView( trackInfoView )
					.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							// Clearing showingTrackInfo on OK or cancel stops the next save from
							// restoring the dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener( new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel( DialogInterface dialog )
						{
							showingTrackInfo = false;
						}
					})
					.create();
		}
		case 3:
		{
			// Progress dialog while getting track info
			ProgressDialog dialog = new ProgressDialog( this );
			// Indeterminate, because the fetch reports no progress.
			dialog.setMessage( getString( R.string.getting_track_info ) );
			dialog.setIndeterminate( true );
			dialog.setOnCancelListener( new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel( DialogInterface dialog )
				{
					// Cancelling stops the fetch with interruption and forgets the track, so a
					// rotation does not restart it.
					if ( pendingTask != null )
					{
						pendingTask.cancel( true );
						pendingTask = null;
						pendingTrack = null;
						// removeDialog throws away the cached progress dialog.
						removeDialog( 3 );
					}
				}
			});
			return dialog;
		}
		default:
			return super.onCreateDialog( id );
		}
	}

	/**
	 * Create the Activity's main menu; this is implemented in XML
	 * @param menu Menu
	 * @return True if the menu was created, false otherwise
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// The share and refresh items are removed or kept according to the flags below.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		// Tweak share mode icon
		if ( shareMenuEnabled )
		{
			// When enabled, share is always shown as a toolbar action with the share icon.
			MenuItem item = menu.findItem( R.id.share );
			if ( item != null )
			{
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( item != null )
				{
					item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					item.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			// Share is disabled
			menu.removeItem( R.id.share );
		}


		// The refresh item exists only for expandable playlists; a spinner requested before the
		// menu existed starts now.
		if ( refreshNeeded )
		{
			refreshItem = menu.findItem( R.id.refresh );
			if ( refreshProgressPending )
				updateRefreshAction();
		}
		else
		{
			// Nulling refreshItem makes later updateRefreshAction calls mark the spinner pending
			// instead.
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	/**
	 * Revised ad layout
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout linearLayout = findViewById( R.id.contentAdLayout );
		AdHelper.show( this, linearLayout );
	}

	@Override
	protected void onDestroy()
	{
		// A running fetch is cancelled so its callback does not touch this destroyed activity's
		// dialogs.
		if ( pendingTask != null )
		{
			pendingTask.cancel( true );
			pendingTask = null;
		}
		pendingTrack = null;
		// The service reference is dropped; the binding itself was already released in onStop.
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Activity helper for dealing with user selection from the options menu
	 * @param item Menu item
	 * @return True if the item was handled, false otherwise
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// result false passes the item on to the base class at the end.
		boolean result = false;
		switch ( item.getItemId() )
		{
		// Only shows a no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText( this, R.string.no_current_track,
					Toast.LENGTH_LONG ).show();
			result = true;
			break;
		case R.id.refresh:
		{
			// The list position is saved before rebuilding, so refreshList restores it when the
			// expanded playlist arrives.
			savePreferences();

			// Start service request and set flag
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			result = true;
			break;
		}
		// Repeat items need a playlist; without one they fall through to the base class.
		case R.id.repeat_mode_all:
			if ( currentPlaylist != null )
			{
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				result = true;
			}
			break;
		case R.id.repeat_mode_off:
			if ( currentPlaylist != null )
			{
				setRepeatMode( Playlist.RepeatMode.OFF, null );
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if ( currentPlaylist != null )
			{
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				result = true;
			}
			break;
		case R.id.share:
		{
			String trackText = "";
			// Share text comes from the service's now-playing text plus a remote URI, else from
			// the highlighted track of the activity playlist, else from the app name.
			if ( audioService != null &&
					audioService.hasTrack() )
			{
				String trackTitle = audioService.getNowPlayingText();
				if ( trackTitle != null && trackTitle.length() > 0 &&
						!trackTitle.equals( getString( R.string.no_track ) ) )
					trackText = getString( R.string.listening_to, trackTitle );
				AudioItem audioItem = audioService.getCurrentItem();
				if ( audioItem != null && audioItem.isRemote() )
				{
					if ( trackText.length() > 0 )
						trackText += " ";
					trackText += audioItem.uri;
				}
			}
			else if ( currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1 )
			{
				trackText = describeTrack( currentPlaylist.getCurrentItem() );
			}

			if ( trackText.length() == 0 )
				trackText = getString(
						R.string.listening_to, AppInfo.getAppName( this, appId ) );
			Intent shareFullIntent = new Intent( android.content.Intent.ACTION_SEND );
			shareFullIntent.setType( "text/plain" );
			shareFullIntent.putExtra( android.content.Intent.EXTRA_TEXT, trackText );
			startActivity( shareFullIntent );
			result = true;
			break;
		}
		// setShuffleMode saves and applies the mode, but result stays false, so the base class
		// also gets the item.
		case R.id.shuffle_mode_off:
			setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
			result = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
			result = false;
			break;
		// Stop sends the service's stop intent and counts as handled even without a service.
		case R.id.stop:
			if ( audioService != null )
			{
				Intent intent = new Intent( audioService.getStopAction(),
						null, this, audioService.getClass() );
				startService( intent );
			}
			result = true;
			break;
		default:
			break;
		}

		// Only unhandled items reach the base class.
		if ( !result && super.onOptionsItemSelected( item ) )
			result = true;

		return result;
	}

	/**
	 * Save list position and player state
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		// List position, player state and track index are saved every time the activity is paused.
		savePreferences();
		retainedInstance = false;
	}

	/**
	 * Update dialog view on re-show
	 * @param id Dialog identifier
	 * @param dialog Dialog
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );

		switch ( id )
		{
			// Dialog 2 fills each section (artist, album, year, stream info, description) and
			// shows its heading and divider only when its text is non-empty.
			case 2:
			{
				// If nothing to show, we can finish at this point
				if ( !showingTrackInfo || trackInfoView == null )
					break;

				// Update title in dialog
				TextView view = trackInfoView.findViewById( R.id.title_text );
				if ( view != null )
				{
					// An empty or null title shows track_has_no_title.
					view.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString( R.string.track_has_no_title ) );
				}

				// Artist heading and text
				View headingView = trackInfoView.findViewById( R.id.artist_heading );
				View lineView = trackInfoView.findViewById( R.id.artist_line );
				view = trackInfoView.findViewById( R.id.artist_text );
				// Artist text is non-empty only when restored from a saved state, since
				// updateTrackInfo blanks it.
				if ( trackInfoArtist != null &&
						trackInfoArtist.length() > 0 )
				{
					if ( headingView != null )
						headingView.setVisibility( View.VISIBLE );
					if ( lineView != null )
						lineView.setVisibility( View.VISIBLE );
					if ( view != null )
					{
						view.setText( trackInfoArtist );
						view.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( headingView != null )
						headingView.setVisibility( View.GONE );
					if ( lineView != null )
						lineView.setVisibility( View.GONE );
					if ( view != null )
						view.setVisibility( View.GONE );
				}

				// Similarly for album..
				headingView = trackInfoView.findViewById( R.id.album_heading );
				lineView = trackInfoView.findViewById( R.id.album_line );
				view = trackInfoView.findViewById( R.id.album_text );
				if ( trackInfoAlbum != null &&
						trackInfoAlbum.length() > 0 )
				{
					if ( headingView != null )
						headingView.setVisibility( View.VISIBLE );
					if ( lineView != null )
						lineView.setVisibility( View.VISIBLE );
					if ( view != null )
					{
						view.setText( trackInfoAlbum );
						view.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( headingView != null )
						headingView.setVisibility( View.GONE );
					if ( lineView != null )
						lineView.setVisibility( View.GONE );
					if ( view != null )
						view.setVisibility( View.GONE );
				}

				// ...and release date
				headingView = trackInfoView.findViewById( R.id.year_heading );
				lineView = trackInfoView.findViewById( R.id.year_line );
				view = trackInfoView.findViewById( R.id.year_text );
				if ( trackInfoYear != null &&
						trackInfoYear.length() > 0 )
				{
					if ( headingView != null )
						headingView.setVisibility( View.VISIBLE );
					if ( lineView != null )
						lineView.setVisibility( View.VISIBLE );
					if ( view != null )
					{
						view.setText( trackInfoYear );
						view.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( headingView != null )
						headingView.setVisibility( View.GONE );
					if ( lineView != null )
						lineView.setVisibility( View.GONE );
					if ( view != null )
						view.setVisibility( View.GONE );
				}

				// ..Shoutcast metadata, where shown
				headingView = trackInfoView.findViewById( R.id.shoutcast_heading );
				lineView = trackInfoView.findViewById( R.id.shoutcast_line );
				view = trackInfoView.findViewById( R.id.shoutcast_text );
				// The stream information block from updateTrackInfo; its header and divider hide
				// when it is empty.
				if ( trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0 )
				{
					if ( headingView != null )
						headingView.setVisibility( View.VISIBLE );
					if ( lineView != null )
						lineView.setVisibility( View.VISIBLE );
					if ( view != null )
					{
						view.setText( trackInfoShoutcast );
						view.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( headingView != null )
						headingView.setVisibility( View.GONE );
					if ( lineView != null )
						lineView.setVisibility( View.GONE );
					if ( view != null )
						view.setVisibility( View.GONE );
				}

				// ...and description text
				headingView = trackInfoView.findViewById( R.id.description_heading );
				lineView = trackInfoView.findViewById( R.id.description_line );
				view = trackInfoView.findViewById( R.id.description_text );
				if ( trackInfoDescription != null &&
						trackInfoDescription.length() > 0 )
				{
					if ( headingView != null )
						headingView.setVisibility( View.VISIBLE );
					if ( lineView != null )
						lineView.setVisibility( View.VISIBLE );
					if ( view != null )
					{
						view.setText( trackInfoDescription );
						view.setVisibility( View.VISIBLE );
						final ScrollView scrollView = trackInfoView.
								findViewById( R.id.scrollview );
						// The scroll is posted so it runs after the dialog has laid out the
						// description; before layout there is nothing to scroll.
						if ( scrollView != null )
							scrollView.post( new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							});
					}
				}
				else
				{
					if ( headingView != null )
						headingView.setVisibility( View.GONE );
					if ( lineView != null )
						lineView.setVisibility( View.GONE );
					if ( view != null )
						view.setVisibility( View.GONE );
				}
				break;
			}
			// Dialog 3 is shown by the track info menu item; preparing it starts the fetch that
			// will later show dialog 2.
			case 3:
			{
				// Reading pendingTrack here means a restored activity re-shows dialog 3 and
				// restarts the fetch for the same track.
				final AudioItem audioItem = pendingTrack;
				if ( audioItem != null )
				{
					// Live streams fetch stream metadata; other tracks read tags from the asset or
					// the file.
					if ( audioItem.type.isLiveStream() )
					{
						// Fetch stream metadata, unless this page failed last time
						if ( isNewStreamUrl( audioItem.uri ) )
						{
							// A URL equal to lastBadStreamUrl skips the fetch and shows the dialog
							// without stream metadata.
							pendingTrack = audioItem;
							// The listener receives the stream metadata from the download task
							// started with the stream URI.
							DownloadManager metadataFetchTask = new DownloadManager(
									new Audio562760_TrackMetadataListener( this, audioItem ) );
							// Kept so cancelling the progress dialog or destroying the activity
							// can stop the download.
							pendingTask = metadataFetchTask;
							metadataFetchTask.execute( audioItem.uri );
							return;
						}
						// A URL that failed last time skips the fetch; showTrackInfo shows the
						// dialog with no stream block.
						showTrackInfo( audioItem, TrackMetadata.empty() );
						return;
					}

					pendingTrack = audioItem;
					// The receiver gets the tags read by the task, for the same audio item.
					TrackInfoCallback trackInfoListener = new Audio562760_TrackInfoReceiver( this, audioItem );

					// Select appropriate metadata task according to file type
					if ( audioItem.isAsset() )
					{
						// Asset items are opened as an AssetFileDescriptor, so tags can be read
						// from the packaged file.
						AssetMetadataTask assetMetadataTask = new AssetMetadataTask( trackInfoListener );
						pendingTask = assetMetadataTask;
						try
						{
							String assetFileName = audioItem.uri;
							// Example: folder "music" and URI "a.mp3" open "music/a.mp3"; with no
							// or empty folder the URI is used as is.
							String folderName = ( currentPlaylist != null ? currentPlaylist.folder : null );
							if ( folderName != null && !"".equals( folderName ) )
									assetFileName = folderName + "/" + assetFileName;
							assetMetadataTask.execute( getAssets().openFd( assetFileName ) );
							return;
						}
						catch ( IOException ioe )
						{
							// If the asset cannot be opened, the fetch is abandoned and dialog 2
							// is posted with the item's own title and description.
							ioe.printStackTrace();
							pendingTask = null;
							pendingTrack = null;

							// Show the dialog without metadata
							if ( handler != null )
								handler.post( new Audio562760_ShowDefaultTrackInfo( this, audioItem ) );
							return;
						}
					}

					// Every other item is read from its URI by FileMetadataTask.
					FileMetadataTask fileMetadataTask = new FileMetadataTask( trackInfoListener );
					pendingTask = fileMetadataTask;
					fileMetadataTask.execute( audioItem.uri );
					return;
				}

				// With no pending track, the progress dialog is removed in a posted Runnable,
				// after the current show call returns, and the no-item message is shown.
				if ( handler != null )
					handler.post( new Audio562760_TrackInfoFailure( this ) );
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Configure the Activity menu before it is shown, checking the current shuffle and
	 * repeat modes.
	 *
	 * @param menu Menu
	 * @return True if the menu should be shown
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		MenuItem menuItem;
		SubMenu subMenu;
		menuItem = menu.findItem( R.id.shuffle_mode );
		if ( menuItem != null )
		{
			subMenu = menuItem.getSubMenu();
			if ( subMenu != null )
			{
				// Checks the radio item matching the saved shuffle mode.
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = ( mode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on );
				menuItem = subMenu.findItem( id );
				if ( menuItem != null )
					menuItem.setChecked( true );
			}
		}

		menuItem = menu.findItem( R.id.repeat_mode );
		if ( menuItem != null )
		{
			subMenu = menuItem.getSubMenu();
			if ( subMenu != null )
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				// ONE_TRACK and ALL_TRACKS select their items; any other repeat mode checks the
				// off item.
				switch ( mode )
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				menuItem = subMenu.findItem( id );
				if ( menuItem != null )
					menuItem.setChecked( true );
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public void onClick( View clickedView )
	{
		if ( clickedView != null )
		{
			// Each case builds a service intent only when needed.
			Intent intent = null; switch ( clickedView.getId() )
			{
			case R.id.play:
				if ( audioService != null )
				{
					// Ensure audio service uses up-to-date version of playlist
					audioService.setPlaylist( currentPlaylist );
					// The service gets this playlist before the play intent so it plays the
					// activity's list.
					audioService.startPosition = 0;

					intent = new Intent( audioService.getPlayAction(),
							null, this, audioService.getClass() );
					// Plays the highlighted index, or 0 without a playlist.
					intent.putExtra( "com.sampledev.aghanitorkia_2019.extra.TRACK_INDEX", currentPlaylist != null ?
							currentPlaylist.getCurrentIndex() : 0 );
					intent.putExtra( "com.sampledev.aghanitorkia_2019.extra.PLAYER_TYPE", 0 );
					startService( intent );
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if ( audioService != null )
				{
					intent = new Intent( audioService.getPauseAction(),
							null, this, audioService.getClass() );
					startService( intent );
				}
				break;
			case R.id.stop:
				if ( audioService != null )
				{
					intent = new Intent( audioService.getStopAction(),
							null, this, audioService.getClass() );
					startService( intent );
				}
				break;
			case R.id.prev:
				// While the service plays this playlist, previous and next go to the service;
				// otherwise only the highlighted index moves and the list is redrawn, without
				// playing.
				if ( isPlayingCurrentPlaylist() )
				{
					intent = new Intent( audioService.getPrevAction(),
							null, this, audioService.getClass() );
					startService( intent );
				}
				else if ( currentPlaylist != null )
				{
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
				break;
			case R.id.next:
				if ( isPlayingCurrentPlaylist() )
				{
					intent = new Intent( audioService.getNextAction(),
							null, this, audioService.getClass() );
					startService( intent );
				}
				else if ( currentPlaylist != null )
				{
					// A MANUAL advance is passed, as for a user's next press.
					currentPlaylist.advance( Playlist.AdvanceReason.MANUAL );
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
				break;
			case R.id.indicator_shuffle:
				// Shuffle toggles between sequential and shuffle with a toast.
				if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
					setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
							getString( R.string.audio_shuffle_is_on ) );
				else
					setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
							getString( R.string.audio_shuffle_is_off ) );
				break;
			case R.id.indicator_repeat:
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own
				// toast.
				Playlist.RepeatMode mode = getRepeatMode();
				switch ( mode )
				{
				case OFF:
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
							getString( R.string.repeating_current_song ) );
					break;
				case ONE_TRACK:
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
							getString( R.string.repeating_all_songs ) );
					break;
				case ALL_TRACKS:
					setRepeatMode( Playlist.RepeatMode.OFF,
							getString( R.string.repeat_is_off ) );
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Handles the return from the write settings screen
	 * @param requestCode Request code
	 * @param resultCode Result code
	 * @param data Result data
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Code 50 comes from requestWriteSettings; when access is now granted, the saved request
		// goes back through setSoundWithPermission for the storage step, otherwise it is dropped.
		if ( requestCode == 50 )
		{
			// Ensure the user granted permission
			if ( canWriteSettings() )
			{
				// Ensure the original request data is all present before proceeding
				if ( pendingRequestCode != -1 && pendingItemIndex != -1 )
					setSoundWithPermission( pendingRequestCode, pendingItemIndex );
			}
			else
			{
				// No point continuing without permission
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	/**
	 * Activity helper for dealing with user return press during this activity
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions,
											int[] grantResults )
	{
		// Codes 1 to 3 come from setSoundWithPermission and map to ringtone, notification and
		// alarm; the item index is read from pendingItemIndex.
		switch ( requestCode )
		{
		case 1:
		{
			// If request is cancelled, the result arrays are empty.
			if ( grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED )
			{
				// An empty grant array means the request was cancelled, and then nothing is set.
				setRingtone( pendingItemIndex, RingtoneManager.TYPE_RINGTONE );
			}
			break;
		}
		case 2:
		{
			// If request is cancelled, the result arrays are empty.
			if ( grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED )
			{
				setRingtone( pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION );
			}
			break;
		}
		case 3:
		{
			// If request is cancelled, the result arrays are empty.
			if ( grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED )
			{
				setRingtone( pendingItemIndex, RingtoneManager.TYPE_ALARM );
			}
			break;
		}
		default:
			super.onRequestPermissionsResult( requestCode, permissions, grantResults );
		}

		// We're done one way or another, so reset
		pendingRequestCode = -1;
		// The pending pair is cleared after every result, whether granted, denied or for an
		// unknown code.
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// When the activity comes back, an expandable playlist is refreshed from the manager:
		// after an expansion it expands again, after a save it reloads with the one-day limit.
		if ( playlistExpandable )
		{
			AdHelper.refresh();
			// The manager's stored status decides which request, if any, is sent.
			PlaylistStatus playlistStatus = Audio562760_PlaylistManager.readStatus( this );
			if ( playlistStatus == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
				return;
			}
			if ( playlistStatus == PlaylistStatus.SAVED )
				loadPlaylist( 86400000L );
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change; onPause clears it again.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save all appropriate instance state
	 * @param savedInstanceState Bundle to save into
	 */
	@Override
	public void onSaveInstanceState( Bundle savedInstanceState )
	{
		super.onSaveInstanceState( savedInstanceState );

		// These keys must match those onCreate reads; pendingTrack is saved only while a fetch is
		// under way.
		if ( pendingTrack != null )
			savedInstanceState.putParcelable( "GettingTrackInfo", pendingTrack );
		savedInstanceState.putString( "LastBad7Html", lastBadStreamUrl );
		savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

		// Save ScrollView state
		if ( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null )
			{
				// The live scroll offset is taken only while the dialog is showing; otherwise no
				// offset is saved and onCreate reads 0.
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}

		savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
		savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
		savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
		savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
		savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );

		// The refresh flags survive rotation, so the spinner and the refresh item come back.
		savedInstanceState.putBoolean( "StartProgressWhenActionReady", refreshProgressPending );
		savedInstanceState.putBoolean( "NeedRefreshAction", refreshNeeded );

		// Used to determine startup scenario
		savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

		// Status text
		savedInstanceState.putString( "StatusText", statusText );
	}

	/**
	 * Activity helper for starting activity
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is read from the preferences every time the activity starts.
		playerType = PodcastPreferences.getPlayerType( this );

		// Playback service
		if ( !serviceBound && !serviceBinding )
		{
			// Set before bindService, so a second onStart during the bind does not bind again;
			// onServiceConnected later sets serviceBound.
			serviceBinding = true;
			Intent intent = new Intent( "com.sampledev.aghanitorkia_2019.audio.action.START",
					null, this, AudioService.class );
			intent.putExtra( "com.sampledev.aghanitorkia_2019.extra.PLAYER_TYPE", 0 );
			bindService( intent, playbackConnection,
					Context.BIND_AUTO_CREATE );
		}

		// Always check broadcasts from playback service
		if ( audioReceiver == null )
		{
			// One filter covers the playback service's state, now-playing text, position, track
			// and error broadcasts.
			IntentFilter filter = new IntentFilter( "com.sampledev.aghanitorkia_2019.broadcast.STATE_CHANGED" );
			filter.addAction( "com.sampledev.aghanitorkia_2019.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.sampledev.aghanitorkia_2019.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.sampledev.aghanitorkia_2019.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.sampledev.aghanitorkia_2019.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			// Registered once; the null check in the enclosing if keeps later onStart calls from
			// registering again.
			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null )
				broadcastManager.registerReceiver( audioReceiver, filter );
		}

		// Always check broadcasts from ringtone service
		if ( ringtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter(
					"com.sampledev.aghanitorkia_2019.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.sampledev.aghanitorkia_2019.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
				broadcastManager.registerReceiver( ringtoneReceiver, filter );
		}

		// Always check broadcasts from playlist service, so we can react to
		// changes
		if ( playlistManagerReceiver == null )
		{
			IntentFilter filter = new IntentFilter(
					"com.appmaker.aghanitorkia_2019.Audio562760.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.appmaker.aghanitorkia_2019.Audio562760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.appmaker.aghanitorkia_2019.Audio562760.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.appmaker.aghanitorkia_2019.Audio562760.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.appmaker.aghanitorkia_2019.Audio562760.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
				broadcastManager.registerReceiver( playlistManagerReceiver, filter );
		}

		// updateUi runs with whatever service reference is held now; onServiceConnected runs it
		// again once the bind completes.
		updateUi();
	}

	/**
	 * Activity helper for stopping activity
	 */
	@Override
	protected void onStop()
	{
		// Expandable playlists are saved unless the manager is already saving or expanding.
		super.onStop();

		// Write save data for next session
		if ( playlistExpandable && !Audio562760_PlaylistManager.isSavingOrExpanding(
				this ) )
			savePlaylist();

		// The cache task is cancelled with interruption; its loop checks isCancelled and its
		// result is ignored.
		if ( cacheSyncTask != null )
		{
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		// No longer need to talk to playback service
		if ( serviceBound || serviceBinding )
		{
			// Unbinding also happens when the bind is still in flight, so no connection outlives
			// onStop.
			unbindService( playbackConnection );
			serviceBound = false;
			serviceBinding = false;
		}

		// Release audio receiver
		if ( audioReceiver != null )
		{
			// Each receiver is unregistered and its field nulled, so onStart registers a fresh
			// one.
			broadcastManager.unregisterReceiver( audioReceiver );
			audioReceiver = null;
		}

		// Release ringtone receiver
		if ( ringtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}

		// Release playlist manager receiver
		if ( playlistManagerReceiver != null )
		{
			broadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}

		// Invalidate UI elements
		trackTitleView = null;
		// The views are looked up again after restart; the refresh spinner is hidden.
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady( int bodyTextColor, int toolbarColor )
	{
		// Use swatch color for music controls layout
		if ( bodyTextColor != -1 )
		{
			// bodyTextColor, unless -1, becomes the controls' background, and the toolbarColor
			// parameter becomes the active colour in applyToolbarTheme, where -1 means derive it
			// from the theme.
			this.toolbarColor = bodyTextColor;
			LinearLayout layoutView = findViewById( R.id.music_controls );
			if ( layoutView != null )
				layoutView.setBackgroundColor( this.toolbarColor );
		}

		applyToolbarTheme( toolbarColor );
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// Inflate the main layout for this
		setContentView( R.layout.audio_main );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio562760_activity_title );
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Uses the shared static helper to decide whether the parent screen can be reached.
		return activityHelper.isReachable( this, "material" );
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}
}
