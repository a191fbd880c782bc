package guru.sekumpul.lengkap.sekumpul.guru;

final class Audio304472$17 implements TrackInfoCallback {
	final Audio304472 audio;
	final AudioItem item;

	Audio304472$17(Audio304472 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    	// Dialog 3 is removed before dialog 2 is shown with the attribution fields filled below.
    	audio.removeDialog(3);
    	Audio304472.access$5100(audio);
    	audio.attributionTitle = item.title;
    	// When trackInfo is null, author, license and source are cleared so no values from a
    	// previous item remain. The title and URL always come from the item.
    	if (trackInfo != null) {
    		audio.attributionAuthor = trackInfo.author;
    		audio.attributionLicense = trackInfo.license;
    		audio.attributionSource = trackInfo.source;
    	} else {
    		audio.attributionAuthor = "";
    		audio.attributionLicense = "";
    		audio.attributionSource = "";
    	}
    	audio.attributionNote = "";
    	audio.attributionUrl = item.url;
    	Audio304472.access$4900(audio);
    	// The flag is set before showDialog(2) so the dialog is built in attribution mode.
    	audio.showingAttribution = true;
    	Audio304472.access$5300(audio);
    	audio.showDialog(2);
    }
}
