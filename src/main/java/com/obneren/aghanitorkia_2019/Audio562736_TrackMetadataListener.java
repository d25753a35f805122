/*
 * Bridges a download task's callbacks to an Audio562736 for one item. Metadata goes to
 * handleTrackMetadata with the item captured at construction, and a failure with code -1 or -3
 * leaves its text in the activity's lastBadStreamUrl.
 */
package com.obneren.aghanitorkia_2019;

/**
 * Hands downloaded metadata to the owning Audio562736 for the captured item.
 */
final class Audio562736_TrackMetadataListener implements DownloadManager.DownloadListener {
    Audio562736_TrackMetadataListener(Audio562736 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        outer.handleTrackMetadata(item, metadata);
    }

    @Override
    public final void onError(String text, int code)
    {
        // Codes -1 and -3 keep the message in lastBadStreamUrl; -2 and any other code are ignored.
        switch(code)
        {
        case -2: 
        default:
            break;

        case -1:
        case -3: 
            outer.lastBadStreamUrl = text;
            break;
        }
    }

    /**
     * Both references are set once in the constructor, so each listener is tied to one activity
     * and one item.
     */
    final Audio562736 outer;
    final AudioItem item;
}
