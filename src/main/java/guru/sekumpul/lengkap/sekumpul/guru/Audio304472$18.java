package guru.sekumpul.lengkap.sekumpul.guru;

final class Audio304472$18 implements Runnable {
	final Audio304472 audio;
	final AudioItem item;

	Audio304472$18(Audio304472 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void run() {
    	// Same outcome as the info callback without track info. Only the title and URL come from
    	// the item, and every other attribution field is cleared.
    	audio.removeDialog(3);
    	audio.resetTrackInfoState();
    	audio.refreshTrackInfoDisplay();
    	audio.attributionTitle = item.title;
    	audio.attributionAuthor = "";
    	audio.attributionLicense = "";
    	audio.attributionSource = "";
    	audio.attributionNote = "";
    	audio.attributionUrl = item.description;
    	audio.updateTrackInfoViews();
    	audio.showingAttribution = true;
    	// The flag is set before dialog 2 is shown.
    	audio.showDialog(2);
    }
}
