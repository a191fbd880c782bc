package guru.sekumpul.lengkap.sekumpul.guru;

final class Audio304468$18 implements Runnable {
    final Audio304468 owner;
    final AudioItem item;

    Audio304468$18(Audio304468 audio304468, AudioItem item) {
        owner = audio304468;
        this.item = item;
    }

    /**
     * Used when no track info is available. Every metadata field is emptied, and the old dialog is
     * dropped before the display updates.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.refreshTrackInfoDisplay();
        owner.trackTitle = item.title;
        owner.performer = "";
        owner.album = "";
        owner.composer = "";
        owner.genre = "";
        owner.trackPath = item.description;
        owner.updateTrackInfoViews();
        owner.ready = true;
        owner.showDialog(2);
    }
}
