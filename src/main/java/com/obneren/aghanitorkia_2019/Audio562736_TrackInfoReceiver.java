/*
 * Fills the activity's track fields from the delivered TrackInfo and the item given at
 * construction, then opens dialog 2 in place of dialog 3. Each receiver holds one item, so the
 * title and description shown always come from the item it was made with, whatever the info
 * carries.
 */
package com.obneren.aghanitorkia_2019;

final class Audio562736_TrackInfoReceiver implements TrackInfoCallback {
    Audio562736_TrackInfoReceiver(Audio562736 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before dialog 2 is shown. All track fields are set before
        // resetTrackInfoScroll and clearPendingItem run.
        outer.removeDialog(3);
        outer.clearPendingTask();
        outer.trackTitle = item.title;
        // A null info leaves artist, album and year empty. Title and description always come
        // from the item.
        if(info != null)
        {
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
            outer.trackYear = info.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        // Shoutcast is blanked on both branches, because no TrackInfo field is read for it.
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.clearPendingItem();
        outer.showDialog(2);
    }

    final Audio562736 outer;
    final AudioItem item;
}
