package com.obneren.aghanitorkia_2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.obneren.aghanitorkia_2019.standin.StandInServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * What a user does on each screen, started from its launcher intent with the sample playlist; the
 * services it starts run as the host would run them (ScreenHost).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

	/** The screens; each one more line. */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// Each inner array holds one constructor argument. The "{0}" name labels each run with its
		// screen class.
		return Arrays.asList(new Object[][] {
				{Audio562721.class},
				{Audio562726.class},
				{Audio562736.class},
				{Audio562744.class},
				{Audio562748.class},
				{Audio562760.class},
				{Audio562768.class},
				{Audio562773.class},
				{Audio562779.class},
				{Audio562783.class},
		});
	}

	private final Class<? extends Activity> screenClass;
	private final Intent launcher;
	private StandInServer server;
	private ScreenHost host;
	private ActivityController<? extends Activity> controller;
	private Activity screen;

	public ScreenJobsTest(Class<? extends Activity> screenClass) {
		this.screenClass = screenClass;
		// The launcher intent names this screen explicitly. The first test resolves it to check
		// that the manifest declares the screen under the launcher action and category.
		this.launcher = ScreenHost.launcherIntent().setClassName("com.obneren.aghanitorkia_2019", screenClass.getName());
	}

	@Before
	public void open() throws Exception {
		// serve() may return null after its wait, which is why close() checks server before
		// stopping it.
		server = ScreenHost.serve();
		// Asset tracks reach the player as file descriptors and last 3 s.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// MediaInfo takes a duration of 3000 ms and a preparation delay of 0, which is why a
		// playing track shows "0:03" as its total.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(3000, 0));
		host = new ScreenHost();
		controller = host.open(screenClass, launcher);
		screen = controller.get();
	}

	@After
	public void close() {
		host.close();
		if (server != null) {
			server.stop();
		}
	}

	private int res(String type, String suffix) {
		// Resource names are the screen's simple class name plus the suffix. For Audio562760, type
		// "array" and suffix "_track_files" it looks up Audio562760_track_files, and it returns 0
		// when there is none.
		return screen.getResources().getIdentifier(screenClass.getSimpleName() + suffix, type, screen.getPackageName());
	}

	private <V extends View> V view(int id) {
		// Unchecked cast: the caller's expected type decides the view class, and a wrong type
		// fails only where the view is used.
		return (V) screen.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void click(int id) throws Exception {
		view(id).performClick();
		host.runServices();
	}

	private void menu(int id) throws Exception {
		shadowOf(screen).clickMenuItem(id);
		host.runServices();
	}

	/** The row at position, scrolled into the list. */
	private View row(int position) {
		RecyclerView list = view(R.id.recycler);
		// scrollToPosition only asks for a scroll. The measure and layout that follow, at the
		// list's current size, run the layout pass at once, so the holder for position exists when
		// it is looked up.
		list.scrollToPosition(position);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private void play(int position) throws Exception {
		row(position).performClick();
		host.runServices();
	}

	/** The options menu in the screen's action bar. */
	private static Menu optionsMenu(View view) {
		// Depth-first search from the decor view, returning the menu of the first ActionMenuView
		// found, or null if there is none.
		if (view instanceof ActionMenuView) {
			return ((ActionMenuView) view).getMenu();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Menu menu = optionsMenu(((ViewGroup) view).getChildAt(i));
			if (menu != null) {
				return menu;
			}
		}
		return null;
	}

	/** Opens the row's context menu and picks the item titled titleId. */
	private void contextMenu(int position, int titleId) throws Exception {
		// The framework's context menu is filled by the row, and every item whose title equals the
		// string for titleId is selected. Services are then run once.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(screen.getString(titleId))) {
				screen.onContextItemSelected(menu.getItem(i));
			}
		}
		host.runServices();
	}

	/** Presses a button of the dialog last shown. */
	private void press(int button) throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		host.runServices();
	}

	/** Waits for the track-info dialog, running the main looper meanwhile. */
	private AlertDialog trackInfo() throws Exception {
		// Polls up to 200 times, 50 ms apart, which is about 10 seconds. The real sleep gives the
		// background fetch time, and idling the looper lets its result show the dialog.
		for (int i = 0; i < 200; i++) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog instanceof AlertDialog && dialog.isShowing()) {
				return (AlertDialog) dialog;
			}
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		throw new AssertionError("no track info");
	}

	@Test
	public void showsTheSamplePlaylistUnderItsTitle() throws Exception {
		// The expected list is the activity title followed by each track title, in order. The
		// tracks are built from the same four resource arrays the screen uses.
		assertNotNull(screen.getPackageManager().resolveActivity(launcher, 0));
		Playlist sample = new Playlist.PlaylistBuilder(screen).withResources(screen, res("array", "_track_files"),
				res("array", "_track_titles"), res("array", "_track_descriptions"), res("array", "_track_types")).build();
		List<String> expected = new ArrayList<>(Arrays.asList(screen.getString(res("string", "_activity_title"))));
		for (int i = 0; i < sample.size(); i++) {
			expected.add(sample.getItem(i).title);
		}
		assertEquals(expected, ScreenHost.shows(screen));
	}

	@Test
	public void aRowTapPlaysAndTheControlsFollowTheService() throws Exception {
		// A tap on row 0 must start playback. It must show the first title and the 3000 ms total,
		// and it must swap the play button for pause.
		play(0);
		AudioService audio = host.audio.get();
		assertTrue(audio.isPlaying());
		assertEquals("Track one", text(R.id.track_title));
		assertEquals("0:03", text(R.id.time_total));
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

		click(R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		// The time blinks while paused.
		assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());

		SeekBar seekBar = view(R.id.seekbar);
		// fromUser is true, so this acts as a drag to 1500 ms. The service moves there, and the
		// time shows "0:01", whole seconds of 1.5 s.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		host.runServices();
		assertEquals(1500, audio.getPosition());
		assertEquals("0:01", text(R.id.time_current));

		click(R.id.next);
		assertEquals("Track two", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Track one", text(R.id.track_title));
		assertTrue(audio.isPlaying());

		// The service's process goes away: the screen lets its binding go when stopped and binds again when started.
		ServiceConnection connection = shadowOf(host.app).getBoundServiceConnections().get(0);
		connection.onServiceDisconnected(new ComponentName(screen, AudioService.class));
		controller.pause().stop();
		assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
		controller.start().resume();
		host.runServices();
		assertTrue(shadowOf(host.app).getBoundServiceConnections().contains(connection));
	}

	@Test
	public void modesFromTheMenuChangeTheIndicatorsAndSurviveRecreation() throws Exception {
		ImageView shuffle = view(R.id.indicator_shuffle);
		// The filter object is compared before and after the menu choices, so the shuffle
		// indicator must change its tint.
		Object sequential = shuffle.getColorFilter();
		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_single);
		Object shuffled = shuffle.getColorFilter();
		assertNotEquals(sequential, shuffled);

		// recreate() replaces the activity, so screen must be fetched again. The indicators are
		// then read from the new views, which must keep shuffle and the repeat-one drawable.
		controller.recreate();
		screen = controller.get();
		host.runServices();
		assertEquals(shuffled, ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
		ImageView repeat = view(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void refreshGoToCurrentTrackAndStopFromTheMenu() throws Exception {
		MenuItem refresh = optionsMenu(screen.getWindow().getDecorView()).findItem(R.id.refresh);
		// The refresh item exists exactly for screens whose playlist Playlist.isExpandable reports
		// as expandable.
		assertEquals(Playlist.isExpandable(screen, res("array", "_track_types"), res("array", "_track_files")), refresh != null);
		if (refresh != null) {
			// The action view is expanded while the refresh runs. It must collapse once
			// runServices lets the started work finish, leaving more than four rows.
			shadowOf(screen).clickMenuItem(R.id.refresh);
			assertTrue(refresh.isActionViewExpanded());
			host.runServices();
			assertFalse(refresh.isActionViewExpanded());
			assertTrue(((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount() > 4);
		}

		menu(R.id.goto_current_track);
		// Before any track has played, going to the current track only shows the no-current-track
		// toast.
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		play(0);
		menu(R.id.stop);
		assertTrue(host.audio.get().isStopped());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
	}

	@Test
	public void trackInfoShowsTheStreamStatusAndTheAssetsTextAndTags() throws Exception {
		contextMenu(3, R.string.audio_context_menu_track_info);
		AlertDialog dialog = trackInfo();
		assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().startsWith("Live stream"));
		String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
		assertTrue(status, status.endsWith(screen.getString(R.string.metadata_bitrate, StandInServer.BITRATE_KBPS)));
		press(DialogInterface.BUTTON_POSITIVE);
		// Robolectric prepares a managed dialog only when it creates it (Android, on every show).
		screen.removeDialog(2);

		// The tags are registered under a DataSource built from the asset's descriptor, start
		// offset and length. All three must match what the app passes to the retriever for the
		// shadow to return them.
		AssetFileDescriptor asset = screen.getAssets().openFd(screenClass.getSimpleName() + "/track1.wav");
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		int[] keys = {MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
		String[] tags = {"An Artist", "An Album", "2019"};
		for (int i = 0; i < keys.length; i++) {
			ShadowMediaMetadataRetriever.addMetadata(source, keys[i], tags[i]);
		}
		contextMenu(0, R.string.audio_context_menu_track_info);
		dialog = trackInfo();
		assertEquals("Track one", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("The first sample track", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		// Audio562721 has no file callback: its file listener passes no tags, so the rows stay hidden.
		boolean shown = !screenClass.getSimpleName().equals("Audio562721");
		int[] rows = {R.id.artist_text, R.id.album_text, R.id.year_text};
		for (int i = 0; i < rows.length; i++) {
			TextView row = (TextView) dialog.findViewById(rows[i]);
			// A row counts as its text only while visible, and as null otherwise. Hidden rows
			// therefore match the null expected for Audio562721.
			assertEquals(shown ? tags[i] : null, row.getVisibility() == View.VISIBLE ? row.getText().toString() : null);
		}

		// Rotated while an asset's info is fetched: Android restores the progress dialog, preparing it again, before
		// the playlist is loaded back (Robolectric restores no managed dialog, so that step is taken here).
		if (Playlist.isExpandable(screen, res("array", "_track_types"), res("array", "_track_files"))) {
			press(DialogInterface.BUTTON_POSITIVE);
			screen.removeDialog(2);
			// This executor drops every task, so the info fetch never finishes and its progress
			// dialog is still pending across the recreate.
			ShadowPausedAsyncTask.overrideExecutor(task -> { });
			contextMenu(0, R.string.audio_context_menu_track_info);
			controller.recreate();
			screen = controller.get();
			screen.showDialog(3);
			assertEquals("Track one", ((TextView) trackInfo().findViewById(R.id.title_text)).getText().toString());
		}
	}

	@Test
	public void setAsSoundAfterThePermissionStepsOrItsMessage() throws Exception {
		// Storage is reported mounted, and write-settings is refused, so setting a sound must go
		// through the settings step first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		// A refused write-settings step sets nothing.
		contextMenu(0, R.string.audio_context_menu_ringtone);
		press(DialogInterface.BUTTON_NEGATIVE);
		// Pressing the negative button on the settings prompt starts nothing.
		assertNull(shadowOf(screen).getNextStartedActivityForResult());

		contextMenu(0, R.string.audio_context_menu_ringtone);
		press(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		// The settings screen is opened for this app's package. Write-settings is then allowed
		// before its result comes back, so the app moves on to request storage permission.
		assertEquals("package:com.obneren.aghanitorkia_2019", settings.intent.getDataString());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Once storage permission is granted, runServices runs the service the result starts, and
		// a default ringtone must then exist.
		screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		host.runServices();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

		// Both permissions are now held, so the notification and alarm sounds are set straight
		// from the context menu, with no further prompt.
		contextMenu(1, R.string.audio_context_menu_notification_sound);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
		contextMenu(1, R.string.audio_context_menu_alarm_sound);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

		// Row 3 cannot become an alarm sound. The screen shows the live-stream message naming the
		// alarm sound instead.
		contextMenu(3, R.string.audio_context_menu_alarm_sound);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheTracksText() throws Exception {
		contextMenu(2, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Sharing row 2 sends "Remote track" followed by its URL on port 8089 under the screen's
		// folder. Sharing from the menu while track one plays sends its title.
		assertEquals(screen.getString(R.string.listening_to, "Remote track http://127.0.0.1:8089/" + screenClass.getSimpleName()
				+ "/track2.wav"), share.getStringExtra(Intent.EXTRA_TEXT));

		play(0);
		menu(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, "Track one"),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theNotificationReopensTheScreen() throws Exception {
		play(1);
		// The saved intent inside the foreground notification's content PendingIntent must target
		// this screen. A second screen opened with it must show the playing track and the pause
		// button; ScreenHost keeps this controller too and closes it.
		Intent reopen = shadowOf(shadowOf(host.audio.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(screenClass.getName(), reopen.getComponent().getClassName());
		screen = host.open(screenClass, reopen).get();
		assertEquals("Track two", text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
	}
}
