/*
 * Callback that turns a TrackInfo result into the track-info fields of an Audio562744 and opens
 * dialog 2 in place of dialog 3. Artist, album and year come from the result when there is one,
 * and the pending task and item are cleared so the fetch no longer counts as running.
 */
package com.obneren.aghanitorkia_2019;

/**
 * Fills the track info fields for one item and shows dialog 2.
 */
final class Audio562744_TrackInfoReceiver implements TrackInfoCallback {
    final Audio562744 audio;
    final AudioItem item;

    Audio562744_TrackInfoReceiver(Audio562744 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.audio.removeDialog(3);
        this.audio.pendingTask = null;
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Always cleared. Title and description always come from the item.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // pendingItem is cleared only after the fields are filled, just before dialog 2 is shown.
        this.audio.pendingItem = null;
        this.audio.showDialog(2);
    }
}
