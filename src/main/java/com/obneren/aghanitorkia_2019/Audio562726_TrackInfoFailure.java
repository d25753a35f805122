package com.obneren.aghanitorkia_2019;

import android.widget.Toast;

final class Audio562726_TrackInfoFailure
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio562726 activity;

    Audio562726_TrackInfoFailure(Audio562726 audio562726)
    {
        activity = audio562726;
    }
}
