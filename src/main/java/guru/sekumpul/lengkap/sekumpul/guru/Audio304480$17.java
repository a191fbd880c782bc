package guru.sekumpul.lengkap.sekumpul.guru;

final class Audio304480$17 implements TrackInfoCallback {
    final Audio304480 this$0;
    final AudioItem val$item;

    Audio304480$17(Audio304480 audio304480, AudioItem audioItem) {
        this.this$0 = audio304480;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3 before filling the track fields and showing dialog 2.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoState();
        this.this$0.trackInfoTitle = this.val$item.title;
        // With no track info, artist, album and year become empty strings rather than null.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        // Marked ready before showDialog(2), so the dialog finds the fields already filled.
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshTrackInfoDisplay();
        this.this$0.showDialog(2);
    }
}
