package guru.sekumpul.lengkap.sekumpul.guru;

final class Audio304471$17 implements TrackInfoCallback {
    final Audio304471 owner;
    final AudioItem item;

    Audio304471$17(Audio304471 audio304471, AudioItem item) {
        owner = audio304471;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.trackTitle = item.title;
        // With null info, performer, album and composer fall back to empty strings rather than
        // null. Genre is always emptied.
        if (info != null) {
            owner.performer = info.artist;
            owner.album = info.album;
            owner.composer = info.year;
        } else {
            owner.performer = "";
            owner.album = "";
            owner.composer = "";
        }
        owner.genre = "";
        owner.trackPath = item.description;
        owner.updateTrackInfoViews();
        owner.ready = true;
        // The old dialog is dropped only after ready is set and the display is updated.
        owner.refreshTrackInfoDisplay();
        owner.showDialog(2);
    }
}
