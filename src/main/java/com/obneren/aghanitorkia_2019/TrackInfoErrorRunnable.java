/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast; as a Runnable
 * it can be posted to the UI thread.
 */
package com.obneren.aghanitorkia_2019;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(Activity owner) {
        
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Activity owner;
}
