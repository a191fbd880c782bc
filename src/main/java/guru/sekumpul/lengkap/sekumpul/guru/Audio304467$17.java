package guru.sekumpul.lengkap.sekumpul.guru;

final class Audio304467$17 implements TrackInfoCallback {
    final Audio304467 audio;
    final AudioItem item;

    Audio304467$17(Audio304467 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo still shows the info,
        // with empty artist, album and genre.
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        audio.infoTitle = item.title;
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoGenre = trackInfo.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.updateTrackInfoViews();

        audio.streamInfoReady = true;
        audio.refreshTrackInfoDisplay();

        audio.showDialog(2);
    }
}
