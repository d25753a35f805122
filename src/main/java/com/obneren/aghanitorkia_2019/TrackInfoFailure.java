/*
 * Runnable that closes dialog 3 on the owning activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.obneren.aghanitorkia_2019;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
    final Audio562768 owner;

    TrackInfoFailure(Audio562768 audioActivity) {
        owner = audioActivity;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
