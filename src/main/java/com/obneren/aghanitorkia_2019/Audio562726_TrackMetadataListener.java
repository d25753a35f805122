/*
 * Listener given to a DownloadManager for one AudioItem: metadata goes straight to the activity's
 * showTrackInfo for that item, and errors with selected codes record their text on the activity.
 */
package com.obneren.aghanitorkia_2019;

final class Audio562726_TrackMetadataListener implements DownloadManager.DownloadListener
{

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        // The metadata is shown for the item this listener was created with.
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String text, int code)
    {
        // Only codes -3 and -1 keep the message in lastBadStreamUrl. Every other code is ignored.
        switch(code)
        {
        default:
            return;

        case -3: 
        case -1: 
            // What is stored is the error text passed in, which the activity keeps in its
            // lastBadStreamUrl field.
            activity.lastBadStreamUrl = text;
            break;
        }
    }

    final Audio562726 activity;
    final AudioItem item;

    Audio562726_TrackMetadataListener(Audio562726 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
