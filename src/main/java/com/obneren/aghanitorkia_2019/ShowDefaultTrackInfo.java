/*
 * Runnable that closes dialog 3, clears the owner's pending track-info lookup, fills its fields
 * with only the item's title and description while blanking artist, album, year and shoutcast,
 * then shows dialog 2.
 */
package com.obneren.aghanitorkia_2019;

final class ShowDefaultTrackInfo implements Runnable {
    final AudioItem item;
    final Audio562768 owner;

    ShowDefaultTrackInfo(Audio562768 audioActivity, AudioItem audioItem) {
        owner = audioActivity;
        item = audioItem;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
