package com.obneren.aghanitorkia_2019;

final class Audio562760$17 implements TrackInfoCallback {
	final Audio562760 activity;
	final AudioItem item;

	Audio562760$17(Audio562760 audioActivity, AudioItem item) {
		activity = audioActivity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Replaces dialog 3 with dialog 2. A null trackInfo blanks artist, album and year so no
		// earlier track's values remain.
		activity.removeDialog(3);
		activity.clearTrackBitmap();
		activity.trackTitle = item.title;
		if (null != trackInfo) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.initTrackInfoLayout();
		activity.showingTrackInfo = true;
		activity.clearTrackInfoBitmap();
		activity.showDialog(2);
	}
}
