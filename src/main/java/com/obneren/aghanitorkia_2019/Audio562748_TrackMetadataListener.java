package com.obneren.aghanitorkia_2019;

/**
 * Only failure codes -3 and -1 keep the returned text in lastBadHtml. Other failure codes are
 * ignored.
 */
final class Audio562748_TrackMetadataListener implements DownloadManager.DownloadListener {
    final Audio562748 this$0;
    final AudioItem val$item;

    Audio562748_TrackMetadataListener(final Audio562748 audio562748, final AudioItem audioItem) {
        this$0 = audio562748;
        val$item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata data) {

        this.this$0.showTrackInfo(this.val$item, data);
    }

    @Override
    public final void onError(String result, int code) {

        switch (code) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = result;
                break;
        }
    }
}
