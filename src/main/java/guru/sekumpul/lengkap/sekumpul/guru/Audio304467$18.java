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
        Audio304467.access$5100(audio);
        Audio304467.access$5300(audio);

        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio304467.access$4900(audio);

        audio.streamInfoReady = true;

        audio.showDialog(2);
    }
}
