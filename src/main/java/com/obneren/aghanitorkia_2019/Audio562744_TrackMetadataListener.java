/*
 * Routes a download task's metadata to Audio562744.showTrackInfo with the captured item, and keeps
 * the failure text of codes -1 and -3 in lastBadStreamUrl.
 */
package com.obneren.aghanitorkia_2019;

/**
 * Result listener bound to one Audio562744 and one item.
 */
final class Audio562744_TrackMetadataListener implements DownloadManager.DownloadListener {
    final Audio562744 audio;
    final AudioItem item;

    Audio562744_TrackMetadataListener(Audio562744 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata track) {
        // The item comes from construction, not from the result, so the info is shown for the item
        // that was asked about.
        this.audio.showTrackInfo(this.item, track);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only error codes -3 and -1 store the message. All other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadStreamUrl = errorMessage;
        }
    }
}
