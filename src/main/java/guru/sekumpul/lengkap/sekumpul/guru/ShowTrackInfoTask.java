/*
 * Runnable that fills audio's track-info fields from the current item alone, leaving artist,
 * album, year and shoutcast blank, then shows dialog 2 after removing dialog 3.
 */
package guru.sekumpul.lengkap.sekumpul.guru;

final class ShowTrackInfoTask implements Runnable {

    private final Audio304482 audio;
    private final AudioItem current;

    ShowTrackInfoTask(Audio304482 audio, AudioItem current) {
        this.audio = audio;
        this.current = current;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfoState();

        // The display is refreshed here before the fields are set, unlike TrackInfoHandler, which
        // refreshes after setting them.
        audio.refreshTrackInfoDisplay();

        audio.trackInfoTitle = current.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";

        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = current.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;

        audio.showDialog(2);
    }
    
}
