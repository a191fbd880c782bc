package guru.sekumpul.lengkap.sekumpul.guru;

final class Audio304480$18 implements Runnable {
    final Audio304480 this$0;
    final AudioItem val$item;

    Audio304480$18(Audio304480 audio304480, AudioItem audioItem) {
        this.this$0 = audio304480;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoState();
        this.this$0.refreshTrackInfoDisplay();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
