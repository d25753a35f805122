package com.obneren.aghanitorkia_2019;

/**
 * Closes dialog 3 and fills the track-info fields, then shows dialog 2. Artist, album and year
 * become empty strings when trackInfo is null. Title and description always come from the item.
 */
final class Audio562748_TrackInfoReceiver implements TrackInfoCallback {
    final Audio562748 this$0;
    final AudioItem val$item;

    Audio562748_TrackInfoReceiver(final Audio562748 audio562748, final AudioItem audioItem) {
        this$0 = audio562748;
        val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        this.this$0.removeDialog(3);
        this.this$0.currentTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // Set before showDialog(2), so the flag is already true when the dialog is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.showDialog(2);
    }
}
