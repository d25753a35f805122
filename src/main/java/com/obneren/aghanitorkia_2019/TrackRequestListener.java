package com.obneren.aghanitorkia_2019;

/**
 * Download callbacks tied to one AudioItem.
 */
final class TrackRequestListener
    implements DownloadManager.DownloadListener
{

    TrackRequestListener(Audio562783 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -1 and -3 store the message in lastBadHtml. All other codes are ignored.
        switch(i)
        {
        default:
            return;

        case -1:
        case -3: 
            activity.lastBadHtml = s;
            break;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        // Shows the metadata for the item this listener was built with.
        activity.showTrackInfo(item, trackmetadata);
    }

    private final Audio562783 activity;
    private final AudioItem item;
}
