package guru.sekumpul.lengkap.sekumpul.guru;

final class Audio304467$17 implements TrackInfoCallback {
    final Audio304467 audio;
    final AudioItem item;

    Audio304467$17(Audio304467 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo still shows the info,
        // with empty artist, album and genre.
        audio.removeDialog(3);
        Audio304467.access$5100(audio);
        audio.infoTitle = item.title;
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoGenre = trackInfo.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio304467.access$4900(audio);

        audio.streamInfoReady = true;
        Audio304467.access$5300(audio);

        audio.showDialog(2);
    }
}
