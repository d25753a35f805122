/*
 * Receives the result of a metadata read for one AudioItem, copies it into the activity's track
 * fields and then opens dialog 2. The title and description always come from the item; artist,
 * album and year come from the TrackInfo when one arrived.
 */
package com.obneren.aghanitorkia_2019;

final class Audio562726_TrackInfoReceiver implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed and the old track state cleared before the new fields are set.
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.trackTitle = item.title;
        // A null info gives empty artist, album and year, so no values from an earlier track
        // remain.
        if(info != null)
        {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackYear = info.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        // Cleared so that stream status from an earlier item never shows next to this one.
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.trackInfoScrollY = 0;
        // The flag is set before showDialog(2) reads it.
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }

    final Audio562726 activity;
    final AudioItem item;

    Audio562726_TrackInfoReceiver(Audio562726 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
