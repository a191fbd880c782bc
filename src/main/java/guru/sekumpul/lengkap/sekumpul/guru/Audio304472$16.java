package guru.sekumpul.lengkap.sekumpul.guru;

final class Audio304472$16 implements LoadCallbacks.LoadListener {
	final Audio304472 audio;
	final AudioItem item;

	Audio304472$16(Audio304472 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void onTrackResolved(
    		ResolvedTrack resolvedTrack) {
    	// Hands the resolved track to the activity together with the item it was requested for.
    	audio.showTrackInfo(item, resolvedTrack);
    }

    @Override
    public final void onLoadError(String message, int code) {
    	// Only codes -3 and -1 store the message. Any other code leaves statusMessage unchanged.
    	switch (code) {
    	case -3:
    	case -1:
    		audio.statusMessage = message;
    		break;
    	default:
    		break;
    	}
    }
}
