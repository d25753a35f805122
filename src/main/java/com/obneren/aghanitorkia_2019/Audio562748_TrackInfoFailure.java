package com.obneren.aghanitorkia_2019;

import android.widget.Toast;

final class Audio562748_TrackInfoFailure implements Runnable {
    final Audio562748 this$0;

    Audio562748_TrackInfoFailure(final Audio562748 audio562748) {
        this$0 = audio562748;
    }

    @Override
    public final void run() {

        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. This replaces the info dialog rather than following it.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
