/*
 * Callback that fills audio's track-info fields when track info arrives: title and description
 * come from the current item, and artist, album and year come from info, or are blank when info is
 * null. It then refreshes the display and shows dialog 2 after removing dialog 3.
 */
package guru.sekumpul.lengkap.sekumpul.guru;

final class TrackInfoHandler implements TrackInfoCallback {

    private final Audio304482 audio;
    private final AudioItem current;

    TrackInfoHandler(Audio304482 audio, AudioItem current) {
        this.audio = audio;
        this.current = current;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.resetTrackInfoState();

        audio.trackInfoTitle = current.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = current.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoDisplay();

        audio.showDialog(2);
    }
    
}
