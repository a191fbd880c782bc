/*
 * Fills the outer screen's track-info fields from the item alone, with no track metadata read, and
 * swaps dialog 3 for dialog 2.
 */
package guru.sekumpul.lengkap.sekumpul.guru;

final class Audio304480_ShowTrackInfoTask implements Runnable {
    final Audio304480 audio;
    final AudioItem item;

    Audio304480_ShowTrackInfoTask(Audio304480 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        audio.refreshTrackInfoDisplay();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        // Flagged before showDialog(2), so the dialog finds the fields already set.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
