package guru.sekumpul.lengkap.sekumpul.guru;

/**
 * Passes a resolved track on to the owner and keeps the message only for certain load errors.
 */
final class Audio304471$16 implements LoadCallbacks.LoadListener {
    final Audio304471 owner;
    final AudioItem item;

    Audio304471$16(Audio304471 audio304471, AudioItem item) {
        owner = audio304471;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(ResolvedTrack track) {
        owner.showTrackInfo(item, track);
    }

    @Override
    public final void onLoadError(String message, int error) {
        // Only error codes -1 and -3 store the message on the owner. Any other code is ignored.
        switch (error) {
            case -1: // fall through
            case -3:
                owner.errorMessage = message;
                break;
        }
    }
}
