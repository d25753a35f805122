/*
 * Runnable used when track info for an Audio562760 cannot be obtained; it leaves every track-info
 * field as it was.
 */
package com.obneren.aghanitorkia_2019;

import android.widget.Toast;

final class Audio562760_TrackInfoFailure implements Runnable {
	final Audio562760 activity;

	Audio562760_TrackInfoFailure(Audio562760 audioActivity) {
		activity = audioActivity;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast instead of the track details.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
