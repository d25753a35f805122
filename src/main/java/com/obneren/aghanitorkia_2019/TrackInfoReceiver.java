package com.obneren.aghanitorkia_2019;

final class TrackInfoReceiver implements TrackInfoCallback {
    final AudioItem item;
    final Audio562768 owner;

    TrackInfoReceiver(Audio562768 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopUpdateProgressAndBackgroundTasks();
        owner.trackInfoTitle = item.title;
        // A null result shows empty artist, album and year instead of leaving null fields.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields must be set before these calls, since dialog 2 shows them.
        owner.showResultsFromNowPlayingLookup();
        owner.showingTrackInfo = true;
        owner.clearResuming();
        owner.showDialog(2);
    }
}
