/*
 * Forwards one item's download callbacks to its owning Audio562779: metadata reaches showTrackInfo
 * together with the item it was requested for, and selected error codes record the failing stream
 * URL on the owner, each new one overwriting the last.
 */
package com.obneren.aghanitorkia_2019;

final class MetadataListener implements DownloadManager.DownloadListener {
    MetadataListener(Audio562779 owner, AudioItem item) {
        
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(TrackMetadata track) {
        owner.showTrackInfo(item, track);
    }
    
    @Override
    public final void onError(String streamUrl, int exceptionCode) {
        // Only codes -3 and -1 keep the stream URL in owner.lastBadStreamUrl. Any other code is
        // ignored.
        switch (exceptionCode) {
            case -3:
            case -1:
                break;
            default:
                return;
        }
        
        owner.lastBadStreamUrl = streamUrl;
    }
    
    final Audio562779 owner;
    final AudioItem item;
}
