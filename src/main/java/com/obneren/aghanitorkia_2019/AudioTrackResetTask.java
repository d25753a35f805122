package com.obneren.aghanitorkia_2019;

final class AudioTrackResetTask implements Runnable
{
   final AudioItem item;
   final Audio562773 audio;

   AudioTrackResetTask(Audio562773 paramAudio, AudioItem paramAudioItem)
   {
      audio = paramAudio;
      item = paramAudioItem;
   }

   /**
    * This matches AudioTrackInfoCallback with no info: artist, album, year and shoutcast are
    * cleared, and title and description come from the item.
    */
   @Override
   public final void run()
   {
      audio.removeDialog(3);
      Audio562773.access$5300(audio);
      Audio562773.access$5500(audio);
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      Audio562773.access$5100(audio);
      audio.showingTrackInfo = true;
      audio.showDialog(2);
	  }
}
