package guru.sekumpul.lengkap.sekumpul.guru;

/** Receives, on the main thread, what a tag task ({@link AssetInfoTask}, {@link AudioInfoTask}) read. */
interface TrackInfoCallback {

    /** The file's tags, or null when it could not be read. */
    void onTrackInfo(TrackInfo info);

    /** Instead of onTrackInfo, once a cancelled task has stopped. */
    default void onAudioInfoTaskCancelled() {
    }
}
