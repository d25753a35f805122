/*
 * A download listener bound to one item. Metadata is passed to the activity's showTrackInfo for
 * that item, and only some error messages are kept as the activity's last bad stream URL.
 */
package com.obneren.aghanitorkia_2019;

final class TrackRequestListener
    implements DownloadManager.DownloadListener
{

    TrackRequestListener(Audio562783 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onError(String text, int code)
    {
        // Only codes -1 and -3 store the message in lastBadStreamUrl. All other codes are ignored.
        switch(code)
        {
        default:
            return;

        case -1:
        case -3: 
            activity.lastBadStreamUrl = text;
            break;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        // The listener does no work of its own; the item captured at construction decides which
        // track the metadata belongs to.
        activity.showTrackInfo(item, metadata);
    }

    private final Audio562783 activity;
    private final AudioItem item;
}
