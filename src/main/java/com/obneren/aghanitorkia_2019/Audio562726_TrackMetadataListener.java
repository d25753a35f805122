package com.obneren.aghanitorkia_2019;

final class Audio562726_TrackMetadataListener implements DownloadManager.DownloadListener
{

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        // The metadata is shown for the item this listener was created with.
        activity.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message in lastBadHtml. Every other code is ignored.
        switch(i)
        {
        default:
            return;

        case -3: 
        case -1: 
            activity.lastBadHtml = s;
            break;
        }
    }

    final Audio562726 activity;
    final AudioItem item;

    Audio562726_TrackMetadataListener(Audio562726 audio562726, AudioItem audioitem)
    {
        activity = audio562726;
        item = audioitem;
    }
}
