package com.obneren.aghanitorkia_2019;

import android.content.Context;

/**
 * The screens' player setting: how AudioService plays their tracks.
 */
public class PodcastPreferences {

	/** The player type; STREAM is the only one. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
