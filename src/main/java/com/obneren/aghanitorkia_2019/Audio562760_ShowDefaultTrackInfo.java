/*
 * Runnable that, for an Audio562760, drops the progress dialog 3, clears the pending task and
 * track, and opens dialog 2 filled only with the captured item's title and description.
 */
package com.obneren.aghanitorkia_2019;

final class Audio562760_ShowDefaultTrackInfo implements Runnable {
	final Audio562760 activity;
	final AudioItem item;

	/**
	 * Only references are stored; the item's fields are read when run executes.
	 */
	Audio562760_ShowDefaultTrackInfo(Audio562760 audioActivity, AudioItem item) {
		activity = audioActivity;
		this.item = item;
	}

	/**
	 * Shows dialog 2 with only the item's title and description. All other fields are cleared so
	 * no earlier track's values remain.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.pendingTrack = null;
		/* fill in minimal information */
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
