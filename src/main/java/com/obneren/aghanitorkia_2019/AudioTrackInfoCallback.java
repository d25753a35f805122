/*
 * Fills the track-info fields of an Audio562773 when info for an item arrives, then replaces
 * dialog 3 with dialog 2. Title and description always come from the item; artist, album and year
 * come from the TrackInfo.
 */
package com.obneren.aghanitorkia_2019;

final class AudioTrackInfoCallback implements TrackInfoCallback
{
   final AudioItem item;
   final Audio562773 audio;

   AudioTrackInfoCallback(Audio562773 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      audio.removeDialog(3);
      audio.currentTask = null;
      audio.trackInfoTitle = item.title;
      // A null result still opens the dialog, with those three fields left empty.
      if (trackInfo != null)
      {
         audio.trackInfoArtist = trackInfo.artist;
         audio.trackInfoAlbum = trackInfo.album;
         audio.trackInfoYear = trackInfo.year;
      }
      else
      {
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
      }
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.trackInfoScrollY = 0;
      audio.showingTrackInfo = true;
      audio.pendingTrackInfoItem = null;
      audio.showDialog(2);
   }

}
