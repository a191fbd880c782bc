package guru.sekumpul.lengkap.sekumpul.guru;

final class TrackLoadListener implements TrackInfoLoader.LoadListener {

    private final Audio304482 audio;
    private final AudioItem current;

    TrackLoadListener(Audio304482 audio, AudioItem current) {
        this.audio = audio;
        this.current = current;
    }

    @Override
    public final void onLoaded(TrackMetadata info) {
        audio.showTrackInfo(current, info);
    }

    @Override
    public final void onError(String trackHtml, int failure) {
        // Only failure codes -1 and -3 keep the HTML in lastBadHtml. Any other code is ignored.
        switch (failure) {
            case -1:
            case -3:
                audio.lastBadHtml = trackHtml;
                break;
        }
    }

}
