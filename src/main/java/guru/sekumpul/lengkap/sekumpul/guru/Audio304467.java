/*
 * Ties one playlist screen to Audio304467_PlaylistManager and its own title and track resource
 * arrays, and gives PlaylistScreen factory methods that build small helpers bound to this screen
 * and an item. The helpers write back into the screen's shared state: failedTrackUri on a load
 * error, or the info fields and trackInfoLoaded before dialog 2 opens. The three helpers that
 * answer an info request each remove dialog 3 first; the toast one removes it and shows nothing
 * else.
 */
package guru.sekumpul.lengkap.sekumpul.guru;

import android.widget.Toast;

/**
 * A playlist screen (see PlaylistScreen) on Audio304467_PlaylistManager; its track information comes
 * through StreamStatusListener, TrackTagsCallback, ItemOnlyInfoTask and NoTrackInfoToast.
 */
public class Audio304467 extends PlaylistScreen {

    public Audio304467() {
        super("Audio304467", "Audio304467/playlist_786943_547916_304467", Audio304467_PlaylistManager.class,
                R.string.Audio304467_activity_title, R.array.Audio304467_track_files, R.array.Audio304467_track_titles,
                R.array.Audio304467_track_descriptions, R.array.Audio304467_track_types);
    }

    @Override
    Playlist getManagerPlaylist() {
        // The playlist is reached through the manager's static accessors, so this screen reads and
        // writes the same one the manager holds.
        return Audio304467_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio304467_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    LoadCallbacks.LoadListener streamStatusListener(AudioItem item) {
        // Each factory call builds a new helper holding this screen and the given item; nothing is
        // cached.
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

    static final class StreamStatusListener implements LoadCallbacks.LoadListener {

        final Audio304467 audio;
        final AudioItem item;

        StreamStatusListener(Audio304467 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackResolved(ResolvedTrack resolvedTrack) {
            // The item passed on is the one this listener was built for, not one read from the
            // track.
            audio.showTrackInfo(item, resolvedTrack);
        }

        @Override
        public final void onLoadError(String uri, int lastLoadStatusCode) {
            // Only status codes -3 and -1 record the URI; every other code is ignored.
            switch (lastLoadStatusCode) {
                case -3:
                case -1:
                    // The last -3 or -1 error wins; e.g. a -1 for uri A then a -2 for uri B leaves
                    // failedTrackUri as A.
                    audio.failedTrackUri = uri;
                    break;

                default:
                    break;
            }
        }
    }

    static final class TrackTagsCallback implements TrackInfoCallback {
        final Audio304467 audio;
        final AudioItem item;

        TrackTagsCallback(Audio304467 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown. A null trackInfo still shows the info,
            // with empty artist, album and year.
            audio.removeDialog(3);
            // Runs before the fields below are written, so a reset never wipes this item's values.
            audio.resetTrackInfoState();
            audio.infoTitle = item.title;
            if (trackInfo != null) {
                audio.infoArtist = trackInfo.artist;
                audio.infoAlbum = trackInfo.album;
                audio.infoYear = trackInfo.year;
            } else {
                audio.infoArtist = "";
                audio.infoAlbum = "";
                audio.infoYear = "";
            }
            // The comment field is blank even when tags were read.
            audio.infoComment = "";
            audio.infoDescription = item.description;
            audio.updateTrackInfoViews();

            audio.trackInfoLoaded = true;
            // trackInfoLoaded is already true when refreshTrackInfoDisplay runs here, unlike in
            // ItemOnlyInfoTask.
            audio.refreshTrackInfoDisplay();

            audio.showDialog(2);
        }
    }

    static final class ItemOnlyInfoTask implements Runnable {
        final Audio304467 audio;
        final AudioItem item;

        ItemOnlyInfoTask(Audio304467 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Fallback without track data: every field except title and description is blank, and
            // dialog 2 still opens.
            audio.removeDialog(3);
            audio.resetTrackInfoState();
            // Refreshed before any field is filled and while trackInfoLoaded has not yet been set
            // by this method.
            audio.refreshTrackInfoDisplay();

            audio.infoTitle = item.title;
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
            audio.infoComment = "";
            audio.infoDescription = item.description;
            audio.updateTrackInfoViews();

            audio.trackInfoLoaded = true;

            // Dialog 2 opens last, after the fields, the views and the flag are set.
            audio.showDialog(2);
        }
    }

    static final class NoTrackInfoToast implements Runnable {
        final Audio304467 audio;

        NoTrackInfoToast(Audio304467 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // Removes dialog 3 and shows a toast instead of any info.
            audio.removeDialog(3);
            // Info fields, trackInfoLoaded and dialog 2 are left as they were.
            Toast.makeText(audio, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
