/*
 * Callback that copies a TrackInfo result, plus the captured item's title and description, into an
 * Audio562760's track-info fields and shows dialog 2. pendingTask is cleared first and
 * pendingTrack only just before the dialog is shown.
 */
package com.obneren.aghanitorkia_2019;

final class Audio562760_TrackInfoReceiver implements TrackInfoCallback {
	final Audio562760 activity;
	final AudioItem item;

	Audio562760_TrackInfoReceiver(Audio562760 audioActivity, AudioItem item) {
		activity = audioActivity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Replaces dialog 3 with dialog 2. A null trackInfo blanks artist, album and year so no
		// earlier track's values remain.
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.trackInfoTitle = item.title;
		if (null != trackInfo) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The stream text is never taken from TrackInfo, so it is always blanked here.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrack = null;
		activity.showDialog(2);
	}
}
