/*
 * A runnable that opens the track-info dialog for an item with no metadata. It removes dialog 3,
 * drops the pending task and item, takes only title and description from the item, and blanks
 * every other field.
 */
package com.obneren.aghanitorkia_2019;

final class TrackResetRunnable
    implements Runnable
{

    TrackResetRunnable(Audio562783 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // Empty strings, not null, are used here, the same as in TrackInfoHandler when no result
        // arrives.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll position is reset before showingTrackInfo is set and the dialog is shown.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio562783 activity;
    final AudioItem item;
}
