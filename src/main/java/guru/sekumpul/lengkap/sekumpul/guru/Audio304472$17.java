package guru.sekumpul.lengkap.sekumpul.guru;

final class Audio304472$17 implements TrackInfoCallback {
	final Audio304472 audio;
	final AudioItem item;

	Audio304472$17(Audio304472 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	// Dialog 3 is removed before dialog 2 is shown with the attribution fields filled below.
    	audio.removeDialog(3);
    	audio.resetTrackInfoState();
    	audio.attributionTitle = item.title;
    	// When trackInfo is null, author, license and source are cleared so no values from a
    	// previous item remain. The title and URL always come from the item.
    	if (trackInfo != null) {
    		audio.attributionAuthor = trackInfo.artist;
    		audio.attributionLicense = trackInfo.album;
    		audio.attributionSource = trackInfo.year;
    	} else {
    		audio.attributionAuthor = "";
    		audio.attributionLicense = "";
    		audio.attributionSource = "";
    	}
    	audio.attributionNote = "";
    	audio.attributionUrl = item.description;
    	audio.updateTrackInfoViews();
    	// The flag is set before showDialog(2) so the dialog is built in attribution mode.
    	audio.showingAttribution = true;
    	audio.refreshTrackInfoDisplay();
    	audio.showDialog(2);
    }
}
