/*
 * Runnable that closes an Audio562748's progress dialog 3 and shows a long toast saying track info
 * was unavailable; no track-info field is changed.
 */
package com.obneren.aghanitorkia_2019;

import android.widget.Toast;

final class Audio562748_TrackInfoFailure implements Runnable {
    final Audio562748 activity;

    Audio562748_TrackInfoFailure(final Audio562748 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {

        this.activity.removeDialog(3);
        // This replaces the info dialog rather than following it.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
