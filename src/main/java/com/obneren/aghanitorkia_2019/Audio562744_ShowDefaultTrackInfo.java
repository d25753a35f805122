/*
 * Runnable that replaces dialog 3 with dialog 2 on an Audio562744. It first clears the pending
 * task and item, so the fetch no longer counts as running, then fills the track-info fields from
 * the captured item alone.
 */
package com.obneren.aghanitorkia_2019;

/**
 * Fallback that shows dialog 2 with only the item's title and description.
 */
final class Audio562744_ShowDefaultTrackInfo implements Runnable {
    final Audio562744 audio;
    final AudioItem item;

    Audio562744_ShowDefaultTrackInfo(Audio562744 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.pendingTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // Cleared so values left from an earlier track do not show.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The scroll offset is reset so the dialog opens at its top, not at an offset kept from an
        // earlier track.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
