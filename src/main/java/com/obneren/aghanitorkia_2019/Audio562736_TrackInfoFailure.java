/*
 * Runs to drop dialog 3 and show a long toast with the unable_to_get_track_info string, without
 * clearing the activity's pending task or item.
 */
package com.obneren.aghanitorkia_2019;

import android.widget.Toast;

final class Audio562736_TrackInfoFailure implements Runnable {
    Audio562736_TrackInfoFailure(Audio562736 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 before the error toast.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio562736 outer;
}
