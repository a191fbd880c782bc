package guru.sekumpul.lengkap.sekumpul.guru;

final class Audio304480$16 implements LoadCallbacks.LoadListener {
    final Audio304480 this$0;
    final AudioItem val$item;

    Audio304480$16(Audio304480 audio304480, AudioItem audioItem) {
        this.this$0 = audio304480;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackResolved(ResolvedTrack track) {
        this.this$0.showTrackInfo(this.val$item, track);
    }

    @Override
    public final void onLoadError(String s, int i) {
        // Only codes -3 and -1 store the message on the outer object. Every other code is ignored.
        switch (i) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = s;
                return;
            default:
                return;
        }
    }
}
