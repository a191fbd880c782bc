package guru.sekumpul.lengkap.sekumpul.guru;

final class Audio304473$16 implements LoadCallbacks.LoadListener {

  final Audio304473 audio;
  final AudioItem item;

  Audio304473$16(Audio304473 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoadError(String message, int statusCode) {
    // Only codes -3 and -1 keep the message in statusMessage; every other code is ignored.
    switch (statusCode) {
      case -3:
      case -1:
        audio.statusMessage = message;
        break;
    }
  }

  @Override
  public final void onTrackResolved(ResolvedTrack resolved) {
    audio.showTrackInfo(item, resolved);
  }
}
