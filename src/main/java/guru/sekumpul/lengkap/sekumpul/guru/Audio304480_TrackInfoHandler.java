/*
 * Fills an Audio304480 screen's track info for one AudioItem, then shows dialog 2. Title and
 * description come from the item. Artist, album and year come from the tags, or are blank when
 * trackInfo is null, and the shoutcast field is always blanked.
 */
package guru.sekumpul.lengkap.sekumpul.guru;

final class Audio304480_TrackInfoHandler implements TrackInfoCallback {
    final Audio304480 audio;
    final AudioItem item;

    Audio304480_TrackInfoHandler(Audio304480 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        // The flag is set before refreshTrackInfoDisplay runs and before dialog 2 is shown.
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoDisplay();
        audio.showDialog(2);
    }
}
