package com.garlevel.qatami;

final class Audio454776$18 implements Runnable {
    final Audio454776 this$0;
    final AudioItem val$item;

    Audio454776$18(final Audio454776 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoView();
        this.this$0.clearTrackInfoState();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoFields();
        this.this$0.showingTrackInfo = true;
        // showingTrackInfo is set before showDialog(2).
        this.this$0.showDialog(2);
    }
}
