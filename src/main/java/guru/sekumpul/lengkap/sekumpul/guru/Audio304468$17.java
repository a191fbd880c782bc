package guru.sekumpul.lengkap.sekumpul.guru;

final class Audio304468$17 implements TrackInfoCallback {
    final Audio304468 owner;
    final AudioItem item;

    Audio304468$17(Audio304468 audio304468, AudioItem item) {
        owner = audio304468;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo info) {
        owner.removeDialog(3);
        Audio304468.clearTrackState(owner);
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
        Audio304468.updateDisplay(owner);
        owner.ready = true;
        // Playback is reset only after ready is set and the display is updated.
        Audio304468.resetPlayback(owner);
        owner.showDialog(2);
    }
}
