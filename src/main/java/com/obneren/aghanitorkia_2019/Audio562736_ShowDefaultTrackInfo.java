/*
 * Runs to show dialog 2 with the item's details: it drops dialog 3 and the activity's pending task
 * and item, then blanks artist, album, year and shoutcast.
 */
package com.obneren.aghanitorkia_2019;

final class Audio562736_ShowDefaultTrackInfo implements Runnable {
    Audio562736_ShowDefaultTrackInfo(Audio562736 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Only title and description come from the item here. clearPendingItem runs before these
        // fields are set.
        outer.removeDialog(3);
        outer.clearPendingTask();
        outer.clearPendingItem();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.resetTrackInfoScroll();
        // The flag is set before showDialog(2), so it is already true when the dialog opens.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio562736 outer;
    final AudioItem item;
}
