/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through a bound AudioService, while an AudioCacheService, once connected, tracks
 * downloaded copies of the tracks. The playlist is either built at once from four string-array
 * resources or, when those resources are expandable, loaded, expanded and saved through
 * Audio562721_PlaylistManager, whose results come back as local broadcasts. onStart binds the
 * playback service and registers three receivers, and onStop saves an expandable playlist, unbinds
 * and unregisters them, so service-driven updates only reach the screen between those two calls.
 * Shuffle and repeat choices are kept in a shared preferences file and are copied onto every
 * playlist that gets loaded or built. Context menu entries set a track as ringtone, notification
 * or alarm sound after two permission steps, share it, fetch its metadata into a dialog, or start,
 * cancel and delete cached downloads.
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
 * Plays a playlist of audio tracks and shows information about a track if
 * requested by the user. Expandable playlists are loaded, expanded and saved
 * by the playlist manager service.
 */
public class Audio562721 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean enabled = true;

    /** Decides whether the parent activity is reachable. */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /** The display rotation when the activity was created. */
    private int lastRotation = -1;
    /** The toolbar color used as the music controls background. */
    private int toolbarColor;

    /** A vertically scrolling list view of the playlist. */
    protected RecyclerView recyclerView;
    /** The manager for the position of items in the list. */
    protected LinearLayoutManager layoutManager;
    /** The refresh item in the options menu. */
    private MenuItem refreshItem;

    /** True if the refresh indicator should start as soon as the refresh item exists. */
    private boolean startProgressWhenReady;
    /** Sets whether we need to show the refresh action. */
    private boolean needRefreshAction;

    /** Indicates whether detailed track info is showing. */
    boolean showingTrackInfo;

    /** The album name used to show detailed track information. */
    String trackInfoAlbum;
    /** The artist name used to show detailed track information. */
    String trackInfoArtist;
    /**
     * The audio item for which detailed track information is being requested.
     */
    AudioItem trackInfoItem;
    /** The url that is not requested again for track info. */
    volatile String lastBadStreamUrl;
    /** The task used to get detailed track info. */
    TrackInfoTask trackInfoTask;

    /** True if the playlist is expandable, false if it is static. */
    private boolean playlistExpandable;

    /** The application id. */
    int appId = -1;

    /** The list of audio items. */
    private Playlist playlist;

    /**
     * The audio track to start playing when service is bound. If negative then
     * no track starts automatically.
     */
    private int autoPlayTrack = -1;

    /** True if the first track should start playing once possible. */
    private boolean startPlaybackPending;

    /** Used to indicate that a configuration change is being retained. */
    private boolean retainingConfig;

    /** The view for detailed track info. */
    private View trackInfoView;
    /** The vertical scroll position of the track info. */
    int trackInfoScrollY;
    /** The title string used to show detailed track information. */
    String trackInfoTitle;
    /** The description string used to show detailed track info. */
    String trackInfoDescription;
    /** The year string used to show detailed track information. */
    String trackInfoYear;
    /** The SHOUTcast data string used to show detailed track information. */
    String trackInfoShoutcast;

    /** The service used to play audio. */
    private AudioService audioService;
    /** The service used to cache the audio streams. */
    private AudioCacheService cacheService;
    /** The permission request type waiting for a result. */
    private int pendingPermissionType = -1;
    /** The track index waiting for a permission result. */
    private int pendingTrackIndex = -1;
    /** Cleared when the cache service disconnects. */
    private PlaybackTask playbackTask;

    /** The player type used to play audio. */
    private PlayerType playerType = PlayerType.STREAM;
    /** The text shown as the track title. */
    private String statusText;
    /** The toast used for short messages. */
    private Toast toast = null;

    /** The color of the active controls. */
    private int accentColor = -536870913;
    /** The color of the inactive indicators. */
    private int inactiveColor = -536870913;
    /** True if the playback service is bound. */
    private boolean serviceBound = false;
    /** True if the playback service is being bound. */
    private boolean serviceBinding = false;
    /** True if the ringtone option should be in the context menu. */
    private boolean ringtoneEnabled = true;
    /** True if the notification sound option should be in the context menu. */
    private boolean notificationEnabled = true;
    /** True if the alarm sound option should be in the context menu. */
    private boolean alarmEnabled = true;
    /** True if share should be in the context menu. */
    private boolean shareEnabled = true;
    /** True if share should be displayed in the action bar. */
    private boolean shareActionVisible = true;

    /** The manager for the local broadcast receivers. */
    private LocalBroadcastManager broadcastManager;
    /** Receives broadcasts from the playback service. */
    private AudioServiceReceiver playbackReceiver;
    /** Receives broadcasts from the ringtone service. */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Receives broadcasts from the playlist manager. */
    private PlaylistManagerReceiver playlistReceiver;
    /** True if the cache service is bound. */
    private boolean cacheBound;

    /** The connection to the playback service. */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Runs once the bind from onStart or playTrack connects. It refreshes the controls, then
        // hands the activity playlist to the service, or adopts the service's own instance of it,
        // and finally starts any track that was waiting for the service. The shuffle and repeat
        // indicators are redrawn last, from the stored preferences.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            // The service is read through the binder's reference. Every later use below tests
            // audioService for null first, so a reference that yields no service only skips the
            // playlist hand-off and the pending start.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            // serviceBinding is left true here. onStop clears both flags, and onStart checks both
            // of them before binding again, so no second bind is issued while this connection
            // stays live.
            serviceBound = true;

            // This runs before the playlist hand-off below, so unless isPlayingCurrent already
            // holds, the seek bar is disabled and the no-track title is shown until a later
            // updateControls call.
            updateControls();

            if (audioService != null && isPlayingCurrent()) {

                // A service that is paused on this same playlist gets the blinking current time
                // right away, as it would from a Paused broadcast.
                if (audioService.getState() == AudioService.PlayerState.Paused) {

                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {

                Playlist svcPlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, takes the activity list with
                // autoplay off and a start position of 0, so nothing begins playing until the user
                // asks.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {

                    audioService.setPlaylist(Audio562721.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(svcPlaylist)) {

                    // From here on the activity and the service share one Playlist object, so a
                    // current index or player state changed by either side is seen by both. The
                    // adapter is pointed at that shared object as well.
                    playlist = svcPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    // The adapter is null until refreshList has run once, which the null test
                    // allows for.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(playlist);
                }

                // An AutoPlayTrack index from the launching intent wins over startPlaybackPending,
                // and both are cleared after one use. For example, AutoPlayTrack 2 plays track 2
                // and resets autoPlayTrack to -1, so a reconnect does not restart it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // The indicators read their modes through getShuffleMode and getRepeatMode, which take
            // the values stored in preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only serviceBound is cleared; audioService keeps its last reference until onDestroy sets
        // it to null.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /** The connection to the cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Once connected, the cache service becomes visible to CacheSyncTask and to the download,
        // cancel, reset and delete menu entries, which fall back to starting AudioCacheService
        // with an intent while cacheService is null. switchFile runs before mergeAndDeleteCache,
        // and that order is kept.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio562721_cache.dat");
        }

        // cacheBound and playbackTask are cleared, but cacheService keeps its last reference, so
        // later code that tests only cacheService for null still calls it.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playbackTask = null;
        }
    };

    /** The button used to start audio playback. */
    private ImageButton playButton;
    /** The button used to pause audio playback. */
    private ImageButton pauseButton;
    /** The text view for the current track title. */
    private TextView trackTitleView;
    /** The seek bar for the current audio track. */
    private SeekBar seekBar;
    /** The text view for the current position in the current track. */
    private TextView timeCurrentView;
    /** The text view for the total time of the current track. */
    private TextView timeTotalView;

    /** Blinks the current time while playback is paused. */
    private BlinkController blinkController = new BlinkController(new Runnable() {

        // Each run flips the current-time view between visible and invisible. blinkVisible says
        // which state the next run applies; it starts false, so the first run hides the time and
        // the second shows it again. How often it runs is up to BlinkController.
        @Override
        public final void run() {
            final TextView timeCurrentView = Audio562721.this.timeCurrentView;

            // Until setCurrentTime has looked up timeCurrentView, the view is null and
            // blinkVisible is not flipped either, so the pattern starts from the hidden state once
            // the view exists.
            if (timeCurrentView != null) {

                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /** True if the next blink step makes the current time visible. */
    private boolean blinkVisible = false;
    /** Posts work to the main thread. */
    private final Handler handler = new Handler();

    /** Updates the seek bar and current time every second while playing. */
    private Runnable positionUpdater = new Runnable() {

        // Runs on the seek bar's message queue and reschedules itself every 1000 milliseconds only
        // while the service reports playing, so pausing or stopping ends the chain. updateControls
        // starts it again.
        @Override
        public void run() {

            // Without a service there is nothing to poll, and returning here also ends the
            // rescheduling chain.
            if (audioService == null) {
                return;
            }

            SeekBar seekBar = Audio562721.this.seekBar;
            if (seekBar != null) {
                int position = audioService.getPosition();
                // getPosition gives -1 when no position is known. The seek bar then gets -1 as its
                // progress and the label shows "0:00" instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormat.format(position));
                }
                else {
                    seekBar.setProgress(position);

                    setCurrentTime("0:00");
                }

                // The delay is posted on the seek bar itself, so the update runs on the main
                // thread that owns the views.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /** The task that syncs the cache state of the playlist items. */
    private CacheSyncTask syncTask;

    /**
     * Builds the share text for an item. With title "T", album "A", artist "R" and year "Y" it
     * gives "T (A, R, Y)". Without the album it gives "T (R, Y)", with only a year "T (Y)", and
     * with none of the three just "T". When isRemote() is true, the url follows after one space. A
     * null or empty title uses the url alone. The result is always wrapped in
     * R.string.listening_to, also for a null item.
     */
    private String buildNowPlayingText(AudioItem item) {

        String nowPlayingText = "";

        if (item != null) {

            String title = item.title;

            // Without a title, only the uri is used; a null or empty uri leaves the text empty
            // before it is wrapped in R.string.listening_to.
            if (title == null || title.length() <= 0) {
                // No title, just link.
                String link = item.uri;
                if (link != null && link.length() > 0)
                    nowPlayingText = item.uri;
            }
            else {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses appear only when at least one of album, artist or year is
                // non-empty, and commas go only between the parts that are present. For example,
                // artist "R" and year "Y" without an album give " (R, Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    // Has some extra data fields.
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {

                        if (hasArtist) {
                            title += artist;

                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            title += year;
                        }
                    }

                    title += ")";
                }

                // Remote items get their uri after the text so that the shared message carries a
                // link to the stream.
                if (item.isRemote()) {

                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                nowPlayingText = title;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Ask user to allow saving to external storage, then set the ringtone, etc., after permission is
     * granted.
     *
     * @param type The request type: 1 for ringtone, 2 for notification sound, 3 for alarm sound.
     * @param trackIndex The index for the playlist item to set.
     */
    private void setAsWithPermission(final int type, final int trackIndex) {

        // The type and index are stored before any check, because the dialog callbacks,
        // onActivityResult and onRequestPermissionsResult all read them later instead of these
        // parameters. The value -1 in both fields means nothing is pending.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        // The type (1, 2 or 3) also serves as the permission request code, which is how
        // onRequestPermissionsResult maps a result back to the ringtone, notification or alarm
        // case.
        int result = ContextCompat.checkSelfPermission(Audio562721.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (result != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted.

            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio562721.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation first, then request the permission if the user agrees.

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    // One listener serves both buttons of showConfirmDialog. Only the positive
                    // button goes on to the permission request; the negative button and any other
                    // value clear the pending request.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is read from pendingPermissionType at click
                                // time, which holds the same value as type unless another request
                                // replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio562721.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    // Dismissing the explanation without a button press drops the pending request
                    // in the same way as Cancel.
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(Audio562721.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission has already been granted.

            switch (type) {

                // The menu codes map onto RingtoneManager types: 1 to TYPE_RINGTONE, 2 to
                // TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other type sets nothing.
                case 1: {
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // With permission already held, the work is done here, so the pending fields are
            // cleared at once instead of waiting for a permission result.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxExpiry The maximum age in milliseconds of the saved playlist.
     */
    private void loadPlaylist(long maxExpiry) {

        // The load request goes to the playlist manager service. The outcome comes back as one of
        // the broadcasts PlaylistManagerReceiver handles, where PLAYLIST_LOADED installs the saved
        // list and PLAYLIST_NOT_LOADED starts an expansion.
        Intent serviceIntent = new Intent("com.sampledev.aghanitorkia_2019.Audio562721.PlaylistManager.action.LOAD", null,
                Audio562721.this, Audio562721_PlaylistManager.class);

        serviceIntent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.FILENAME", "Audio562721_playlist.json");
        // onCreate and onRestart pass 86400000 milliseconds, which is 24 × 60 × 60 × 1000, one
        // day. onCreate passes 0 instead when the track info dialog is showing or its data was
        // being fetched.
        serviceIntent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxExpiry);

        startService(serviceIntent);
    }

    /**
     * Show the detailed track info.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

        // The task and item are cleared first, so onSaveInstanceState stops saving
        // GettingTrackInfo and the progress dialog's cancel listener finds no task left to cancel.
        trackInfoTask = null;
        trackInfoItem = null;

        // handler was created on the main thread while the activity was constructed, so the dialog
        // work posted here runs there, whichever thread the metadata listener calls from.
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {

                    // Cancel the current progress dialog.
                    removeDialog(3);

                    // File and asset lookups pass null metadata, and a stream whose url is not
                    // requested passes TrackMetadata.empty(); both cases show only the item title
                    // and leave the stream status section empty.
                    if (metadata == null || metadata == TrackMetadata.empty()) {

                        // No metadata available.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {

                        // The platform line separator is used for the breaks between the item
                        // title and the stream title, and between the status lines.
                        String lineSep = System.getProperty("line.separator");

                        // A non-empty stream title is put two lines below the item title, so the
                        // dialog shows the station name and then the song.
                        if (metadata.getTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Fill in shoutcast data.
                        trackInfoShoutcast = getString(metadata.online == 0 ? R.string.metadata_status_offline :
                                R.string.metadata_status_online) + lineSep;
                        // Each status line ends with a separator except the last, the bitrate, so
                        // the text has no trailing blank line.
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                metadata.uniqueListeners) + lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Artist, album and year are cleared on each display, so onPrepareDialog hides
                    // those three sections unless the fields are filled again.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // A new display starts scrolled to the top, and showingTrackInfo is set before
                    // showDialog so that onPrepareDialog fills in the views.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Make the dialog visible.
                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * The same click listener is passed for OK and Cancel, so callers tell the buttons apart by
     * the which argument; the cancel listener handles back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /** True if the cached file exists. */
    private boolean isCachedFileAvailable(String fileName) {
        // Gives false without a cache service or with a null or empty file name, before any file
        // system access is made.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Takes over the position and player state of the service playlist into the new playlist and
     * hands the new playlist to the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {

        // Both callers assign the new list to the playlist field before calling, so the isEqualTo
        // test below compares the service list with newPlaylist itself. When the service holds a
        // different list that is not the same as the new one, the method returns early and the
        // service keeps its own list.
        if (audioService != null && newPlaylist != null) {

            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null) {

                Playlist.prepare();

                if (!svcPlaylist.isEqualTo((Object) playlist)) {

                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only when the item at that index is the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list, first as an item and then by uri. For example, a track that is current
                    // at index 4 in the old list but sits at index 2 in the new one gives indexOf
                    // 2.
                    int svcIndex = svcPlaylist.getCurrentIndex();

                    if (svcIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(svcIndex), audioService.getCurrentItem())) {

                        AudioItem svcItem = audioService.getCurrentItem();
                        if (svcItem != null) {
                            svcIndex = newPlaylist.indexOf(svcItem);
                            if (svcIndex == -1) {
                                svcIndex = newPlaylist.indexOfUri(svcItem.uri);
                            }
                        }
                        else {
                            svcIndex = -1;
                        }
                    }

                    // isValidIndex filters out -1, so a current item missing from the new list
                    // leaves the new list's own index unchanged.
                    if (newPlaylist.isValidIndex(svcIndex)) {
                        newPlaylist.setCurrentIndex(svcIndex);
                    }
                }

                // The player state is copied whenever the service has a playlist, so the new list
                // shows the same playing or paused state as the old one.
                newPlaylist.playerState = audioService.getState();
            }

            // setPlaylist is also reached when the service has no playlist at all, so the new list
            // becomes the service list in that case too.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio562721_activity_title);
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
        // The parent is reachable according to the shared ActivityHelper, which is asked with the
        // "material" argument.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses for the system settings
     * screen. When write access is granted, the stored type and index go on to the storage
     * permission step; otherwise the pending request is dropped. Every result is also passed to
     * the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == 50) {

            // Returned from the write settings screen.

            if (canWriteSettings()) {

                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setAsWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes each control button by view id. Play hands the playlist to the service and starts its
     * play action; pause and stop send their actions; previous and next go to the service only
     * when it plays this playlist, and otherwise move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {

            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio562721.this, audioService.getClass());
                // Without a playlist, track index 0 is sent. The player type is always 0 from this
                // button, whatever was read into playerType in onStart.
                intent.putExtra("com.sampledev.aghanitorkia_2019.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        Audio562721.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio562721.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {

            // isPlayingCurrent is false whenever audioService is null, so the service branch never
            // runs without a service and the local branch also covers the unbound case.
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        Audio562721.this, audioService.getClass());
                startService(intent);
            }
            else {

                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {

            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        Audio562721.this, audioService.getClass());
                startService(intent);
            }
            else {

                if (playlist != null) {
                    // The move is recorded as a MANUAL advance; the adapter redraw then moves the
                    // highlight to the new current track.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {

            // Shuffle has two states here: SEQUENTIAL switches to SHUFFLE, and any other mode
            // switches back to SEQUENTIAL. The toast text is passed along so setShuffleMode shows
            // it.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                // Switch from sequential to shuffled play.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                // Switch from shuffled to sequential play.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {

            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap, with a
            // toast naming the new mode.
            switch (repeatMode) {
                case OFF:
                    // Switch from no repeat to repeat this track.
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    // Switch from repeating this to repeating all tracks.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    // Switch from repeating all tracks to not repeating.
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The menu item id carries the playlist position, as added by onCreateTrackContextMenu, and
     * the group id selects the action. Groups 1 to 4 and 6 come from that method, and groups 11 to
     * 19 are handled here as well. Every handled group returns true; unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemIndex = item.getItemId();

        // An item id of -1 carries no track position, so such items are left to the superclass.
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            case 1: { // Is the ringtone group.

                // Setting a sound needs two permissions in turn: first the right to write system
                // settings, through the settings screen, and then external storage, through
                // setAsWithPermission. A disabled option still counts as handled and returns true.
                if (ringtoneEnabled) {

                    if (canWriteSettings()) {
                        setAsWithPermission(1, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }

                    break;
                }

                break;
            }

            case 2: { // Is the notification sound group.

                if (notificationEnabled) {

                    if (canWriteSettings()) {
                        setAsWithPermission(2, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }

                    break;
                }

                break;
            }

            case 3: { // Is the alarm sound group.

                if (alarmEnabled) {

                    if (canWriteSettings()) {
                        setAsWithPermission(3, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }

                    break;
                }

                break;
            }

            // The share text is built with buildNowPlayingText. When it comes out empty, the app
            // name wrapped in R.string.listening_to is sent instead.
            case 4: { // Is the share group.

                if (shareEnabled) {

                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);

                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(Audio562721.this, appId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

                    break;
                }

                break;
            }

            // Download-and-play for a downloadable, non-live item. A PLAY intent for this index,
            // with the playlist id, the manager's action prefix, the title and a PendingIntent
            // that reloads the saved playlist, is handed to the cache service, which receives it
            // to start playback once the download is done.
            case 11: {

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        // Android treats PendingIntents with equal intents and equal request codes
                        // as the same one, and with flags 0 the first one's extras are kept, so
                        // each intent gets its own request code from IdGenerator.next() to keep
                        // each track's extras.
                        int requestCode = IdGenerator.next();

                        // The local copy refers to the same object as the field; it is tested for
                        // null again before its id is read.
                        Playlist playlist = this.playlist;

                        String trackTitle = audioItem.title;

                        Intent playIntent = new Intent("com.sampledev.aghanitorkia_2019.audio.action.PLAY",
                                null, Audio562721.this, AudioService.class);
                        playIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            playIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio562721_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.TITLE", trackTitle);
                        }

                        // The load intent lets the service reload the saved playlist file when it
                        // is started from the pending intent without this activity.
                        Intent loadIntent = Audio562721_PlaylistManager.buildLoadIntent(Audio562721.this, "Audio562721_playlist.json");
                        playIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio562721.this,
                                IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(Audio562721.this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {

                            // Without a connected cache service, the download is started with an
                            // intent whose AUTOPLAY flag and pending intent carry the same
                            // request.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            }
                            else {

                                // The cache service is not bound, so start it with an intent.
                                Intent startIntent = new Intent("com.example.aghanitorkia_2019.AudioCache.action.DOWNLOAD",
                                        null, Audio562721.this.getApplicationContext(), AudioCacheService.class);

                                startIntent.putExtra("com.example.aghanitorkia_2019.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("com.example.aghanitorkia_2019.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.example.aghanitorkia_2019.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(startIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(Audio562721.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            // Download only: the same download path as group 11, but with AUTOPLAY false and no
            // play intent attached.
            case 12: {

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        }
                        else {

                            // The cache service is not bound, so start it with an intent.
                            Intent startIntent = new Intent("com.example.aghanitorkia_2019.AudioCache.action.DOWNLOAD",
                                    null, Audio562721.this.getApplicationContext(), AudioCacheService.class);

                            startIntent.putExtra("com.example.aghanitorkia_2019.extra.FROM_URI", audioItem.uri);
                            startIntent.putExtra("com.example.aghanitorkia_2019.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                    }
                }

                break;
            }

            // Cancelling needs the connected cache service; without it the entry does nothing,
            // unlike download and delete, which fall back to intents.
            case 13: {

                if (playlist != null && cacheService != null) {

                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }

            // Both groups play the chosen row through playTrack, which sets the current index and
            // sends the play action.
            case 14:
            case 15: {
                playTrack(itemIndex);

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            // Pause acts only when the service holds this playlist and the row is its current
            // track; any other row is ignored. The start position and autoplay are reset before
            // the pause action is sent.
            case 16: {

                if (audioService != null && playlist != null) {

                    boolean playingCurrent = (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex));

                    if (playingCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audio562721.this, audioService.getClass());
                        startService(intent);

                        break;
                    }
                }

                break;
            }

            // Stop follows the same rule as pause: only the current track of the playlist the
            // service holds is stopped.
            case 17: {

                if (audioService != null && playlist != null) {
                    boolean playingCurrent = (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex));

                    if (playingCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio562721.this, audioService.getClass());
                        startService(intent);

                        break;
                    }
                }

                break;
            }

            // Restart from the beginning. For the current track the player seeks to 0 and the
            // cache progress is reset; for any other row only the cache progress is reset, which
            // needs the cache service. The list is redrawn only when something changed.
            case 18: {

                if (audioService != null && playlist != null) {
                    boolean playingCurrent = (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex));

                    boolean cacheChanged = false;

                    if (playingCurrent) {
                        // Set the current track to start at the beginning.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemIndex), 0);
                        }
                        cacheChanged = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemIndex), 0);
                        cacheChanged = true;
                    }

                    if (cacheChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }

                break;
            }

            // Delete a cached copy, directly through the connected cache service or, without one,
            // with a DELETE intent for the item's uri.
            case 19: {

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null) {

                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            // The cache service is not bound, so start it with an intent.
                            Intent deleteIntent = new Intent("com.example.aghanitorkia_2019.AudioCache.action.DELETE",
                                    null, Audio562721.this.getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.example.aghanitorkia_2019.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }

                break;
            }

            // Track info is fetched in two steps: the item is stored in trackInfoItem and the
            // progress dialog is shown, and onPrepareDialog for dialog 3 then starts the fetch.
            // trackInfoItem is also saved in onSaveInstanceState, so a recreated activity keeps
            // the request.
            case 6: { // Is the track info group.

                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null) {

                        audioItem.type.isLiveStream();

                        trackInfoItem = audioItem;
                        // Display the progress dialog while getting the track info.
                        showDialog(3);
                    }
                }

                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * The recycler view is used below without a null check, so the layout chosen in
     * setContentView() must already be in place once super.onCreate returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // broadcastManager is set here because onStart and onStop use it to register and
        // unregister the three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio562721_activity_title);

        // Inflate the music controls from the stub into layout.
        ViewStub stub = findViewById(R.id.music_controls);
        // The music controls are inflated into the stub. With NO_ID the inflated root keeps the id
        // from the music_controls layout instead of taking the stub's id.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);

            if (stub.inflate() == null) {
                // If inflate failed hide the stub.
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is wired to onClick only when it exists in the layout. The play and pause
        // buttons are stored in fields because updatePlayPauseButtons switches between them.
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
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(Audio562721.this);
        recyclerView.setLayoutManager(layoutManager);

        // The app id is looked up once and later used to name the app in share texts that would
        // otherwise be empty.
        if (appId == -1) {
            appId = AppInfo.getAppId(this);
        }

        boolean trackInfoActive = false;

        // The keys read here must match those written in onSaveInstanceState. A saved
        // GettingTrackInfo item means a fetch was running, which counts as active track info when
        // the refresh age is chosen below.
        if (savedInstanceState != null) {

            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;

            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoActive = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title is shown again at once, before the service connects and replaces it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack defaults to -1, meaning no track, and is used once, by onServiceConnected
        // or refreshList, whichever handles it first.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;

        // While the manager is not loading, the resource arrays decide the mode. An expandable
        // list gets a refresh action and a load with a one-day limit, or with 0 while track info
        // is active. A static list is built here from the four arrays, with the stored modes and
        // the class name as its id.
        if (!Audio562721_PlaylistManager.isLoading(this)) {

            playlistExpandable = playlistNeedsExpanded();

            // Schedule a playlist load if it's not being loaded and is expandable.
            if (playlistExpandable) {
                needRefreshAction = true;

                long refreshAge = (!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);

                loadPlaylist(refreshAge);
            }
            else {

                // The name and id set here are the same ones expandPlaylist uses, so both kinds of
                // list count as this activity's playlist when compared with the service list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.name = "Audio562721/playlist_1002373_874324_562721";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio562721_track_files, R.array.Audio562721_track_titles,
                        R.array.Audio562721_track_descriptions, R.array.Audio562721_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // getClass().getName() yields the full class name, for this class
                // com.obneren.aghanitorkia_2019.Audio562721. expandPlaylist builds its list with
                // the same name and id.
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else {

            // With a load already running, a fresh start works out the expandable flags again,
            // while a recreated activity keeps the values it just restored. A running expansion
            // restarts the refresh indicator, which waits for the options menu when the refresh
            // item does not exist yet.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = playlistNeedsExpanded();
            }

            if (Audio562721_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is recorded in lastRotation.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyColors for the toolbar theme's contrast color. onToolbarSwatchReady calls
        // it again with the title color once the swatch is known.
        applyColors(-1);
    }

    /**
     * Dialog 2 shows the track info and dialog 3 shows progress while it is fetched. Dialogs
     * opened with showDialog are managed by the platform and are recreated after a configuration
     * change, which calls this method and onPrepareDialog again with the fields restored in
     * onCreate.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            case 2: {
                // The inflated view is kept in a field because onPrepareDialog fills its children
                // and onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(Audio562721.this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(Audio562721.this)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog with OK or by cancelling clears
                                // showingTrackInfo, so the next onSaveInstanceState stores false
                                // and the scroll position is no longer saved.
                                showingTrackInfo = false;
                            }

                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;
                            }

                        }).create();
            }

            // The progress dialog is indeterminate because the metadata tasks report no progress.
            case 3: {

                ProgressDialog progressDialog = new ProgressDialog(Audio562721.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        // Cancel the currently running task and remove the current item.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * The share item is either pinned to the action bar or removed. The refresh item exists only
     * when needRefreshAction is set; its reference is captured then, and an animation that was
     * requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // startRefreshAnimation needs refreshItem, which only exists from this point on, so
        // earlier requests set startProgressWhenReady and are resumed here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * A null playlist or an invalid position gives an empty menu. Each entry is added with the
     * position as its item id and a group number that onContextItemSelected maps to an action: 6
     * for info, 1 for ringtone, 2 for notification, 3 for alarm and 4 for share.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {

        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs a phone radio as well as the enabled flag, since
        // hasPhoneService is false on devices whose phone type is NONE.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.show(this, layout);
    }

    /**
     * A running metadata task is cancelled and the service reference is dropped here; the service
     * itself is unbound in onStop.
     */
    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * ok marks items handled here. The shuffle items set ok to false after handling them, so they
     * are also passed to the superclass, as are the repeat items when there is no playlist, and
     * any unknown id.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ok = true;

        final int optionsMenuItemId = item.getItemId();

        switch (optionsMenuItemId) {

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // The list position is saved before the expansion, so refreshList can scroll back to
            // it when the expanded list arrives.
            case R.id.refresh: {

                // Save the current list position.
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // The service's now-playing text is preferred unless it is empty or equals the
            // no-track text, with the uri appended for remote items. Without a service track, the
            // playlist's current item is used. If both give nothing, for example a service track
            // with an empty title that is not remote, the app name is shared instead.
            case R.id.share: {
                String nowPlayingText = "";
                String title;

                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {

                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += audioItem.uri;
                    }
                }
                else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {

                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(audioItem);
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(Audio562721.this, appId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
            }

            // Repeat modes are set only when a playlist exists; without one the item goes to the
            // superclass.
            case R.id.repeat_mode_all: {

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    ok = false;
                }
                break;
            }

            case R.id.repeat_mode_off: {

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    ok = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    ok = false;
                }
                break;
            }

            case R.id.shuffle_mode_off: {

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                ok = false;
                break;
            }

            case R.id.shuffle_mode_on: {

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                ok = false;
                break;
            }

            // Stop goes to the service whether or not it plays this activity's playlist.
            case R.id.stop: {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio562721.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            default: {
                ok = false;
                break;
            }
        }

        if (!ok) {

            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }

        return true;
    }

    /**
     * The list position is saved on every pause, so refreshList can scroll back to it after a
     * restart or a new expansion.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();

        retainingConfig = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; each section's heading, divider and text are
     * shown together only when its text is non-empty. Dialog 3 starts the fetch for trackInfoItem:
     * a new stream url goes to DownloadManager, a stream url equal to lastBadStreamUrl shows empty
     * metadata, an asset goes to AssetMetadataTask and any other item goes to FileMetadataTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            if (showingTrackInfo && trackInfoView != null) {
                // Fill in the details view.
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {

                    // A missing title is replaced with the track_has_no_title text, so the title
                    // view is never blank.
                    String title = trackInfoTitle;

                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }

                    titleText.setText(title);
                }

                // Set the artist string.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream data and description follow the same pattern: with
                // text, the heading, divider and text view are made visible; otherwise all three
                // are removed from the layout with GONE.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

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
                else {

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

                // Set the album string.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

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
                else {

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

                // Set the year string.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {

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
                else {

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

                // Set the SHOUTcast data string.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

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
                else {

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

                // Set the description string.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scroll to the previous (or default) position.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        // The scroll is posted so it runs after the dialog has been laid out;
                        // before layout the scroll view has no content height to scroll into. The
                        // position is 0 for a new display or the value restored after a
                        // configuration change.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {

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
        } // Is a track info dialog.
        else if (id == 3) {

            // The item is read once into a final local so the listeners below keep it even if
            // trackInfoItem is cleared meanwhile.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {

                if (audioItem.type.isLiveStream()) {

                    // A url equal to lastBadStreamUrl is not requested again; the dialog then shows
                    // with empty metadata.
                    if (isNewUrl(audioItem.uri)) {
                        // Get the stream metadata for a new url.
                        trackInfoItem = audioItem;

                        DownloadManager.DownloadListener listener = new DownloadManager.DownloadListener() {

                            @Override
                            public void onMetadata(TrackMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }
                        };

                        // The task is stored so that cancelling the progress dialog or destroying
                        // the activity can cancel it.
                        DownloadManager task = new DownloadManager(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                    else {
                        // Show the track info with no metadata.
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                }
                else {

                    // This is not a stream.

                    trackInfoItem = audioItem;

                    // The listener ignores the TrackInfo it receives and calls showTrackInfo with
                    // null metadata, so for files and assets the dialog shows the item title and
                    // description.
                    TrackInfoCallback listener = new TrackInfoCallback() {

                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(audioItem, null);
                        }
                    };

                    // An asset path is prefixed with the playlist folder when there is one: folder
                    // "music" and uri "a.mp3" open "music/a.mp3", while a null or empty folder
                    // opens "a.mp3".
                    if (audioItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String fileName = audioItem.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            String filePath = (folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName);

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio562721.this, audioItem.uri, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        FileMetadataTask task = new FileMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else {

                // Without an item there is nothing to fetch. The removal is posted so that
                // showDialog finishes before the dialog is removed.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Each time the menu opens, the checked shuffle and repeat entries are set from the stored
     * modes, so the menu reflects changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Set the correct shuffle mode in the menu item.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {

            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {

                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        // Set the correct repeat mode in the menu item.
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {

            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {

                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from setAsWithPermission. An empty result array means the
     * request was cancelled, which sets nothing. The pending fields are cleared afterwards in
     * every case, including request codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {

            case 1: {
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * After coming back from the stopped state, an expandable playlist follows the manager's
     * stored status: EXPANDED expands again, SAVED reloads the saved file with a one-day limit,
     * and any other status leaves the current list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdHelper.refresh();

            PlaylistStatus status = Audio562721_PlaylistManager.readStatus(Audio562721.this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // retainingConfig is set when the activity hands over a non-configuration instance, and
        // onPause clears it again.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here are the ones onCreate reads back. GettingTrackInfo is written only
     * while a fetch is pending, so its presence alone tells onCreate that track info was being
     * requested.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            // Track info is being requested for this item.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadStreamUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // If showing track info, save the scroll position of the dialog.
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll position is read from the live dialog view only while the info is
            // showing; otherwise the key is left out and onCreate falls back to 0.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * The player type preference is read on every start. The playback service is bound unless a
     * bind is live or pending, each receiver is registered once, since onStop sets them back to
     * null, and the controls are refreshed from whatever state the service is in.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(Audio562721.this);

        // serviceBinding prevents a second bindService while the first connection is pending. Both
        // flags are reset in onStop.
        if (!serviceBound && !serviceBinding) {

            serviceBinding = true;

            // Bind the playback service.
            Intent intent = new Intent("com.sampledev.aghanitorkia_2019.audio.action.START", null, Audio562721.this,
                    AudioService.class);
            intent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the result arrives in
            // playbackConnection.onServiceConnected.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The playback receiver listens for state, now-playing text, position, track and error
        // broadcasts from the service.
        if (playbackReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.sampledev.aghanitorkia_2019.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.sampledev.aghanitorkia_2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.sampledev.aghanitorkia_2019.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.sampledev.aghanitorkia_2019.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.sampledev.aghanitorkia_2019.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playbackReceiver = new AudioServiceReceiver();

            if (playbackReceiver != null) {
                broadcastManager.registerReceiver(playbackReceiver, intentFilter);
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

        // The playlist receiver gets the manager's load, expand, save and error results, which is
        // how loadPlaylist and expandPlaylist report back.
        if (playlistReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.sampledev.aghanitorkia_2019.Audio562721.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.sampledev.aghanitorkia_2019.Audio562721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.sampledev.aghanitorkia_2019.Audio562721.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.sampledev.aghanitorkia_2019.Audio562721.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.sampledev.aghanitorkia_2019.Audio562721.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateControls();
    }

    /**
     * An expandable playlist is saved unless a save is already running. The cache sync is
     * cancelled, the service is unbound, all three receivers are removed, and the cached title and
     * seek bar views are dropped so that later calls look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the current playlist.
        if (playlistExpandable) {

            boolean isSaving = Audio562721_PlaylistManager.isSaving(this);

            if (!isSaving) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // unbindService is also called while the bind is still pending, which withdraws a bind
        // request that has not connected yet.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (playbackReceiver != null) {
            broadcastManager.unregisterReceiver(playbackReceiver);
            playbackReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A primary color of -1 means no swatch color, and the controls keep their background. The
     * title text color is passed on so the buttons and times match it, with -1 falling back to the
     * theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleTextColor) {

        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative indexes are ignored; any other index goes through playTrack, which also checks that
     * the adapter has an item there.
     */
    @Override
    public final void onTrackClick(int index) {

        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The broadcast receiver for broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Checks the cache state of the playlist items against the cache service and the player. */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /** The activity whose playlist is checked. */
        Audio562721 activity;

        /**
         * doInBackground reads the activity's playlist and services from the background thread,
         * and activity must be set before the task runs, because it is used without a check. With
         * a service the loop also mirrors the player state onto the tracked items; without one
         * only the downloaded files are checked.
         */
        @Override
        protected final Boolean doInBackground(Void... notNeeded) {

            boolean cacheUpdated = false;

            if (activity.playlist != null && activity.cacheService != null) {

                // Network availability is read once per run and decides whether queued items are
                // downloaded.
                boolean networkAvailable = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {

                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // With another playlist in the service, AudioItem.empty() stands in for the
                    // current item. The playing-track step at the end of the loop is also guarded
                    // by playingPlaylist.
                    AudioItem playingItem = (playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int playlistSize = activity.playlist.size();

                    // The loop checks isCancelled on each item, so the cancel from onStop ends it
                    // early.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {

                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem == null) {
                            continue;
                        }

                        String url = trackItem.uri;

                        boolean isThisTrackPlaying = trackItem.matches(playingItem);

                        // Only urls the cache service tracks have a CacheItem to correct;
                        // untracked tracks are still checked below against the playing item.
                        if (activity.cacheService.isTracked(url)) {

                            CacheItem itemInfo = activity.cacheService.getItem(url);

                            // A downloaded flag whose file is gone is cleared. A DOWNLOADED state
                            // without the flag is set to downloaded when the file exists and to
                            // NONE when it does not. Both cases count as a change.
                            if (itemInfo.downloaded) {

                                boolean fileAvailable = activity.isCachedFileAvailable(itemInfo.fileName);

                                if (!fileAvailable) {
                                    activity.cacheService.setDownloaded(url, false);
                                    cacheUpdated = true;
                                }
                            }
                            else if (itemInfo.state == CacheItem.CacheState.DOWNLOADED) {

                                boolean fileAvailable = activity.isCachedFileAvailable(itemInfo.fileName);

                                if (fileAvailable) {
                                    activity.cacheService.setDownloaded(url, true);
                                }
                                else {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }

                                cacheUpdated = true;
                            }

                            CacheItem.CacheState trackState = itemInfo.state;

                            // Queued items are downloaded only while downloads are allowed and
                            // only when they are downloadable and not live streams.
                            if (networkAvailable && trackState == CacheItem.CacheState.QUEUED) {

                                if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                    activity.cacheService.download(trackItem.uri);
                                }
                            }
                            else if (trackState == CacheItem.CacheState.PLAYING || trackState == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING state on a track that the service is not
                                // playing from this playlist is set to STOPPED.
                                if (!playingPlaylist || !isThisTrackPlaying) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }
                        }

                        // See if the current track is playing in the service player.
                        if (playingPlaylist && isThisTrackPlaying) {

                            // The playing track gets STREAMING or PLAYING depending on the
                            // service, or PAUSED when the service is paused. A stopped service
                            // leaves the state unchanged.
                            if (activity.audioService.isPlaying()) {

                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                }

                                cacheUpdated = true;
                            }
                            else if (activity.audioService.isPaused()) {

                                activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                cacheUpdated = true;
                            }
                        }
                    }
                }
                else {
                    // The service is not bound, so only check the downloaded files.

                    int playlistSize = activity.playlist.size();

                    // Without a bound playback service only the file checks run, so playing states
                    // are left as the cache service has them.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {

                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem == null) {
                            continue;
                        }

                        String url = trackItem.uri;

                        if (activity.cacheService.isTracked(url)) {

                            CacheItem itemInfo = activity.cacheService.getItem(url);

                            if (itemInfo.downloaded) {

                                boolean fileAvailable = activity.isCachedFileAvailable(itemInfo.fileName);

                                if (!fileAvailable) {
                                    activity.cacheService.setDownloaded(url, false);
                                    cacheUpdated = true;
                                }
                            }
                            else if (itemInfo.state == CacheItem.CacheState.DOWNLOADED) {

                                boolean fileAvailable = activity.isCachedFileAvailable(itemInfo.fileName);

                                if (fileAvailable) {
                                    activity.cacheService.setDownloaded(url, true);
                                }
                                else {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }

                                cacheUpdated = true;
                            }
                        }
                    }
                }
            }

            return cacheUpdated;
        }

        @Override
        protected final void onCancelled() { }

        /**
         * The list is redrawn only when the run finished without being cancelled and changed at
         * least one item.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {

            // Refresh the list if the cache state of any item changed.
            if (!isCancelled() && changed) {

                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The broadcast receiver that receives data from a service that sets ringtones, notification sounds, etc.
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

    /** The broadcast receiver for broadcasts from the playlist manager. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * PLAYLIST_LOADED and PLAYLIST_EXPANDED install the manager's current playlist with the
         * stored modes, sync it with the service and redraw. PLAYLIST_NOT_LOADED starts an
         * expansion from the resource arrays. An ERROR broadcast stops the refresh indicator only
         * for failed expansions.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.sampledev.aghanitorkia_2019.Audio562721.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // True if the service should get the new playlist.
                boolean serviceTakesPlaylist = true;

                // Java binds && tighter than ||, so serviceTakesPlaylist ends false only when there is no
                // service, or when the service holds a playlist that is not this one. A service
                // with no playlist yet still counts, and it receives the loaded list further down.
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    // The decision is made against the old playlist, before the field is replaced
                    // below.
                    serviceTakesPlaylist = false;
                }

                // The stored modes are read before the swap and copied onto the loaded list, so
                // the preferences win over the modes saved with the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist loaded by the playlist manager.
                Playlist managerPlaylist = Audio562721_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {

                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The sync carries the service's current track and player state into the
                    // loaded list before the list is drawn.
                    syncWithServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded list is saved straight away, with its position and the
                    // stored modes.
                    savePlaylist();

                    // serviceTakesPlaylist can only be true when audioService is not null, so this
                    // call needs no further check.
                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    // When the service plays this list and is paused, the time starts blinking, as
                    // it would after a Paused broadcast.
                    if (audioService != null && isPlayingCurrent()) {

                        if (audioService.getState() == AudioService.PlayerState.Paused) {

                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else if ("com.sampledev.aghanitorkia_2019.Audio562721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Expand the existing list of files into a playlist.
                expandPlaylist();
            }
            else if ("com.sampledev.aghanitorkia_2019.Audio562721.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // True if the service should get the new playlist.
                boolean serviceTakesPlaylist = true;

                // Same flow as PLAYLIST_LOADED but without a save here, since expandPlaylist asks
                // the manager to save after expanding. The refresh indicator is stopped even when
                // the manager has no playlist.
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceTakesPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist expanded by the playlist manager.
                Playlist managerPlaylist = Audio562721_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {

                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.sampledev.aghanitorkia_2019.Audio562721.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.sampledev.aghanitorkia_2019.Audio562721.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status name is turned back into a PlaylistStatus with valueOf, which throws
                // IllegalArgumentException for a name that is not a constant of that enum.
                // ERROR_LOADING and ERROR_SAVING change nothing on screen.
                String statusName = intent.getStringExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.STATUS");
                if (statusName != null) {

                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /** The broadcast receiver for broadcasts from the playback service. */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Broadcasts are ignored unless the service plays this activity's playlist;
         * isPlayingCurrent is also false without a service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only update the user interface if the playlist is the current one.
            if (!isPlayingCurrent()) {
                return;
            }

            if ("com.sampledev.aghanitorkia_2019.broadcast.STATE_CHANGED".equals(action)) {

                // Update the state of the player.
                String stateText = intent.getStringExtra("com.sampledev.aghanitorkia_2019.extra.STATE");
                intent.getIntExtra("com.sampledev.aghanitorkia_2019.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name, so the service must send a
                // PlayerState constant name in the STATE extra.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);

                switch (state) {

                    // Playing refreshes all controls, which also restarts the position updater,
                    // shows the pause button and stops the blinking.
                    case Playing: {

                        updateControls();

                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }

                    case Paused: {

                        updatePlayPauseButtons(false);

                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }

                    // Preparing shows the new track's title and the pause button, and sets the
                    // position back to 0 before the new duration is known.
                    case Preparing: {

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
                    }

                    case Stopped: {

                        // The seek bar is looked up again here because onStop sets the field to
                        // null.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlink();

                        // Stopping blanks the title unless it already shows the no-track text, so
                        // a finished track's name does not stay on screen.
                        final String noTrack = getString(R.string.no_track);

                        // If the title is not saying "no track" then set the title to empty.
                        if (statusText != null && !statusText.equals(noTrack)) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                // Every state change redraws the list, so the row highlights follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } // Is a state change.
            else if ("com.sampledev.aghanitorkia_2019.broadcast.POSITION_CHANGED".equals(action)) {

                // Update the progress bar.
                if (seekBar != null) {

                    int newPosition = intent.getIntExtra("com.sampledev.aghanitorkia_2019.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormat.format(newPosition));
                }
            } // Play position has changed.
            else if ("com.sampledev.aghanitorkia_2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // An empty text shows the no-track message. While the service is stopped, a
                // non-empty text is blanked unless the title currently shows the no-track text,
                // which matches the Stopped handling above.
                String nowPlayingText = intent.getStringExtra("com.sampledev.aghanitorkia_2019.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // Set the title text.
                    setTrackTitle(getString(R.string.no_track));
                }
                else {

                    if (audioService != null) {

                        if (audioService.getState() == AudioService.PlayerState.Stopped) {

                            // If the title is not saying "no track" then set the title to empty.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);
                }
            } // The now playing text has changed.
            else if ("com.sampledev.aghanitorkia_2019.broadcast.TRACK_CHANGED".equals(action)) {

            } // A new track is playing.
            else if ("com.sampledev.aghanitorkia_2019.broadcast.ERROR".equals(action)) {

                // Errors replace the track title; a broadcast without a message changes nothing.
                String errorText = intent.getStringExtra("com.sampledev.aghanitorkia_2019.extra.ERROR_MESSAGE");

                if (errorText != null) {
                    // Set the error message.
                    setTrackTitle(errorText);
                }
            } // There is an error playing the track.
        }
    }

    /**
     * Updates the seek bar, the times, the title and the play/pause buttons from the playback service.
     */
    private void updateControls() {

        // The seek bar is looked up on every call, because onStop sets the field to null.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null && isPlayingCurrent()) {

                seekBar.setEnabled(true);

                // With a track, the seek bar spans the duration and the title is set when none is
                // known or it shows the no-track text. A position or duration of -1 is shown as
                // "0:00", and the position updater starts only while playing.
                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    String currentTime;

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormat.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }

                    setCurrentTime(currentTime);

                    int duration = audioService.getDuration();
                    String durationText = (duration != -1 ? TimeFormat.format(duration) : "0:00");

                    setTotalTime(durationText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. Drags seek the player only
                // while this playlist is in the service, but the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (fromUser && audioService != null) {

                            if (isPlayingCurrent()) {
                                // The playlist is current.
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Without a service, or while it plays another playlist, the controls show an
                // empty, disabled player with the no-track title, and the list is redrawn to drop
                // any highlight.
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

    /**
     * The playlist cursor moves before the adapter check, so an index the adapter has no item for
     * still changes the current index but starts nothing. A valid track sends the activity
     * playlist to the service and starts its play action for that index.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Check for a valid track.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(index) : null);
        if (audioItem == null) {
            return;
        }

        // Update the audio service playlist.
        if (audioService != null) {

            // Send the current playlist up to the service.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio562721.this, audioService.getClass());
            intent.putExtra("com.sampledev.aghanitorkia_2019.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached title view makes setTrackTitle look it up again on the next
            // update.
            trackTitleView = null;

            // The same play intent is used for the bind when no connection exists yet; otherwise
            // the controls are refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;

                // Bind the service to this activity so we can update the seek bar.
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }

    /**
     * An empty playlist with the same name, source, modes and id as the static list becomes the
     * manager's current playlist, and the manager is given the four resource arrays and the file
     * name to expand it into, saving after expanding. The result arrives as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist() {

        Intent serviceIntent = new Intent("com.sampledev.aghanitorkia_2019.Audio562721.PlaylistManager.action.EXPAND", null,
                Audio562721.this.getApplicationContext(), Audio562721_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Audio562721/playlist_1002373_874324_562721";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();

        Audio562721_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio562721_track_files);
        serviceIntent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio562721_track_titles);
        serviceIntent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio562721_track_descriptions);
        serviceIntent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio562721_track_types);

        serviceIntent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.FILENAME", "Audio562721_playlist.json");
        serviceIntent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        startRefreshAnimation();
    }

    /**
     * Shows the playlist in the list view and starts a pending track if the
     * player is stopped, or paused on another playlist.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with the row layout; later calls only swap in the current
        // playlist, which keeps the adapter instance the other methods cast and update.
        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(Audio562721.this, this, Audio562721.this, playlist,
                    R.layout.audio_list_row_audio562721));
        }
        else {
            PlaylistAdapter adapter =  (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Scroll to the last saved position of the list.
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        // getPreferences(MODE_PRIVATE) is the activity's own private file. listIndex is
        // written by saveListPosition and defaults to 0.
        if (preferences != null) {
            // listIndex is the first fully visible row from saveListPosition and defaults to 0, so
            // a first run opens at the top.
            int itemIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }

        if (playlist != null && audioService != null) {

            boolean samePlaylist = false;

            // A pending track starts only when the service is stopped, or paused on another
            // playlist. For example, with autoPlayTrack 3 and the service paused on this same
            // list, nothing starts, but autoPlayTrack is still reset to -1, so the request is
            // dropped.
            if (autoPlayTrack >= 0) {

                final int itemIndex = autoPlayTrack;
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // A pending track starts only when the service is stopped, or is paused on
                // another playlist. Otherwise whatever the service is doing is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(itemIndex);
                }

                autoPlayTrack = -1;
            }
            else if (startPlaybackPending) {

                samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // With nothing pending there is nothing to clear, so the method returns before
                // startPlaybackPending is reset.
                return;
            }

            startPlaybackPending = false;
        }
    }

    /**
     * The shuffle and repeat modes live in this named preferences file, while the list position
     * uses the activity's own preferences from getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.sampledev.aghanitorkia_2019.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF. valueOf throws for an unknown name and does not return
     * null, so the fallbacks to the playlist, the service and OFF are reached only when getPrefs
     * gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        if (mode == null) {

            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        if (mode == null) {

            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * The first completely visible row is stored, or 0 when none is fully visible, together with
     * the playlist's player state and current index. commit writes synchronously, so the value is
     * on disk before the activity goes further in pausing.
     */
    private void saveListPosition() {

        // Save the list position, the player state and the current track.
        if (layoutManager != null) {

            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {

                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True if this activity's playlist is the one in the playback service.
     */
    private boolean isPlayingCurrent() {

        // Both the service and the playlist must exist; callers rely on a true result to mean
        // audioService is not null.
        if (audioService != null && playlist != null) {

            Playlist svcPlaylist = audioService.getPlaylist();

            return playlist.isSameAs(svcPlaylist);
        }

        return false;
    }

    private static String getEventName() {
        // "Audio".toLowerCase() plus "_event" gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts. Any other type throws
     * IllegalArgumentException; setTrackAs is called only with the three TYPE constants.
     */
    private String getRingtoneLabel(int type) {

        int labelId = 0;

        switch (type) {

            case RingtoneManager.TYPE_RINGTONE: {
                labelId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                labelId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                labelId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(labelId);
    }

    private boolean hasPhoneService() {

        // A device without a TelephonyManager is treated as having phone service, so the ringtone
        // entry is offered there.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null) {
            int phoneType = manager.getPhoneType();

            // Assume phones have service but tablets do not.
            return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        else {
            return true;
        }
    }

    /**
     * Starts the refresh indicator if the refresh item exists, otherwise
     * marks it to start when the options menu is created.
     */
    private void startRefreshAnimation() {

        // The refresh item only exists after onCreateOptionsMenu; until then the request is
        // remembered in startProgressWhenReady and that method starts the animation.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the refresh indicator if the refresh item exists.
     */
    private void stopRefreshAnimation() {

        // startProgressWhenReady is cleared even without a refresh item, so a later menu creation
        // does not start an animation that was already stopped.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * The pause button is shown only when show is true and the service plays this activity's
     * playlist; otherwise the play button is shown. Exactly one of the two is visible after each
     * call.
     */
    private void updatePlayPauseButtons(boolean show) {

        boolean isPlaying = (show && isPlayingCurrent());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {

            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {

            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A title color of -1 uses the contrast color of the toolbar theme when that theme resolves,
     * and otherwise keeps the previous accentColor. The inactive color starts as the accent and is
     * replaced by the theme's indicator color when the theme resolves.
     */
    private void applyColors(int titleTextColor) {

        if (titleTextColor == -1) {

            int toolbarTextTheme = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);

            if (toolbarTextTheme != 0) {
                // Use the default toolbar text color.
                accentColor = ThemeAttrs.getContrastColor(ThemeAttrs.getTheme(this, toolbarTextTheme));
            }
        }
        else {
            accentColor = titleTextColor;
        }

        inactiveColor = accentColor;

        int toolbarTextTheme = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);

        if (toolbarTextTheme != 0) {
            final int indicatorColor = ThemeAttrs.getIndicatorColor(ThemeAttrs.getTheme(this, toolbarTextTheme), accentColor);
            inactiveColor = indicatorColor;
        }

        // Buttons and both time labels use the accent color, while the shuffle and repeat
        // indicators start in the inactive color until their update methods tint them by mode.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) title.setTextColor(accentColor);
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) time.setTextColor(accentColor);

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        time = (TextView) findViewById(R.id.time_total);
        if (time != null) time.setTextColor(accentColor);
    }

    /**
     * Ask android to start a service to set the selected media as a ringtone, notification sound, or alarm sound,
     * depending on the set type parameter.
     *
     * @param trackIndex The index for the playlist item to set.
     * @param setType  The type to set: 1 for ringtone, 2 for notification sound, 4 for alarm sound.
     */
    private void setTrackAs(final int trackIndex, final int setType) {

        // "mounted" is the value of Environment.MEDIA_MOUNTED, the state in which external storage
        // can be read and written.
        if (!"mounted".equals(Environment.getExternalStorageState())) {

            // Show an error toast and do not set the item.
            String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(setType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {

            AudioItem clickedItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);

            if (clickedItem != null) {

                if (clickedItem.type.isLiveStream()) {
                    // Show an error toast and do not set the item.
                    String text = getString(R.string.unable_to_set_live_stream, getRingtoneLabel(setType));
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneService() && setType == RingtoneManager.TYPE_RINGTONE) {
                    // Show an error toast and do not set the item.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.sampledev.aghanitorkia_2019.SetRingtoneService.AUDIO_ITEM", clickedItem);
                intent.putExtra("com.sampledev.aghanitorkia_2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.sampledev.aghanitorkia_2019.SetRingtoneService.RINGTONE_TYPE", setType);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both modes use the same shuffle icon, and the mode is shown only by color: SHUFFLE in the
     * accent color, SEQUENTIAL in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {

            final int shuffleIcon = R.drawable.ic_shuffle_black_24dp;
            int checkColor;

            switch (mode) {

                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(shuffleIcon));
                    checkColor = inactiveColor;
                    break;
                }

                case SHUFFLE: {
                    checkColor = accentColor;
                    break;
                }

                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(shuffleIcon));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleIndicator.setColorFilter(checkColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The activity list is reshuffled on every switch to SHUFFLE. The service list is reshuffled
     * only when its order differs from the activity list, so when both fields refer to the same
     * Playlist object the list is not shuffled a second time, as long as hasSameOrder reports
     * equal order for it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (svcPlaylist != null) {

            svcPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true)) {
                svcPlaylist.shuffle();
            }
        }

        // Set the indicator icon.
        updateShuffleIndicator(mode);

        // Save the state in shared preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // The stored name is what getShuffleMode reads, so the mode survives restarts and
                // is copied onto loaded playlists.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF uses the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the accent
     * color, and ALL_TRACKS the repeat icon in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {

            final int repeatIcon = R.drawable.ic_repeat_black_24dp;
            int checkColor;

            switch (mode) {

                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(repeatIcon));
                    checkColor = inactiveColor;
                    break;
                }

                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    checkColor = accentColor;
                    break;
                }

                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(repeatIcon));
                    repeatIndicator.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    checkColor = accentColor;
                    break;
                }

                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(repeatIcon));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatIndicator.setColorFilter(checkColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service, to the activity playlist and to preferences. A null or empty
     * toast text, as passed from the options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Set the indicator icon.
        updateRepeatIndicator(mode);

        // Save the state in shared preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The view is looked up lazily, so calls made before the controls exist are skipped without
     * error.
     */
    private void setCurrentTime(String text) {

        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Stopping needs the time view to be known; the view is then left visible, whichever half of
     * the blink was showing.
     */
    private void stopBlink() {

        if (blinkController != null) {

            final TextView currentView = timeCurrentView;

            if (currentView != null) {

                blinkController.stop();
                currentView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setTotalTime(String timeText) {

        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }

    /**
     * statusText is kept even when no title view exists; it is saved in onSaveInstanceState and
     * compared with the no-track text by the broadcast handlers and updateControls.
     */
    private void setTrackTitle(String title) {

        // Keep the title so it can be compared and saved.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queuing several
     * toasts.
     */
    private void showToast(String text) {

        if (text != null && text.length() > 0) {

            if (toast == null) {

                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist() {

        // The manager saves the playlist set as its current one, so that is assigned before the
        // SAVE request starts the service.
        Intent saveIntent = new Intent("com.sampledev.aghanitorkia_2019.Audio562721.PlaylistManager.action.SAVE", null,
                Audio562721.this, Audio562721_PlaylistManager.class);

        saveIntent.putExtra("com.sampledev.aghanitorkia_2019.PlaylistManager.extra.FILENAME", "Audio562721_playlist.json");

        Audio562721_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Decided from the track type and file arrays; onCreate uses the result to choose between
     * loading through the manager and building the list directly.
     */
    private boolean playlistNeedsExpanded() {
        return Playlist.isExpandable(this, R.array.Audio562721_track_types,
                R.array.Audio562721_track_files);
    }

    /** True if the url is not the one last marked as bad. */
    private boolean isNewUrl(String audioItemUrl) {
        // A null url is never new. While lastBadStreamUrl is null, any non-null url counts as new.
        return (audioItemUrl != null && !audioItemUrl.equals(lastBadStreamUrl));
    }

    /**
     * The type and index are stored before asking, because the answer comes back through
     * onActivityResult with request code 50, after the user returns from the settings screen.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {

        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Ask the user to turn on write settings permission.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // ACTION_MANAGE_WRITE_SETTINGS with a package uri opens the write-settings
                        // switch for that single app.
                        intent.setData(Uri.parse("package:com.obneren.aghanitorkia_2019"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * True if the app may write system settings.
     */
    private boolean canWriteSettings() {

        boolean canWrite = false;

        // The runtime check exists from API 23 (Build.VERSION_CODES.M) on; earlier versions report
        // true, so the settings step is skipped there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }

        return canWrite;
    }
}
