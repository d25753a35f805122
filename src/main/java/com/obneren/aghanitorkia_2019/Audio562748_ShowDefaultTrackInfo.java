package com.obneren.aghanitorkia_2019;

/**
 * Fallback that shows dialog 2 with only the item's title and description, every other field
 * blank. Unlike the callback version, the pending item is cleared before the fields are set.
 */
final class Audio562748_ShowDefaultTrackInfo implements Runnable {
    final Audio562748 this$0;
    final AudioItem val$item;

    Audio562748_ShowDefaultTrackInfo(final Audio562748 audio562748, final AudioItem audioItem) {
        this$0 = audio562748;
        val$item = audioItem;
    }

    @Override
    public final void run() {

        this.this$0.removeDialog(3);
        this.this$0.currentTask = null;
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
