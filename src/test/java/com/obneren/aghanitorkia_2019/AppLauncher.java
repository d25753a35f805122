/*
 * Loops over every launcher activity the host lists, opens each one with its launcher intent, and
 * prints the first string it shows followed by the count and contents of the rest. The server
 * starts before any screen opens, and both it and the host are shut down in finally, even when a
 * screen fails.
 */
package com.obneren.aghanitorkia_2019;

import android.app.Activity;

import com.obneren.aghanitorkia_2019.standin.StandInServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app with Robolectric as its host and the stand-in server up on its port: starts every
 * launcher screen of the manifest from its launcher intent and prints what each shows (title,
 * number of rows, the rows' titles). A run, not a test, so `mvn test` leaves it out (its name is
 * no test's): `mvn -B -q test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		StandInServer server = ScreenHost.serve();
		ScreenHost host = new ScreenHost();
		try {
			for (String name : host.launcherScreens()) {
				Class<? extends Activity> screen = Class.forName(name).asSubclass(Activity.class);
				List<String> shown = ScreenHost.shows(host.open(screen, ScreenHost.launcherIntent().setClass(host.app, screen)).get());
				// shown.get(0) is taken as the title and the remainder as rows, so a screen that
				// shows nothing would throw here.
				System.out.println(name + ": \"" + shown.get(0) + "\", " + (shown.size() - 1) + " rows " + shown.subList(1, shown.size()));
			}
		} finally {
			host.close();
			// serve can give null, so only a server that actually started is stopped.
			if (server != null) {
				server.stop();
			}
		}
	}
}
