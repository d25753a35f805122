/*
 * Drops Audio562744's progress dialog 3 and shows a long toast saying track info could not be
 * fetched; no track-info field is changed.
 */
package com.obneren.aghanitorkia_2019;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a message.
 */
final class Audio562744_TrackInfoFailure implements Runnable {
    final Audio562744 audio;

    Audio562744_TrackInfoFailure(Audio562744 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
