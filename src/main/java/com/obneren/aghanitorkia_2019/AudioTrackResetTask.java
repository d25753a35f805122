/*
 * Opens the track-info dialog for an item using only its title and description. It clears artist,
 * album, year and the shoutcast field, resets scrolling to the top, and replaces dialog 3 with
 * dialog 2.
 */
package com.obneren.aghanitorkia_2019;

final class AudioTrackResetTask implements Runnable
{
   final AudioItem item;
   final Audio562773 audio;

   AudioTrackResetTask(Audio562773 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run()
   {
      // Same steps as AudioTrackInfoCallback with no info.
      audio.removeDialog(3);
      audio.currentTask = null;
      audio.pendingTrackInfoItem = null;
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.trackInfoScrollY = 0;
      audio.showingTrackInfo = true;
      audio.showDialog(2);
	  }
}
