/*
 * Listener for one Audio562748 request: metadata is passed with the captured item to
 * showTrackInfo, and a failure text is kept only for codes -3 and -1.
 */
package com.obneren.aghanitorkia_2019;

/**
 * Only failure codes -3 and -1 keep the returned text in lastBadStreamUrl. Other failure codes are
 * ignored.
 */
final class Audio562748_TrackMetadataListener implements DownloadManager.DownloadListener {
    final Audio562748 activity;
    final AudioItem item;

    Audio562748_TrackMetadataListener(final Audio562748 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata data) {

        // The captured item, not anything in the metadata, decides which track the info belongs
        // to.
        this.activity.showTrackInfo(this.item, data);
    }

    @Override
    public final void onError(String result, int code) {

        switch (code) {
            case -3:
            case -1:
                this.activity.lastBadStreamUrl = result;
                break;
        }
    }
}
