/*
 * A callback that copies a metadata lookup result into the activity's track-info fields and then
 * shows dialog 2. It first removes dialog 3 and clears the activity's metadata task and pending
 * item.
 */
package com.obneren.aghanitorkia_2019;

final class TrackInfoHandler
    implements TrackInfoCallback
{

    TrackInfoHandler(Audio562783 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year with empty strings, so the dialog never
        // shows values left from a previous track.
        if(result != null)
        {
            activity.trackInfoArtist = result.artist;
            activity.trackInfoAlbum = result.album;
            activity.trackInfoYear = result.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast text is always cleared and the scroll position reset, whether or not a result
        // arrived.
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
