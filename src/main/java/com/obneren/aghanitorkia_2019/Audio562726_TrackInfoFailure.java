/*
 * Runnable that closes dialog 3 and shows a long toast saying the track information could not be
 * obtained, without touching the pending fetch fields.
 */
package com.obneren.aghanitorkia_2019;

import android.widget.Toast;

final class Audio562726_TrackInfoFailure
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio562726 activity;

    Audio562726_TrackInfoFailure(Audio562726 activity)
    {
        this.activity = activity;
    }
}
