package com.obneren.aghanitorkia_2019;

final class AudioTrackCallback implements DownloadManager.DownloadListener
{
   final AudioItem item;
   final Audio562773 audio;

   AudioTrackCallback(Audio562773 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   /**
    * Only codes -3 and -1 keep the message, stored as lastBadStreamUrl. All other codes are ignored.
    */
   @Override
   public final void onError(String errorMessage, int code)
   {
      switch (code)
      {
         case -3:
         case -1:
        	 audio.lastBadStreamUrl = errorMessage;
    	 break;
      }
   }

   @Override
   public final void onMetadata(TrackMetadata metadata)
   {
      audio.showTrackInfo(item, metadata);
   }

}
