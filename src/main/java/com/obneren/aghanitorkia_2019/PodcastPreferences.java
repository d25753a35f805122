/*
 * Reads the player type stored by name in the default shared preferences. A stored name that
 * matches no PlayerType constant makes valueOf throw IllegalArgumentException.
 */
package com.obneren.aghanitorkia_2019;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's playback preferences.
 */
public class PodcastPreferences {

	/** The player type stored under "player_type" in the default preferences; STREAM when none is stored. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
