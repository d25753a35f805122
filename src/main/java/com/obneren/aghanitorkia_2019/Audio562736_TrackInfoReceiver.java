package com.obneren.aghanitorkia_2019;

final class Audio562736_TrackInfoReceiver implements TrackInfoCallback {
    Audio562736_TrackInfoReceiver(Audio562736 audio562736, AudioItem audioitem)
    {
        outer = audio562736;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. All track fields are set before
        // showTrackInfo and displayTrackInfo run.
        outer.removeDialog(3);
        outer.removeTrackInfo();
        outer.trackTitle = item.title;
        // A null trackinfo leaves artist, album and year empty. Title and description always come
        // from the item.
        if(trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.showTrackInfo();
        outer.showingTrackInfo = true;
        outer.displayTrackInfo();
        outer.showDialog(2);
    }

    final Audio562736 outer;
    final AudioItem item;
}
