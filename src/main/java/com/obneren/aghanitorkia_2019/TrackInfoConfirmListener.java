/*
 * Fills the owner's track-info fields when track info arrives for one item, then swaps dialog 3
 * for dialog 2. Title and description always come from the item; artist, album and year come from
 * the callback, or are blank when it delivers null. The shoutcast field is always blanked.
 */
package com.obneren.aghanitorkia_2019;

final class TrackInfoConfirmListener implements TrackInfoCallback {
    TrackInfoConfirmListener(Audio562779 owner, AudioItem item) {
        
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearCurrentTask();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.clearPendingTrackInfoItem();
        owner.showDialog(2);
    }
    
    final Audio562779 owner;
    final AudioItem item;
}
