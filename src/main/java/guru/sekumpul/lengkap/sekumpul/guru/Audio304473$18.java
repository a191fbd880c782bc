package guru.sekumpul.lengkap.sekumpul.guru;

final class Audio304473$18 implements Runnable {

  final Audio304473 audio;
  final AudioItem item;

  Audio304473$18(final Audio304473 audio, final AudioItem item) { this.audio = audio; this.item = item; }

  /**
   * Shows dialog 2 with only the item name and source; the other fields are blank. Here
   * access$5300 runs before trackInfoLoaded is set.
   */
  @Override
  public final void run() {
    audio.removeDialog(3);

    Audio304473.access$5100(audio);

    Audio304473.access$5300(audio);

    audio.infoName = item.name;
    audio.infoArtist = "";
    audio.infoTitle = "";
    audio.infoAlbum = "";
    audio.infoExtra = "";
    audio.infoSource = item.source;
    Audio304473.access$4900(audio);

    audio.trackInfoLoaded = true;
    audio.showDialog(2);
  }
}
