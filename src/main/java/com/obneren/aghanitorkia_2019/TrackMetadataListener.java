package com.obneren.aghanitorkia_2019;

final class TrackMetadataListener implements DownloadManager.DownloadListener {
    final AudioItem item;
    final Audio562768 owner;

    TrackMetadataListener(Audio562768 audioActivity, AudioItem audioItem) {
        owner = audioActivity;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        owner.showTrackInfo(item, trackMetadata);

    }

    @Override
    public final void onError(String streamUrl, int code) {
        // Only codes -1 and -3 keep the stream URL for the owner; every other code is ignored.
        switch (code) {
            case -1:
            // -1 falls through to -3 on purpose.
            case -3:
                owner.lastBadStreamUrl = streamUrl;
        }
    }
}
