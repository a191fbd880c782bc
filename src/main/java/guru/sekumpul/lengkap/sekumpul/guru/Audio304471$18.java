package guru.sekumpul.lengkap.sekumpul.guru;

final class Audio304471$18 implements Runnable {
    final Audio304471 owner;
    final AudioItem item;

    Audio304471$18(Audio304471 audio304471, AudioItem item) {
        owner = audio304471;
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
