/*
 * Runnable that closes the progress dialog 3 of an Audio562748 and shows dialog 2 built only from
 * the captured item. currentTask and pendingTrackInfoItem are cleared first, so nothing is left
 * marked as fetching.
 */
package com.obneren.aghanitorkia_2019;

/**
 * Fallback that shows dialog 2 with only the item's title and description, every other field
 * blank. Unlike the callback version, the pending item is cleared before the fields are set.
 */
final class Audio562748_ShowDefaultTrackInfo implements Runnable {
    final Audio562748 activity;
    final AudioItem item;

    Audio562748_ShowDefaultTrackInfo(final Audio562748 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {

        this.activity.removeDialog(3);
        this.activity.currentTask = null;
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // Artist, album, year and the stream text are blanked so no earlier track's values remain
        // in the dialog.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
