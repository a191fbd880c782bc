package guru.sekumpul.lengkap.sekumpul.guru;

final class Audio304467$16 implements LoadCallbacks.LoadListener {

    final Audio304467 audio;
    final AudioItem item;

    Audio304467$16(Audio304467 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(ResolvedTrack resolvedTrack) {
        audio.showTrackInfo(item, resolvedTrack);
    }

    @Override
    public final void onLoadError(String uri, int lastLoadStatusCode) {
        // Only status codes -3 and -1 record the URI; every other code is ignored.
        switch (lastLoadStatusCode) {
            case -3:
            case -1:
                audio.failedTrackUri = uri;
                break;

            default:
                break;
        }
    }
}
