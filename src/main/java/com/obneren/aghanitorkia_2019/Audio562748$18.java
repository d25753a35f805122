package com.obneren.aghanitorkia_2019;

/**
 * Fallback that shows dialog 2 with only the item's title and description, every other field
 * blank. Unlike the callback version, access$5500 runs before the fields are set.
 */
final class Audio562748$18 implements Runnable {
    final Audio562748 this$0;
    final AudioItem val$item;

    Audio562748$18(final Audio562748 audio562748, final AudioItem audioItem) {
        this$0 = audio562748;
        val$item = audioItem;
    }

    @Override
    public final void run() {

        this.this$0.removeDialog(3);
        Audio562748.access$5300(this.this$0);
        Audio562748.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio562748.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
