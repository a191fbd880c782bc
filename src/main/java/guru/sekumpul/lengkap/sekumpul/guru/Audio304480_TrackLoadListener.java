package guru.sekumpul.lengkap.sekumpul.guru;

final class Audio304480_TrackLoadListener implements LoadCallbacks.LoadListener {
    final Audio304480 audio;
    final AudioItem item;

    Audio304480_TrackLoadListener(Audio304480 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(ResolvedTrack track) {
        audio.showTrackInfo(item, track);
    }

    @Override
    public final void onLoadError(String uri, int code) {
        // Only codes -3 and -1 store the URI on the outer object. Every other code is ignored.
        switch (code) {
            case -3:
            case -1:
                audio.failedTrackUri = uri;
                return;
            default:
                return;
        }
    }
}
