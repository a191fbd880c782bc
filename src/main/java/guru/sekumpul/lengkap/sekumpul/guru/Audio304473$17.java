package guru.sekumpul.lengkap.sekumpul.guru;

final class Audio304473$17 implements TrackInfoCallback {

  final Audio304473 audio;
  final AudioItem item;

  Audio304473$17(final Audio304473 audio, final AudioItem audioItem) {
    this.audio = audio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {

    audio.removeDialog(3);
    audio.resetTrackInfoState();

    audio.infoName = item.title;
    // A null result still opens the dialog, with empty artist, title and album instead of nulls.
    if (trackInfo != null) {
      audio.infoArtist = trackInfo.artist;
      audio.infoTitle = trackInfo.title;
      audio.infoAlbum = trackInfo.album;
    } else {
      audio.infoArtist = "";
      audio.infoTitle = "";
      audio.infoAlbum = "";
    }
    audio.infoExtra = "";
    audio.infoSource = item.description;
    audio.updateTrackInfoViews();

    // Set before refreshTrackInfoDisplay runs and dialog 2 is shown.
    audio.trackInfoLoaded = true;
    audio.refreshTrackInfoDisplay();
    audio.showDialog(2);
  }
}
