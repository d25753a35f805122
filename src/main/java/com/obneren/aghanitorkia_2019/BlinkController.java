/*
 * Drives a repeating tick on the main looper: repeat runs tick and then posts itself again PERIOD
 * ms later.
 */
package com.obneren.aghanitorkia_2019;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread again and again, every half second, from start() until
 * stop().
 */
public class BlinkController {

	/** Milliseconds between two runs. */
	private static final long PERIOD = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable repeat = new Runnable() {

		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, PERIOD);
		}
	};

	public BlinkController(Runnable tick) {
		this.tick = tick;
	}

	/** Starts the runs; a start while running starts them afresh. */
	public void start() {
		// Removing the pending run first leaves a single chain, and the first tick runs at once.
		handler.removeCallbacks(repeat);
		handler.post(repeat);
	}

	public void stop() {
		handler.removeCallbacks(repeat);
	}
}
