/*
 * Ties a download task's result to one Audio562760 and item: metadata is passed on to
 * showTrackInfo together with the item captured at construction.
 */
package com.obneren.aghanitorkia_2019;

final class Audio562760_TrackMetadataListener implements DownloadManager.DownloadListener {
	final Audio562760 activity;
	final AudioItem item;

	/**
	 * Both references are kept for the listener's lifetime; nothing here checks them for null.
	 */
	Audio562760_TrackMetadataListener(Audio562760 audioActivity, AudioItem item) {
		activity = audioActivity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		activity.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String streamUrl, int errorCode) {
		// Only error codes -1 and -3 keep the stream URL on the activity. All other errors are
		// ignored.
		if (errorCode == -1 || errorCode == -3) {
			activity.lastBadStreamUrl = streamUrl;
		}
	}
}
