package com.obneren.aghanitorkia_2019;

/**
 * Fills the track info fields from a lookup result and opens dialog 2 in place of dialog 3.
 */
final class TrackInfoHandler
    implements TrackInfoCallback
{

    TrackInfoHandler(Audio562783 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.metadataTask = null;
        // Title and description always come from the item. Only artist, album and year come from
        // the result.
        activity.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // The fields are set before showDialog(2), so the dialog opens with the new
        // values.
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }

    final Audio562783 activity;
    final AudioItem item;
}
