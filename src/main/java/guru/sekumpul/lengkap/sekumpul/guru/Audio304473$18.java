package guru.sekumpul.lengkap.sekumpul.guru;

final class Audio304473$18 implements Runnable {

  final Audio304473 audio;
  final AudioItem item;

  Audio304473$18(final Audio304473 audio, final AudioItem item) { this.audio = audio; this.item = item; }

  /**
   * Shows dialog 2 with only the item name and source; the other fields are blank. Here
   * refreshTrackInfoDisplay runs before trackInfoLoaded is set.
   */
  @Override
  public final void run() {
    audio.removeDialog(3);

    audio.resetTrackInfoState();

    audio.refreshTrackInfoDisplay();

    audio.infoName = item.title;
    audio.infoArtist = "";
    audio.infoTitle = "";
    audio.infoAlbum = "";
    audio.infoExtra = "";
    audio.infoSource = item.description;
    audio.updateTrackInfoViews();

    audio.trackInfoLoaded = true;
    audio.showDialog(2);
  }
}
