/*
 * Removes dialog 3 of the given Audio562773 and shows a long toast with the
 * unable-to-get-track-info string.
 */
package com.obneren.aghanitorkia_2019;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable
{
   final Audio562773 audio;

   UnableToGetInfoTask(Audio562773 audio)
   {
      this.audio = audio;
   }

   @Override
   public final void run()
   {
      audio.removeDialog(3);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
