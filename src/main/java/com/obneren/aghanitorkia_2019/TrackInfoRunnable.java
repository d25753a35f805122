/*
 * Shows dialog 2 with only the item's own title and description, blanking artist, album, year and
 * shoutcast, after removing dialog 3 and clearing the owner's current task and pending track-info
 * item.
 */
package com.obneren.aghanitorkia_2019;

final class TrackInfoRunnable implements Runnable {
    TrackInfoRunnable(Audio562779 owner, AudioItem item) {
        
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearCurrentTask();
        owner.clearPendingTrackInfoItem();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
    
    final Audio562779 owner;
    final AudioItem item;
}
