/*
 * Drives a playlist screen: it builds or loads the track list, shows it in a RecyclerView, binds
 * to AudioService and mirrors the service's state in the seek bar, title, time labels and
 * play/pause buttons. An expandable list comes through Audio562779_PlaylistManager, whose LOADED
 * and EXPANDED broadcasts swap it in and pass it to the service; otherwise the list is built from
 * resource arrays. Context-menu entries fetch track info through dialogs 3 and 2, or set a track
 * as a system sound after permission prompts carried by pendingRequestType and pendingTrackIndex.
 * onStart binds and registers receivers, and onStop undoes both.
 */
package com.obneren.aghanitorkia_2019;

import android.Manifest;
import android.app.Dialog;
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

import java.io.IOException;

/**
 * Lists the audio tracks of a playlist and controls their playback.
 */
public class Audio562779 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Static, so one instance is shared by every instance of this activity; isParentReachable uses
     * it.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    private static boolean trackInfoEnabled = true;

    ///////////////////////////////////////////////////////////////////////////////
    // Instance Vars
    ///////////////////////////////////////////////////////////////////////////////

    // General UI elements
    int appId = -1;

    // Services
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. onStart and playTrackAt
     * test it, together with serviceBindRequested, so bindService is not called again while a
     * connection already exists.
     */
    private boolean serviceBound;
    /**
     * Non-null only while registered with broadcastManager: onStart creates and registers it, and
     * onStop unregisters it and sets the field back to null so the next onStart registers a fresh
     * one.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Follows the same register-in-onStart, unregister-and-null-in-onStop cycle as audioReceiver,
     * for the two SetRingtoneService actions.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    // Playlist and related vars
    private Playlist playlist;
    /**
     * pendingRequestType and pendingTrackIndex are set and cleared together; -1 means no sound
     * request is waiting.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences at every onStart, so its starting value only matters before the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Misc controls and vars
    private Toast toast = null;
    /**
     * Color for the control bar's icons and text. applyToolbarTheme replaces this starting value
     * with one from the toolbar theme or from the swatch passed to onToolbarSwatchReady.
     */
    private int defaultIconColor = 0xDFFFFFFF;
    /**
     * Color for the shuffle and repeat indicators while their mode is off. It starts as a copy of
     * the default and is derived from the default again each time applyToolbarTheme runs.
     */
    private int inactiveIconColor = 0xDFFFFFFF;
    /**
     * True when the track list goes through Audio562779_PlaylistManager instead of being built in
     * place. It is saved across recreation, and onStop and onRestart read it to decide whether to
     * save or reload the list file.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the service and the playlist are ready.
     * onServiceConnected and refreshTrackList act on it and clear it after trying, and onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    /**
     * Set when bindService is called and cleared in onStop, so onStart binds only once per start.
     */
    private boolean serviceBindRequested = false;

    /**
     * These flags choose which context-menu entries onCreateTrackContextMenu adds, and
     * onContextItemSelected checks the sound and share flags again before acting on a click.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Track position from the launching intent; -1 means none.
     */
    private int autoPlayTrack = -1;

    // Track info dialog
    private View trackInfoView;
    /**
     * These track-info fields survive recreation through onSaveInstanceState and are read by
     * onPrepareDialog.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched while dialog 3 is up. It is saved as a Parcelable so it
     * survives recreation, and showTrackInfo, the dialog 3 cancel listener, a failed asset open
     * and onDestroy set it back to null.
     */
    AudioItem pendingTrackInfoItem;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Vertical offset of the info dialog's scroll view. A new track resets it to 0,
     * onSaveInstanceState captures the live offset, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    String trackInfoShoutcast;
    /**
     * The running metadata task, kept so that cancelling dialog 3 or destroying the activity can
     * call cancel on it; null before any fetch and after one has been cleared.
     */
    TrackInfoTask currentTask;
    /**
     * Volatile, so a value written on one thread is seen by isNewStreamUrl on another.
     */
    volatile String lastBadStreamUrl;

    // Refresh menu item, for animated actionbar
    private MenuItem refreshMenuItem;
    /**
     * refreshAnimating holds a refresh animation requested before the menu item existed.
     * needRefreshAction decides whether the refresh item is kept at all.
     */
    private boolean refreshAnimating;
    private boolean needRefreshAction;

    // UI
    private SeekBar seekBar;
    /**
     * View references found lazily by the set*Text and update helpers and cached for later calls.
     * onStop drops titleView and seekBar so they are found again after a restart, and playTrackAt
     * drops titleView to force a title update.
     */
    private TextView titleView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Blink phase of the time label: when true, the next blinker tick makes the label visible
     * again, and every tick flips the value.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Controls background from the last onToolbarSwatchReady call whose color was not -1.
     */
    private int toolbarColor;

    // Receiver to get updates from the playlist manager service
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onCreate, which always runs before onStart; onStart and onStop use it without a null
     * check.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Created with the activity, so posted runnables run on the thread that created it.
     */
    private final Handler handler = new Handler();

    // Display rotation at creation time
    private int displayRotation = -1;

    /**
     * Bound from onStart or playTrackAt. On connection the activity's playlist is reconciled with
     * the one the service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The reference from serviceRef may be null, so the steps below check audioService
            // again before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs right away with whatever playlist the activity holds at this moment. If
            // playTrackAt is reached further down it refreshes the controls again, since
            // serviceBound is already true by then.
            refreshPlaybackControls();

            // When the service is paused on this same list, the time label resumes the blinking
            // that a Paused broadcast would otherwise have started.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds this same playlist, the activity adopts the
                    // service's object. Both sides then share one current index and one player
                    // state.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's copy so the current state is shared
                        playlist = servicePlaylist;
                        // startPosition 0 and autoplay off are set at every handover in this
                        // class, here for the shared list as well as for the list handed over
                        // below.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the same object, so its rows are drawn from
                        // the list whose index and state the service updates.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, is given this screen's list
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A track index from the launching intent wins over autoPlayPending. Both are
                // cleared, so a later rebind does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Runs even when audioService came back null, because the icons depend on the saved
            // preferences.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    // Toggles the current time display while playback is paused
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current-time label. timeBlinkVisible starts false, so the first
            // tick hides the label.
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms while the service reports playing. Once playback is paused
     * or stopped the chain ends, until refreshPlaybackControls posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // The bar's maximum was set to the track duration by refreshPlaybackControls,
                    // so the position is in the same unit.
                    int position = audioService.getPosition();
                    // A position of -1 from the service means there is no position yet, and it is
                    // shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        // -1 is passed as it is; SeekBar clamps progress to its range, so the
                        // thumb sits at the start.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posting through seekBar ties the loop to the view. After onStop clears
                        // the field, the next tick finds it null and the chain ends.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    /**
     * statusText is kept even when the view is missing. onSaveInstanceState stores it, and the
     * Stopped and NOW_PLAYING_TEXT handlers compare against it.
     */
    private void setTrackTitleText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Finds the time_current label on first use and caches it. If the layout has none, the text is
     * dropped with no error, and stopTimeBlink also does nothing until this field is set.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup and silent drop as setCurrentTimeText, for the time_total label.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * When the menu item exists it is acted on now and refreshAnimating is cleared. Before the
     * menu exists only refreshAnimating is set, and onCreateOptionsMenu calls back here once
     * refreshMenuItem is found.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            // The refresh item shows its running state through its action view: it is expanded
            // here and collapsed again in hideRefreshAction.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Always clears refreshAnimating, so a menu built later does not start the animation again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * False whenever the service is unbound or this activity has no playlist yet.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (audioService != null && playlist != null) {
            // Despite the method name, only the lists are compared: a paused or stopped service
            // still counts as long as it holds this same list.
            return playlist.isSameAs(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        int id = 0;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        // The label is inserted into the unable_to_set_live_stream and
        // unable_to_set_no_external_storage messages built in setAsSound.
        return getString(id);
    }

    /**
     * The seek bar is looked up on every call, because onStop clears the cached reference.
     */
    private void refreshPlaybackControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Everything in this branch needs a bound service that holds this activity's list; in
            // any other case the else branch puts the controls into the no-track state.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress values are positions in
                    // the unit the service reports, and TimeFormat turns them into labels.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no title view yet, no text, or the
                    // no-track placeholder, so error or now-playing text already shown stays.
                    // playTrackAt clears titleView to force the update.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    // Example: a position of -1 sets progress 0 and leaves the label at 0:00; any
                    // other value sets the bar directly and goes through TimeFormat.format.
                    int position = audioService.getPosition();
                    String timeText = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeText);
                    timeText = "0:00";

                    // A duration of -1 is shown as 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormat.format(duration);
                    }
                    setTotalTimeText(timeText);

                    // Start updates
                    if (audioService.isPlaying()) {
                        // Wait before starting updates
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every refresh. It seeks only when
                // fromUser is true, so the setProgress calls made elsewhere in this class never
                // move playback.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Only seek current track so we don't change something
                            // when a track is not playing.
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            // The label follows the thumb even when no seek was sent, for example
                            // while the service plays another list.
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

                // audioService is non-null here, because this branch is only entered when
                // isCurrentPlaylistPlaying is true.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // This puts the no_track placeholder into statusText, which the title checks in
                // this class treat as text that may be replaced.
                setTrackTitleText(getString(R.string.no_track));
                stopTimeBlink();

                // recyclerView is set in onCreate and must exist before the service connects.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A defaultColor of -1 means the icon color is taken from the toolbar theme attribute; any
     * other value is used as given.
     */
    private void applyToolbarTheme(int defaultColor) {
        if (defaultColor == -1) {
            // When resolveThemeId gives 0, the branch is skipped and defaultIconColor keeps the
            // value it already had, the starting value on the first call.
            int attrId = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                defaultIconColor = ThemeAttrs.getContrastColor(ThemeAttrs.getTheme(this, attrId));
            }
        } else {
            defaultIconColor = defaultColor;
        }

        // The inactive color stays equal to the default color when the theme has no toolbar
        // attribute.
        inactiveIconColor = defaultIconColor;

        int attrId = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            // The indicator color is worked out from the toolbar theme, with the default color
            // passed in as its base.
            inactiveIconColor = ThemeAttrs.getIndicatorColor(ThemeAttrs.getTheme(this, attrId), defaultIconColor);
        }

        ImageView imgView;
        imgView = findViewById(R.id.play);
        // SRC_IN paints every opaque pixel of the icon in the filter color, so the drawable's own
        // color does not show.
        if (imgView != null) imgView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);

        imgView = findViewById(R.id.pause);
        if (imgView != null) imgView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);

        TextView text = findViewById(R.id.track_title);
        if (text != null) text.setTextColor(defaultIconColor);

        text = findViewById(R.id.time_current);
        if (text != null) text.setTextColor(defaultIconColor);

        imgView = findViewById(R.id.prev);
        if (imgView != null) imgView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);

        imgView = findViewById(R.id.next);
        if (imgView != null) imgView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);

        // The shuffle and repeat indicators use the inactive color; play, pause, skip and the time
        // views use the default color.
        imgView = findViewById(R.id.indicator_shuffle);
        if (imgView != null) imgView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        imgView = findViewById(R.id.indicator_repeat);
        if (imgView != null) imgView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        text = findViewById(R.id.time_total);
        if (text != null) text.setTextColor(defaultIconColor);
    }

    /**
     * Starts the playlist manager building the track list from the resource arrays. The refresh
     * animation stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        // The intent names Audio562779_PlaylistManager explicitly, and its action asks for an
        // expand rather than a load or a save.
        Intent intent = new Intent(
                "com.appdev.aghanitorkia_2019.Audio562779.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio562779_PlaylistManager.class);

        // A playlist carrying only the name, source, saved modes and id is handed to the manager
        // before the service starts.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio562779/playlist_1002373_874324_562779";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();

        // The playlist is stored through the manager's static setter before startService, so it is
        // already in place when the EXPAND intent is delivered.
        Audio562779_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource ids of four parallel string arrays for files, titles, descriptions and types;
        // onCreate builds the non-expandable list from the same four arrays.
        intent.putExtra("com.appdev.aghanitorkia_2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio562779_track_files);
        intent.putExtra("com.appdev.aghanitorkia_2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio562779_track_titles);
        intent.putExtra("com.appdev.aghanitorkia_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio562779_track_descriptions);
        intent.putExtra("com.appdev.aghanitorkia_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio562779_track_types);
        intent.putExtra("com.appdev.aghanitorkia_2019.PlaylistManager.extra.FILENAME", "Audio562779_playlist.json");
        // The manager is asked to save after expanding. The PLAYLIST_EXPANDED handler, unlike
        // PLAYLIST_LOADED, does not save again.
        intent.putExtra("com.appdev.aghanitorkia_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation is requested at once; if the menu is not built yet, showRefreshAction only
        // records the request in refreshAnimating.
        showRefreshAction();
    }

    /**
     * From Android 6.0 on, changing system sounds needs write-settings access, granted on a
     * separate system screen. The chosen type and track wait in the pending pair until
     * onActivityResult.
     */
    private void requestWriteSettingsAndSet(final int type, final int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        // The explanation dialog comes first, and only its OK button opens the system screen;
        // Cancel goes to the default branch of the same listener.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens this app's own entry in the write-settings
                                // list.
                                intent.setData(Uri.parse("package:com.obneren.aghanitorkia_2019"));
                                // 50 is the request code onActivityResult watches for before
                                // resuming the pending sound request.
                                startActivityForResult(intent, 50);
                                break;
                            }

                            default: {
                                // Any button other than the positive one counts as a refusal and
                                // drops the pending request.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }

                });
    }

    /**
     * Type codes 1, 2 and 3 mean ringtone, notification and alarm. The same number is passed as
     * the permission request code, so onRequestPermissionsResult can tell which sound to set.
     */
    private void setSoundWithPermission(final int type, final int trackIndex) {
        // The pending pair is stored before any prompt, so the dialog callbacks and the permission
        // result can resume with the same track. Every path that ends the request resets both
        // values to -1.
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        // Storage write access is needed as well as write-settings access. Without it the request
        // goes through a runtime prompt and carries on in onRequestPermissionsResult, where the
        // request code picks the sound type.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // once the user accepts it.

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestType serves as the request code; it still
                                        // equals type here, because the dialog clears it only on a
                                        // refusal or cancel.
                                        ActivityCompat.requestPermissions(Audio562779.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    }

                                    default: {
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }

                        });

            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // A type outside 1 to 3 matches no case and sets nothing, but the pending pair is
            // still cleared.
            int notificationType;

            // Example: type 2 with trackIndex 5 calls setAsSound(5,
            // RingtoneManager.TYPE_NOTIFICATION).
            switch (type) {
                case 1: {
                    notificationType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(trackIndex, notificationType);
                    break;
                }

                case 2: {
                    notificationType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(trackIndex, notificationType);
                    break;
                }

                case 3: {
                    notificationType = RingtoneManager.TYPE_ALARM;
                    setAsSound(trackIndex, notificationType);
                    break;
                }
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * soundType must be one of the three RingtoneManager types, because getSoundTypeLabel throws
     * for any other value when an error message is built.
     */
    private void setAsSound(int position, int soundType) {
        String state = Environment.getExternalStorageState();
        // Setting a sound needs mounted external storage; any other storage state only shows a
        // toast.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;

            if (playlist != null) {
                // An index outside the playlist leaves item null, which leads to the
                // could-not-get-item toast below.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // Live stream items are refused for every sound type.
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The work is done in SetRingtoneService. Its outcome arrives as a
                        // RINGTONE_SET or ERROR broadcast, which SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type as extras, and nothing is written on this thread.
                        intent.putExtra("com.sampledev.aghanitorkia_2019.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.sampledev.aghanitorkia_2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.sampledev.aghanitorkia_2019.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then restores
     * the list position that savePlaybackState stored in this activity's preferences.
     */
    private void refreshTrackList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            // This activity is passed as both the click and the context-menu listener, so row
            // events come back to onTrackClick and onCreateTrackContextMenu.
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this, // Click listener
                    this, // Context menu listener
                    playlist,
                    R.layout.audio_list_row_audio562779);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore saved list position.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // 0 is used when nothing was saved yet, so a first launch starts at the top. The
            // stored value comes from savePlaybackState, which runs in onPause and before a
            // refresh.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a bound service the pending autoplay is left set, and onServiceConnected acts on
        // it once the connection arrives.
        if (playlist != null && audioService != null) {
            // Autoplay starts only while the service is stopped, or is paused on a different
            // playlist. Active playback, from this list or another, is never interrupted.
            if (autoPlayTrack >= 0) {
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrackAt(autoPlayTrack);
                }
                // autoPlayTrack is used once, whether or not playback started.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrackAt(0);
                }
            } else {
                // With nothing pending, the flags are left as they are.
                return;
            }

            // Reached after either branch above, so autoPlayPending is consumed even when playback
            // was not started because the service was busy.
            autoPlayPending = false;
        }
    }

    /**
     * Listens for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService; onStart registers
     * it and onStop unregisters it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sampledev.aghanitorkia_2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.sampledev.aghanitorkia_2019.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Registered through LocalBroadcastManager in onStart and removed in onStop, so it only hears
     * broadcasts from inside this app while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * LocalBroadcastManager delivers on the main thread, so this method can change views
         * directly.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless this activity's playlist is the one the service holds,
            // so playback of another list never changes these controls.
            if (!isCurrentPlaylistPlaying()) return;

            if ("com.sampledev.aghanitorkia_2019.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as the enum constant's name, so valueOf rebuilds it.
                String stateName = intent.getStringExtra("com.sampledev.aghanitorkia_2019.extra.STATE");
                // This local value shadows the playerType field for the rest of the branch.
                int playerType = intent.getIntExtra("com.sampledev.aghanitorkia_2019.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant, because Enum.valueOf throws on
                // null or on an unknown name.
                AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateName);

                switch (newState) {
                    case Playing: {
                        // Playing runs a full refresh, which also restarts the once-a-second
                        // progress updates when the service has a track and reports playing.
                        refreshPlaybackControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    }

                    case Stopped: {
                        // Stopped blanks the title but leaves the no-track placeholder in place.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }

                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets progress and time,
                        // as if the new track had started.
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }
                }

                // Rows are redrawn after every state change, including any state without a case
                // above.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.sampledev.aghanitorkia_2019.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A broadcast without SEEK_POSITION moves the bar and the label to 0.
                    int position = intent.getIntExtra("com.sampledev.aghanitorkia_2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.sampledev.aghanitorkia_2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.sampledev.aghanitorkia_2019.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows the placeholder. While stopped, other text is
                // blanked, matching the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlayerState state = audioService.getState();
                        if (state == AudioService.PlayerState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.sampledev.aghanitorkia_2019.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.sampledev.aghanitorkia_2019.broadcast.ERROR".equals(action)) {
                // The error text stays as the title until a later now-playing or state broadcast
                // replaces it; a missing message leaves the title unchanged.
                String message = intent.getStringExtra("com.sampledev.aghanitorkia_2019.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * The activity's list is shuffled first. The service's list is shuffled only when there is no
     * activity playlist or hasSameOrder reports a difference, so one list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Only a switch to SHUFFLE reorders the list; SEQUENTIAL just sets the mode field
                // and keeps the current order.
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            // The service's list gets the same mode even when it is a different playlist from this
            // screen's.
            serviceList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // The mode goes to the app preference file that getSavedShuffleMode reads, which drives
        // the icon, the menu checks and the toggle in onClick. commit writes synchronously.
        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null, so only the toolbar toggle in onClick shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The repeat mode is set on the service, on the activity playlist and in the saved preference,
     * each only when present.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // Unlike shuffle, the mode goes to the service through its own setter rather than by
            // writing to the service's playlist.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under REPEAT_MODE as the constant's name, which getSavedRepeatMode parses
                // back with valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pause is shown only when requested and this activity's playlist is the one the service
     * holds. Exactly one of the two buttons stays visible.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        // Example: showPause true while the service plays another list still shows the play button
        // and hides pause.
        boolean showingIsCurrent = (showPause && isCurrentPlaylistPlaying());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingIsCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingIsCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The index is set on the playlist before the adapter lookup. Nothing plays unless the adapter
     * has an item at that position and the service is bound.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // The index is set even when no row or service exists, so the selection can move
            // without playback.
            playlist.setCurrentIndex(position);
        }

        // recyclerView must be non-null here; it is set in onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // A null item from the adapter, or a missing service below, ends the method with nothing
        // sent.
        AudioItem selectedItem = (adapter != null) ? adapter.getItem(position) : null;
        if (selectedItem != null) {
            if (audioService != null) {
                // The whole list is handed over on each play, replacing whatever list the service
                // held before.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // The index travels in the intent as well as through the playlist handed to the
                // service above.
                playIntent.putExtra("com.sampledev.aghanitorkia_2019.extra.TRACK_INDEX", position);
                startService(playIntent);

                titleView = null; // Force update in refreshPlaybackControls

                // If the service is not bound yet, the bind is requested with the play intent, and
                // onServiceConnected then refreshes the controls.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    // Binding with the play intent also means onStop unbinds later, since
                    // serviceBindRequested is now true.
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackControls();
                }
            }
        }
    }

    /**
     * One Toast is reused, so quick repeated messages replace each other instead of queueing.
     * Empty or null messages are dropped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Created once with empty text and LENGTH_SHORT; each later message only changes
                // its text, so the duration is always short.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Before Android 6.0 write-settings access is granted at install time, so only API 23 and
     * later need the runtime check.
     */
    private boolean canWriteSettings() {
        // Check if we have write permission
        boolean hasPerm = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPerm = Settings.System.canWrite(this);
        }
        return hasPerm;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, along with the player
     * state and current track, in this activity's own preferences.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {
            // -1 from the layout manager means no row is fully visible, for example with an empty
            // list.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // refreshTrackList reads listIndex back and scrolls the list to that row.
                    editor.putInt("listIndex", pos);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored by the time onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; a back-key
     * cancel goes to the separate cancel listener, so both kinds of refusal reach code that resets
     * the pending pair in the callers.
     */
    private void showPermissionDialog(String text,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Telephony is assumed when no TelephonyManager is available. PHONE_TYPE_NONE marks devices
     * such as Wi-Fi-only tablets.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * SEQUENTIAL and any unexpected mode get the plain icon in the inactive color. SHUFFLE keeps the
     * current drawable and switches to the default color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imgBtn = findViewById(R.id.indicator_shuffle);

        if (imgBtn != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imgBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgBtn.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    imgBtn.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    imgBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgBtn.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF uses the inactive color, while ALL_TRACKS and ONE_TRACK use the default color. ONE_TRACK
     * also switches to the repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imgBtn = findViewById(R.id.indicator_repeat);

        if (imgBtn != null) {
            switch (repeatMode) {
                case OFF: {
                    imgBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgBtn.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    imgBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgBtn.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    imgBtn.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    // ONE_TRACK alone uses a different drawable, so the other cases set the plain
                    // repeat icon back when leaving it.
                    imgBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imgBtn.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    imgBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgBtn.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The icons follow the saved preferences rather than the playlist, so they agree with the menu
     * checks and the onClick toggles.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * Starts the blinker that flips the time label on each tick; stopTimeBlink ends it and leaves
     * the label visible.
     */
    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Does nothing while the time view is unset. Otherwise the view is left visible, so blinking
     * never stops on the hidden phase.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar again when onStop has cleared it, then puts progress and the time label
     * back to the start.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Hands the new playlist to the service, keeping the current track position.
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // prevPlaylist is the list the service holds now, before any swap.
            Playlist prevPlaylist = audioService.getPlaylist();

            if (prevPlaylist != null) {
                Playlist.prepare();
                // When the service's list no longer matches this screen's playlist, the new list
                // is handed over only if it is the same playlist by identity. A different playlist
                // leaves the service untouched.
                if (!prevPlaylist.isEqualTo(playlist)) {
                    if (!prevPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // See if the current track changed positions.
                    int currentIndex = prevPlaylist.getCurrentIndex();
                    // The stored index is trusted only while it still points at the item the
                    // service is playing. Otherwise the playing item is looked up in the new list,
                    // first by item and then by its URL, and -1 means it was not found.
                    if (currentIndex == -1
                            || !AudioItem.areSame(prevPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Look for the current track item in the new playlist.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Example: if the playing item sat at index 3 in the old list and at
                            // index 7 in the new one, indexOf returns 7 and the new list's current
                            // index becomes 7.
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                // The URI lookup is a second try when indexOf finds no match for
                                // the item.
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, is not applied, so the new
                    // playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's player state, so rows for a playing or
                // paused track still show that state after the swap.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service held no playlist at all. startPosition is reset to 0
            // here, as at every other handover in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * retainingConfig is set in onRetainCustomNonConfigurationInstance and reset here.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // The list position is saved on every pause, so the next refreshTrackList scrolls back to
        // it even after the process has ended.
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Unlike getPreferences, which this class uses for the list position, this named file is
     * not tied to the activity class. It holds the shuffle and repeat modes.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(
                "com.obneren.aghanitorkia_2019.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Enum.valueOf never returns null and throws on an unknown stored name, so the fallbacks below
     * are reached only when prefs is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // Example: with nothing stored, the default name OFF is parsed and RepeatMode.OFF is
            // returned.
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same rules as getSavedRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // With nothing stored, SEQUENTIAL is returned, so a first launch plays in list order
            // and the shuffle icon starts in the inactive color.
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * maxAgeMillis is passed on to the manager. onCreate and onRestart use 86400000 ms, which is
     * 24 hours.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // PlaylistManagerReceiver listens for broadcasts under the same action prefix as this
        // intent.
        Intent intent = new Intent(
                "com.appdev.aghanitorkia_2019.Audio562779.PlaylistManager.action.LOAD",
                null, this, Audio562779_PlaylistManager.class);
        intent.putExtra("com.appdev.aghanitorkia_2019.PlaylistManager.extra.FILENAME", "Audio562779_playlist.json");
        // onCreate passes 0 here while restoring the info dialog, instead of the usual 24 hours.
        intent.putExtra("com.appdev.aghanitorkia_2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the fetch in progress, then posts the work to the handler created with the activity,
     * so the dialogs are changed on that handler's thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Both fetch markers are cleared at once on the caller's thread, before the posted work
        // runs.
        currentTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // Because the work is posted, the fields are set and dialog 2 is shown after the
            // caller returns, even when the caller is already on the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is the fetch progress dialog. It is removed before dialog 2, the
                    // info dialog, is shown.
                    removeDialog(3);

                    String shoutInfo = "";
                    // Metadata counts as missing when it is null or the very instance returned by
                    // TrackMetadata.empty(). Then only the item title is shown.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        // Example: item title "A" with metadata title "B" gives "A", two line
                        // separators, then "B".
                        String sep = System.getProperty("line.separator");
                        trackInfoTitle = item.title;

                        if (metadata.getTitle().length() > 0) {
                            // A non-empty metadata title follows the item title after a blank
                            // line.
                            trackInfoTitle = trackInfoTitle + sep + sep + metadata.getTitle();
                        }

                        // Any non-zero online value is shown as online.
                        shoutInfo = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // The stream status block has five lines: online state, current and unique
                    // listeners, peak, maximum and bitrate. It stays empty for missing metadata,
                    // so that section of dialog 2 is hidden.
                    trackInfoShoutcast = shoutInfo;
                    // Artist, album and year are blanked, so onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description always comes from the item, whatever the metadata contains.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewStreamUrl(item.uri);
                }
            });
        }
    }

    /** The fetch is over: its task is no longer cancelled with the progress dialog. */
    void clearCurrentTask() {
        currentTask = null;
    }

    /** The info dialog is built from the fields just set, scrolled to the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** No item is waiting for its track info any more. */
    void clearPendingTrackInfoItem() {
        pendingTrackInfoItem = null;
    }

    /**
     * False for null or for the value last recorded as bad. For live items, onPrepareDialog then
     * skips the fetch.
     */
    private boolean isNewStreamUrl(String url) {
        // Example: with lastBadStreamUrl equal to "u", the result is false for "u" and true for
        // "v"; with it null, any non-null URL gives true.
        return (url != null && !url.equals(lastBadStreamUrl));
    }

    /**
     * LOADED and EXPANDED both replace the activity playlist with the manager's result, then
     * overwrite its modes with the saved shuffle and repeat modes.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED also saves the list and refreshes the controls, while EXPANDED instead ends the
         * refresh animation; NOT_LOADED starts an expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean prevIsCurrent = true;

            String action = intent.getAction();
            if ("com.appdev.aghanitorkia_2019.Audio562779.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // prevIsCurrent is false when the service is unbound or holds a different
                // playlist, and true when it holds none or the same one. A true value therefore
                // guarantees audioService is non-null below.
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist))) {
                    prevIsCurrent = false;
                } else {
                    prevIsCurrent = true;
                }

                // Both saved modes are read before playlist is replaced, because the getters fall
                // back to the current playlist when no preferences are available.
                Playlist.RepeatMode prevRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getSavedShuffleMode();
                // A null result leaves the current playlist and the screen unchanged.
                Playlist loadedPlaylist = Audio562779_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The manager's static current playlist becomes this screen's list directly;
                    // no copy is made here.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    // updateServicePlaylist may already hand the list over; the prevIsCurrent step
                    // below does it again when the service held no list or the same one.
                    updateServicePlaylist(playlist);

                    refreshTrackList();
                    updateModeIcons();
                    // A loaded playlist is written back right away through savePlaylist.
                    savePlaylist();

                    if (prevIsCurrent) {
                        // Update the playlist in the music service so it has the latest
                        // track information in the event the playlist manager was relaunched.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Only LOADED refreshes the controls and restarts blinking; EXPANDED leaves
                    // them and ends the refresh animation instead.
                    refreshPlaybackControls();

                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.appdev.aghanitorkia_2019.Audio562779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist, the list is built from the resource arrays instead.
                expandPlaylist();
            } else if ("com.appdev.aghanitorkia_2019.Audio562779.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist))) {
                    prevIsCurrent = false;
                } else {
                    prevIsCurrent = true;
                }
                Playlist.RepeatMode prevRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio562779_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    updateServicePlaylist(playlist);

                    refreshTrackList();
                    updateModeIcons();

                    if (prevIsCurrent) {
                        // Update the playlist in the music service so it has the latest
                        // track information in the event the playlist manager was relaunched.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when no playlist came back, so the animation always ends on EXPANDED.
                hideRefreshAction();
            } else if ("com.appdev.aghanitorkia_2019.Audio562779.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.appdev.aghanitorkia_2019.Audio562779.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.appdev.aghanitorkia_2019.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only an expanding
                    // error stops the refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * The playlist is handed to the manager's setCurrentPlaylist before the SAVE intent starts,
     * naming the file to write.
     */
    private void savePlaylist() {
        // SAVE uses the same file name as LOAD and EXPAND, so the next load reads what is written
        // here.
        Intent intent = new Intent(
                "com.appdev.aghanitorkia_2019.Audio562779.PlaylistManager.action.SAVE",
                null, this, Audio562779_PlaylistManager.class);
        intent.putExtra("com.appdev.aghanitorkia_2019.PlaylistManager.extra.FILENAME", "Audio562779_playlist.json");
        Audio562779_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Activity configuration
    ///////////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio562779_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Boilerplate flow controls
    ///////////////////////////////////////////////////////////////////////////////

    @Override
    protected void setContentView() {
        // Of the audio_main views that onCreate looks up, only the recycler is used without a null
        // check.
        setContentView(R.layout.audio_main);
    }

    /**
     * Resumes a sound request after the user returns from the write-settings screen. The
     * permission is read again, and only a still-pending request is retried; a refusal drops it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 belongs to the write-settings screen opened from
        // requestWriteSettingsAndSet. The result code is ignored, and the permission is checked
        // directly instead.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set; a request cleared by a dialog in the
                // meantime is not resumed.
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    // The retry goes through setSoundWithPermission, which may still ask for
                    // storage access before the sound is set.
                    setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        // super runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission and match its sound types. An empty
     * grantResults array means the request was interrupted, and nothing is set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only grantResults[0] is read, since each request from setSoundWithPermission asks
            // for the single storage permission.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the stored pendingTrackIndex, which must still hold the position chosen
                    // before the prompt.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared on every outcome, including request codes handled by the superclass.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds the controls, restores the track-info and refresh state from the bundle, reads the
     * autoplay track from the intent, and then starts either a manager load or an in-place build
     * of the list. The service is not bound here; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched here because onStart, which always follows onCreate, registers the receivers
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio562779_activity_title);

        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout with the id it declares, instead of giving it the
            // stub's id.
            viewStub.setInflatedId(View.NO_ID);
            // inflate replaces the stub with the music_controls layout, so the control views
            // looked up below exist only after this call.
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            // All control buttons route to this activity's onClick, which tells them apart by view
            // id.
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton;

        imageButton = findViewById(R.id.prev);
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

        // The layout must contain the recycler, since several methods use recyclerView without a
        // null check.
        recyclerView = findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter its own size, so it can
        // skip laying itself out again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getAppId(this);
        }

        boolean showingInfo = false;

        // Restores the track-info dialog state and the refresh flags. A pending GettingTrackInfo
        // item also counts as showing info.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            // This key must match the one written in onSaveInstanceState.
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingInfo = true;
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
                // The saved title is shown right away, before the service connects and refreshes
                // the controls.
                setTrackTitleText(statusText);
            }
            // refreshAnimating is restored so onCreateOptionsMenu can resume the animation once
            // the refresh item exists.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is a track position from the launching intent; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending always starts false on creation, so only autoPlayTrack can request
        // playback from here.
        autoPlayPending = false;

        // While the manager is not loading or expanding, isExpandable decides whether the list is
        // expandable. An expandable list is loaded through the manager; otherwise it is built here
        // from the resource arrays.
        if (!Audio562779_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio562779_track_types, R.array.Audio562779_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Accepts a stored playlist up to 86400000 ms, that is 24 hours, old. The limit
                // drops to 0 while the info dialog is being restored.
                long maxAge = (!showingTrackInfo && !showingInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio562779/playlist_1002373_874324_562779";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio562779_track_files,
                        R.array.Audio562779_track_titles,
                        R.array.Audio562779_track_descriptions,
                        R.array.Audio562779_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.id = getClass().getName();
                // A list built from resources needs no manager round trip, so the track list is
                // filled at once; playback still waits for the service connection.
                playlist = resourceBuilder.build();

                refreshTrackList();
            }
        } else {
            // While the manager is busy, expandability is worked out again only on a fresh start;
            // after recreation it comes from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio562779_track_types, R.array.Audio562779_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If an expansion is already running, its animation is shown so the screen matches the
            // work in progress.
            if (Audio562779_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adHolder = findViewById(R.id.contentAdLayout);
        AdHelper.show(this, adHolder);

        // The rotation is recorded once, at creation.
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the icon color from the toolbar theme;
        // onToolbarSwatchReady may apply another color later.
        applyToolbarTheme(-1);
    }

    /**
     * Shows the ad again in the same holder once the superclass reports a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adHolder = findViewById(R.id.contentAdLayout);
        AdHelper.show(this, adHolder);
    }

    /**
     * A bgColor of -1 leaves the controls background alone. textColor is passed on, where -1 means
     * the theme color is used.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout toolbarLayout = findViewById(R.id.music_controls);
            if (toolbarLayout != null) {
                toolbarLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    /**
     * Dialog 2 shows track info, and dialog 3 shows progress while that info is fetched.
     * Cancelling dialog 3 cancels the running task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag means the saved state no longer marks the
                                // dialog as showing.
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

            case 3: {
                // Indeterminate, so it shows activity without any progress value.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with no task running leaves the dialog and the pending item
                        // as they are.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Runs on every showDialog call, so each showDialog(3) starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Each section, with its heading and divider, is hidden when its text is null or
                // empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = null;

                    titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View headingView = null;
                    TextView textView = null;

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Only the description branch restores the scroll offset; a dialog
                            // without a description keeps the scroll view's default position.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog lays out the
                                // text. The offset comes from onSaveInstanceState.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case 3: {
                // Each path below starts a task held in currentTask, calls showTrackInfo, or posts
                // a runnable to the handler.
                if (pendingTrackInfoItem != null) {
                    if (pendingTrackInfoItem.type.isLiveStream()) {
                        // A live item whose URL equals the last bad value is shown without
                        // fetching, as if no metadata had come back.
                        if (isNewStreamUrl(pendingTrackInfoItem.uri)) {
                            AudioItem item = pendingTrackInfoItem;
                            pendingTrackInfoItem = item;
                            // The listener gets this activity and the item; the task is kept in
                            // currentTask so the dialog 3 cancel listener can stop it.
                            MetadataListener callback = new MetadataListener(this, item);
                            DownloadManager task = new DownloadManager(callback);
                            currentTask = task;

                            task.execute(item.uri);
                        } else {
                            // Treat as empty item
                            showTrackInfo(pendingTrackInfoItem, TrackMetadata.empty());
                        }
                    } else {
                        AudioItem item = pendingTrackInfoItem;
                        pendingTrackInfoItem = item;
                        TrackInfoConfirmListener callback = new TrackInfoConfirmListener(this, item);

                        // Non-stream items are read either as a packaged asset or by URI, each
                        // with its own task type and the same callback.
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            currentTask = task;

                            try {
                                String path;
                                String fileName = item.uri;
                                String folderPath = (playlist != null ? playlist.folder : null);
                                // Asset items are opened from the playlist folder when one is set,
                                // otherwise from the assets root.
                                if (folderPath != null && !"".equals(folderPath)) {
                                    // Example: folder "sounds" and file "a.mp3" open
                                    // "sounds/a.mp3" from the assets.
                                    path = folderPath + "/" + fileName;
                                } else {
                                    path = fileName;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch is dropped and a
                                // runnable for the item is posted instead.
                                e.printStackTrace();
                                currentTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            FileMetadataTask task = new FileMetadataTask(callback);
                            currentTask = task;

                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, an error task is posted instead of a fetch.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Share stays only when shareMenuVisible is set, and refresh only when needRefreshAction is
     * set. A refresh animation requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The item is kept so showRefreshAction and hideRefreshAction can act on it later.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle items are not marked handled, so they also go to the superclass, and the return
     * value then depends on its answer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the list is expanded again from the resource
                // arrays.
                savePlaybackState();
                expandPlaylist();
                String event = getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The share text comes from the service's current track, else from this playlist's
            // current item, and falls back to the app name.
            case R.id.share:
                String shareText = "";
                // hasTrack is checked first, so the now-playing text is only used while the
                // service holds a track.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        // The no-track placeholder is never shared as a title.
                        if (!title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    // A stream's URL is appended after the title.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    // Example: with no track information at all, the app name from AppInfo fills
                    // the listening_to string.
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                // ACTION_SEND with text/plain lets the user pick any app that accepts plain text.
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    // Repeat items count as handled only when a playlist exists; otherwise they
                    // also go to the superclass.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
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

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as an intent with the service's own stop action, the same way
                    // onClick does it.
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Menu checks follow the saved modes, the same source the toolbar icons use.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();

                // repeat_mode_off stays the choice if the switch matches no case.
                int menuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }

                item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The group id selects the action, and the item id is the track position it applies to. An
     * item id of -1 carries no position and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // Cases that leave the switch through break still end in return true. A disabled option or
        // a missing item therefore consumes the click without doing anything.
        switch (groupId) {
            case 1: {
                // Write-settings access is checked first; storage permission is handled afterwards
                // inside setSoundWithPermission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsAndSet(1, itemId);
                    }
                    return true;
                }
                break;
            }

            case 2: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsAndSet(2, itemId);
                    }
                    return true;
                }
                break;
            }

            case 3: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsAndSet(3, itemId);
                    }
                    return true;
                }
                break;
            }

            case 4: {
                if (shareEnabled) {
                    AudioItem selectedItem = null;

                    if (playlist != null) {
                        // A null item shows an error toast, and the click is still consumed by the
                        // return true at the end.
                        selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String shareText = buildNowPlayingText(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                            }

                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            startActivity(intent);
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case 6: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // The pending item must be set before showDialog(3), because
                        // onPrepareDialog reads it to choose how to fetch.
                        pendingTrackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                // true is returned even when no item was found, so the selection is consumed
                // either way.
                return true;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the player service, registers the three local receivers and refreshes the controls.
     * Every step here has a matching undo in onStop, so the two must stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested stops a second bind while the first connection is still pending.
        // Both flags are reset in onStop.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent(
                    "com.sampledev.aghanitorkia_2019.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service when it is not running, so the connection also
            // arrives on a cold start.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;

        // Each receiver is registered only when its field is null. onStop unregisters and clears
        // all three, so they are registered again on every start.
        if (audioReceiver == null) {
            filter = new IntentFilter("com.sampledev.aghanitorkia_2019.broadcast.STATE_CHANGED");
            filter.addAction("com.sampledev.aghanitorkia_2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sampledev.aghanitorkia_2019.broadcast.POSITION_CHANGED");
            filter.addAction("com.sampledev.aghanitorkia_2019.broadcast.TRACK_CHANGED");
            filter.addAction("com.sampledev.aghanitorkia_2019.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.sampledev.aghanitorkia_2019.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sampledev.aghanitorkia_2019.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.appdev.aghanitorkia_2019.Audio562779.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.appdev.aghanitorkia_2019.Audio562779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.appdev.aghanitorkia_2019.Audio562779.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.appdev.aghanitorkia_2019.Audio562779.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.appdev.aghanitorkia_2019.Audio562779.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date even before the service connects; onServiceConnected
        // refreshes them again.
        refreshPlaybackControls();
    }

    /**
     * Saves an expandable list, unbinds the service, unregisters all receivers and drops cached
     * views, undoing what onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist to disk.
        if (playlistExpandable) {
            // Only expandable lists are written back, since only they are loaded from the JSON
            // file.
            if (!Audio562779_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Unbinding follows a requested or completed connection.
        if (serviceBound || serviceBindRequested) {
            // unbindService is also called for a bind that has not connected yet, because
            // bindService was already issued for it.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are cleared, so the next lookup finds them again.
        titleView = null;
        seekBar = null;

        // Any refresh animation ends when the screen stops; onRestart may start a new expansion.
        hideRefreshAction();
    }

    /**
     * For an expandable list, an EXPANDED status starts a new expansion. A SAVED status reloads
     * the file, accepting it up to 86400000 ms (24 hours) old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // A list built from resources is not reloaded here; onCreate builds it in place.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio562779_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * State is read from the bundle in onCreate instead; this only runs the superclass.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys written here must match the ones read in onCreate.
        if (pendingTrackInfoItem != null) {
            // Only a non-null item is written; with none, getParcelable in onCreate returns null.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is up; otherwise the last
        // stored value is kept.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // onCreate shows this text again before the service reconnects.
        outState.putString("StatusText", statusText);
    }

    /**
     * The player service is unbound in onStop, not here; this only drops the reference.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        // pendingTrackInfoItem is cleared with the task, so nothing stays marked as being fetched.
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Example: title T, artist A, album B and year Y give "T (A, B, Y)"; with only album and year
     * it is "T (B, Y)", and with none just "T". Stream items get their URL after a space, an item
     * with no title uses its URL alone, and the result fills the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String activityTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    activityTitle = title + " (";

                    if (hasArtist) {
                        activityTitle = activityTitle + artist;
                        if (hasAlbum) {
                            activityTitle = activityTitle + ", " + album;
                        }
                        if (hasYear) {
                            activityTitle = activityTitle + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            activityTitle = activityTitle + album;
                            if (hasYear) {
                                activityTitle = activityTitle + ", " + year;
                            }
                        } else if (hasYear) {
                            activityTitle = activityTitle + year;
                        }
                    }

                    activityTitle = activityTitle + ")";
                } else {
                    activityTitle = title;
                }

                if (item.isRemote()) {
                    if (activityTitle.length() > 0) {
                        activityTitle += " ";
                    }

                    activityTitle += item.uri;
                }
            } else {
                String url = item.uri;
                // An item with neither title nor URL gives an empty string, which is still wrapped
                // by listening_to.
                activityTitle = url != null && url.length() > 0 ? item.uri : "";
            }
        }

        return getString(R.string.listening_to, activityTitle);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Handling track clicks
    ///////////////////////////////////////////////////////////////////////////////

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Row taps from PlaylistAdapter arrive here with the row position.
     */
    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position < 0) return;

        // A tap goes straight to playTrackAt, which hands this playlist to the service and plays
        // the row.
        playTrackAt(position);

        String event = getEventName();

        getActivityTitleForAnalytics();
    }

    /**
     * Handles the control-bar buttons by view id. Play, pause and stop go to the service as
     * intents, previous and next go through the service only while it holds this list, and the two
     * indicators toggle the saved modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Without a bound service the play button does nothing.
                if (audioService != null) {
                    // Play always hands this playlist to the service first, at its current index,
                    // or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // The current index is sent as TRACK_INDEX; a -1 from getCurrentIndex is
                    // passed on unchanged.
                    intent.putExtra("com.sampledev.aghanitorkia_2019.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.sampledev.aghanitorkia_2019.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String event = getEventName();

                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause is sent whether or not this list is the one playing.
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go through the service.
                // Otherwise only the local selection moves and the list is redrawn, without
                // starting playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(
                            audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // Moving the selection without playback means the next Play starts from the
                    // chosen row, because Play sends the current index.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the saved mode.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (mode) {
                    case OFF: {
                        // Each step shows a toast naming the new mode, since a message is passed
                        // to setRepeatMode.
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Group ids here must match the cases in onContextItemSelected: 6 track info, 1 ringtone, 2
     * notification sound, 3 alarm sound and 4 share. Each item id is the row position.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // An invalid position or a missing playlist leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);

            if (selectedItem != null) {
                // The track info entry needs an item; without one only the generic header title is
                // set.
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with telephony, matching the check in
            // setAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

}
