package guru.sekumpul.lengkap.sekumpul.guru;

final class TrackLoadListener implements LoadCallbacks.LoadListener {

    private final Audio304482 audio;
    private final AudioItem current;

    TrackLoadListener(Audio304482 audio, AudioItem current) {
        this.audio = audio;
        this.current = current;
    }

    @Override
    public final void onTrackResolved(ResolvedTrack info) {
        audio.showTrackInfo(current, info);
    }

    @Override
    public final void onLoadError(String uri, int failure) {
        // Only failure codes -1 and -3 keep the stream's URI in failedTrackUri. Any other code is ignored.
        switch (failure) {
            case -1:
            case -3:
                audio.failedTrackUri = uri;
                break;
        }
    }

}
