package com.obneren.aghanitorkia_2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.obneren.aghanitorkia_2019.standin.StandInServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The Android host's part for the screens under Robolectric: opens a screen from its launcher
 * intent, hands its bindService the binder of a running AudioService, and runs the services the
 * app starts with the intents it sent them.
 */
class ScreenHost {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Created once, eagerly. Its onBind(null) binder is what every screen receives, and
	 * runServices sends AudioService start intents to this same instance, so the screens and the
	 * test see one service.
	 */
	final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
	/**
	 * Every controller open() made, kept so that close() can tear each one down.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();

	ScreenHost() {
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
	}

	/**
	 * Starts the stand-in server on the port the sample playlists name. While another run on this
	 * machine holds the port, it waits for it (up to two minutes), then uses that run's server.
	 */
	static StandInServer serve() throws IOException {
		// The deadline is 120000 ms, two minutes, with a retry every 100 ms, so there are about
		// 1200 attempts at most. When time runs out or the thread is interrupted it returns null
		// and starts nothing, so callers must null-check the result before calling stop().
		for (long end = System.currentTimeMillis() + 120000; ; ) {
			try {
				return StandInServer.start(StandInServer.DEFAULT_PORT, new File(StandInServer.DEFAULT_ROOT));
			} catch (BindException e) {
				if (System.currentTimeMillis() > end) {
					return null;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException stop) {
					return null;
				}
			}
		}
	}

	static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	/** The class names of the launcher screens the manifest declares. */
	List<String> launcherScreens() {
		List<String> names = new ArrayList<>();
		// setPackage limits the launcher query to this app's own activities.
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcherIntent().setPackage(app.getPackageName()), 0)) {
			names.add(info.activityInfo.name);
		}
		return names;
	}

	/** Starts the screen from intent and runs what it starts. */
	<A extends Activity> ActivityController<A> open(Class<A> screen, Intent intent) throws Exception {
		// setup() drives the activity through create, start and resume to visible. Services
		// started in those callbacks are then run before the controller is returned.
		ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup();
		opened.add(controller);
		runServices();
		return controller;
	}

	/** Idles the main looper and runs each service started meanwhile, until none is left. */
	@SuppressWarnings("unchecked")
	void runServices() throws Exception {
		// Idling first lets work the screen posted to the main looper reach startService, so its
		// intent is queued before the loop reads the queue.
		shadowOf(Looper.getMainLooper()).idle();
		// The looper is idled again after each intent, because a service's work may post messages
		// or start further services. The loop ends only when the queue is empty.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			// The service class is read from the intent's explicit component, so only explicit
			// intents are expected here.
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			if (type == AudioService.class) {
				// Start intents for AudioService go to the shared instance, so its playback state
				// carries across commands. The arguments are flags 0 and startId 1.
				audio.withIntent(intent).startCommand(0, 1);
			} else if (IntentService.class.isAssignableFrom(type)) {
				// onHandleIntent is protected, so reflection with setAccessible calls it directly
				// on the test thread. The work is therefore finished before runServices goes on,
				// instead of running on the IntentService worker thread. The service is destroyed
				// afterwards.
				Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
				handle.invoke(service.get(), intent);
				service.destroy();
			} else {
				// Any other service is created and given one start command, and is not destroyed
				// here.
				Robolectric.buildService(type, intent).create().startCommand(0, 1);
			}
		}
	}

	/**
	 * Closes the screens opened and the service: LocalBroadcastManager is one instance for all
	 * tests, so a screen left open would still receive the next test's broadcasts.
	 */
	void close() {
		for (ActivityController<?> controller : opened) {
			// Each controller is assumed to be resumed, so it is taken down in lifecycle order:
			// pause, stop, then destroy. The screens unbind before the service they were bound to
			// is destroyed.
			controller.pause().stop().destroy();
		}
		audio.destroy();
	}

	/** What the screen shows: the title in its action bar, then the title of each row of its list. */
	static List<String> shows(Activity screen) {
		List<String> shown = new ArrayList<>();
		// String.valueOf turns a null title into "null" instead of throwing.
		shown.add(String.valueOf(((AppCompatActivity) screen).getSupportActionBar().getTitle()));
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		RecyclerView.Adapter adapter = list.getAdapter();
		// With no adapter set, the list holds only the title. Otherwise each row is created and
		// bound through the adapter directly, so rows beyond the visible area are included without
		// scrolling, and each row's text is read from android.R.id.text1.
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
			RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
			adapter.bindViewHolder(row, i);
			shown.add(((TextView) row.itemView.findViewById(android.R.id.text1)).getText().toString());
		}
		return shown;
	}
}
