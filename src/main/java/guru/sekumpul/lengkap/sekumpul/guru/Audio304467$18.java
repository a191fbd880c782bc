package guru.sekumpul.lengkap.sekumpul.guru;

final class Audio304467$18 implements Runnable {
    final Audio304467 audio;
    final AudioItem item;

    Audio304467$18(Audio304467 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback without track data: every field except title and description is blank, and
        // dialog 2 still opens.
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        audio.refreshTrackInfoDisplay();

        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.updateTrackInfoViews();

        audio.streamInfoReady = true;

        audio.showDialog(2);
    }
}
