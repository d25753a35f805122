/*
 * Receives a TrackInfo result for one item and writes it into an Audio562748's track-info fields
 * before showing dialog 2. currentTask is cleared at the start and pendingTrackInfoItem just
 * before the dialog, so by the time dialog 2 appears neither fetch marker remains set.
 */
package com.obneren.aghanitorkia_2019;

/**
 * Closes dialog 3 and fills the track-info fields, then shows dialog 2. Artist, album and year
 * become empty strings when trackInfo is null. Title and description always come from the item.
 */
final class Audio562748_TrackInfoReceiver implements TrackInfoCallback {
    final Audio562748 activity;
    final AudioItem item;

    Audio562748_TrackInfoReceiver(final Audio562748 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        this.activity.removeDialog(3);
        this.activity.currentTask = null;
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The stream text never comes from TrackInfo, so it is blanked here and no earlier value
        // remains.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The offset is reset so the new dialog opens at its top.
        this.activity.trackInfoScrollY = 0;
        // Set before showDialog(2), so the flag is already true when the dialog is shown.
        this.activity.showingTrackInfo = true;
        this.activity.pendingTrackInfoItem = null;
        this.activity.showDialog(2);
    }
}
