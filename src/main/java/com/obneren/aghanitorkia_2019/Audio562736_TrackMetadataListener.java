package com.obneren.aghanitorkia_2019;

/**
 * Hands downloaded metadata to the owning Audio562736 for the captured item.
 */
final class Audio562736_TrackMetadataListener implements DownloadManager.DownloadListener {
    Audio562736_TrackMetadataListener(Audio562736 audio562736, AudioItem audioitem)
    {
        outer = audio562736;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        outer.handleTrackMetadata(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Codes -1 and -3 keep the message in lastBadHtml; -2 and any other code are ignored.
        switch(i)
        {
        case -2: 
        default:
            break;

        case -1:
        case -3: 
            outer.lastBadHtml = s;
            break;
        }
    }

    final Audio562736 outer;
    final AudioItem item;
}
