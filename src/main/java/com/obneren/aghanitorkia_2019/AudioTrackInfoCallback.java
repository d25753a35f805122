package com.obneren.aghanitorkia_2019;

final class AudioTrackInfoCallback implements TrackInfoCallback
{
   final AudioItem item;
   final Audio562773 audio;

   AudioTrackInfoCallback(Audio562773 paramAudio, AudioItem paramAudioItem)
   {
      audio = paramAudio;
      item = paramAudioItem;
   }

   /**
    * Null info clears artist, album and year to empty strings. Title and description always come
    * from the item. Dialog 3 is removed before dialog 2 is shown.
    */
   @Override
   public final void onTrackInfo(TrackInfo paramTrackInfo)
   {
      audio.removeDialog(3);
      audio.currentTask = null;
      audio.trackInfoTitle = item.title;
      if (paramTrackInfo != null)
      {
         audio.trackInfoArtist = paramTrackInfo.artist;
         audio.trackInfoAlbum = paramTrackInfo.album;
         audio.trackInfoYear = paramTrackInfo.year;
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
