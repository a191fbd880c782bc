package guru.sekumpul.lengkap.sekumpul.guru;

import android.widget.Toast;

/**
 * A playlist screen (see PlaylistScreen) on Audio304471_PlaylistManager; its track information comes
 * through StreamStatusListener, TrackTagsCallback, ItemOnlyInfoTask and NoTrackInfoToast.
 */
public class Audio304471 extends PlaylistScreen {

    public Audio304471() {
        super("Audio304471", "Audio304471/playlist_786943_547916_304471", Audio304471_PlaylistManager.class,
                R.string.Audio304471_activity_title, R.array.Audio304471_track_files, R.array.Audio304471_track_titles,
                R.array.Audio304471_track_descriptions, R.array.Audio304471_track_types);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio304471_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio304471_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    LoadCallbacks.LoadListener streamStatusListener(AudioItem item) {
        return new StreamStatusListener(this, item);
    }

    @Override
    TrackInfoCallback trackTagsCallback(AudioItem item) {
        return new TrackTagsCallback(this, item);
    }

    @Override
    Runnable itemOnlyInfoTask(AudioItem item) {
        return new ItemOnlyInfoTask(this, item);
    }

    @Override
    Runnable noTrackInfoToast() {
        return new NoTrackInfoToast(this);
    }

    /**
     * Passes a resolved track on to the owner and keeps the URI only for certain load errors.
     */
    static final class StreamStatusListener implements LoadCallbacks.LoadListener {
        final Audio304471 owner;
        final AudioItem item;

        StreamStatusListener(Audio304471 audio, AudioItem item) {
            owner = audio;
            this.item = item;
        }

        @Override
        public final void onTrackResolved(ResolvedTrack track) {
            owner.showTrackInfo(item, track);
        }

        @Override
        public final void onLoadError(String uri, int error) {
            // Only error codes -1 and -3 store the URI on the owner. Any other code is ignored.
            switch (error) {
                case -1: // fall through
                case -3:
                    owner.failedTrackUri = uri;
                    break;
            }
        }
    }

    static final class TrackTagsCallback implements TrackInfoCallback {
        final Audio304471 owner;
        final AudioItem item;

        TrackTagsCallback(Audio304471 audio, AudioItem item) {
            owner = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            owner.removeDialog(3);
            owner.resetTrackInfoState();
            owner.infoTitle = item.title;
            // With null info, artist, album and year fall back to empty strings rather than
            // null. The comment is always emptied.
            if (info != null) {
                owner.infoArtist = info.artist;
                owner.infoAlbum = info.album;
                owner.infoYear = info.year;
            } else {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoYear = "";
            }
            owner.infoComment = "";
            owner.infoDescription = item.description;
            owner.updateTrackInfoViews();
            owner.trackInfoLoaded = true;
            // The old dialog is dropped only after trackInfoLoaded is set and the display is updated.
            owner.refreshTrackInfoDisplay();
            owner.showDialog(2);
        }
    }

    static final class ItemOnlyInfoTask implements Runnable {
        final Audio304471 owner;
        final AudioItem item;

        ItemOnlyInfoTask(Audio304471 audio, AudioItem item) {
            owner = audio;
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
            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
            owner.infoComment = "";
            owner.infoDescription = item.description;
            owner.updateTrackInfoViews();
            owner.trackInfoLoaded = true;
            owner.showDialog(2);
        }
    }

    static final class NoTrackInfoToast implements Runnable {
        final Audio304471 owner;

        NoTrackInfoToast(Audio304471 audio) {
            owner = audio;
        }

        /**
         * Closes dialog 3 and tells the user that track info could not be fetched.
         */
        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
