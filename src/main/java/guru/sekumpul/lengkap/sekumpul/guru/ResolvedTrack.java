package guru.sekumpul.lengkap.sekumpul.guru;

/**
 * A live stream's status as its server reports it. {@link #empty()} is the one shared instance
 * that stands for "no status"; the screens compare with it by identity.
 */
final class ResolvedTrack {

    private static final ResolvedTrack EMPTY = new ResolvedTrack(0, 0, 0, 0, 0, 0, "");

    /** Non-zero while the server has a source on air. */
    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String currentTitle;

    ResolvedTrack(int online, int currentListeners, int uniqueListeners, int peakListeners,
            int maxListeners, int bitrate, String currentTitle) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.currentTitle = currentTitle;
    }

    static ResolvedTrack empty() {
        return EMPTY;
    }

    /** The title the stream is playing now; "" when the server names none. */
    String getCurrentTitle() {
        return currentTitle;
    }
}
