/*
 * Turns milliseconds into whole minutes and zero-padded seconds, dropping the leftover
 * milliseconds: 61999 gives "1:01".
 */
package com.obneren.aghanitorkia_2019;

import java.util.Locale;

/**
 * Formats player positions and durations.
 */
public class TimeFormat {

	/** Milliseconds as m:ss: 0 is "0:00", 83000 is "1:23". */
	public static String format(int millis) {
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
