/*
 * Runnable that turns a track-info request into the info dialog without any read metadata: it
 * drops the pending fetch state on the activity, fills the track fields from the AudioItem alone
 * and opens dialog 2.
 */
package com.obneren.aghanitorkia_2019;

final class Audio562726_ShowDefaultTrackInfo
    implements Runnable
{

    @Override
    public final void run()
    {
        // removeDialog dismisses dialog 3 and discards it, so a later showDialog(3) creates and
        // prepares it again.
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingItem = null;
        // Artist, album and year stay empty.
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        // Reset so the dialog opens at the top, not at an earlier item's offset.
        activity.trackInfoScrollY = 0;
        // The dialog still opens, showing only the item title and description.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio562726 activity;
    final AudioItem item;

    Audio562726_ShowDefaultTrackInfo(Audio562726 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
