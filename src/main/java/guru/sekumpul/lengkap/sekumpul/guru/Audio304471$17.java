package guru.sekumpul.lengkap.sekumpul.guru;

final class Audio304471$17 implements TrackInfoCallback {
    final Audio304471 owner;
    final AudioItem item;

    Audio304471$17(Audio304471 audio304471, AudioItem item) {
        owner = audio304471;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo info) {
        owner.removeDialog(3);
        Audio304471.clearTrackState(owner);
        owner.trackTitle = item.title;
        // With null info, performer, album and composer fall back to empty strings rather than
        // null. Genre is always emptied.
        if (info != null) {
            owner.performer = info.performer;
            owner.album = info.album;
            owner.composer = info.composer;
        } else {
            owner.performer = "";
            owner.album = "";
            owner.composer = "";
        }
        owner.genre = "";
        owner.trackPath = item.path;
        Audio304471.updateDisplay(owner);
        owner.ready = true;
        // Playback is reset only after ready is set and the display is updated.
        Audio304471.resetPlayback(owner);
        owner.showDialog(2);
    }
}
