/*
 * Runs one playlist screen on PlaylistScreen, with its current playlist kept by
 * Audio304473_PlaylistManager. Unlike its info fields, the item's own name goes in infoName, while
 * infoTitle holds a title tag or a stream's current title, and titleText() joins the two. The four
 * nested callbacks fill those fields. StreamStatusListener forwards a resolved track or records a
 * failed URI. TrackTagsCallback fills the fields from tags, ItemOnlyInfoTask fills them from the
 * item alone, and NoTrackInfoToast only reports failure; the last three first close dialog 3.
 */
package guru.sekumpul.lengkap.sekumpul.guru;

import android.text.TextUtils;
import android.widget.Toast;

/**
 * A playlist screen (see PlaylistScreen) on Audio304473_PlaylistManager; its track information comes
 * through StreamStatusListener, TrackTagsCallback, ItemOnlyInfoTask and NoTrackInfoToast.
 */
public class Audio304473 extends PlaylistScreen {

    // The item's name; infoTitle holds the file's title tag or the stream's current title.
    String infoName;

    /**
     * Hands PlaylistScreen this screen's name, a path string, the manager class, and the resource
     * ids of the title and of the track files, titles, descriptions and types arrays.
     */
    public Audio304473() {
        super("Audio304473", "Audio304473/playlist_786943_547916_304473", Audio304473_PlaylistManager.class,
                R.string.Audio304473_activity_title, R.array.Audio304473_track_files, R.array.Audio304473_track_titles,
                R.array.Audio304473_track_descriptions, R.array.Audio304473_track_types);
    }

    @Override
    Playlist getManagerPlaylist() {
        // The playlist is read from and written to Audio304473_PlaylistManager rather than held by
        // this activity.
        return Audio304473_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio304473_PlaylistManager.setCurrentPlaylist(playlist);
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

    /** The track's name, then after a blank line its title: the file's title tag or the stream's current title. */
    @Override
    String titleText() {
        // For example, infoName "Track A" and infoTitle "Live" give "Track A", two separators,
        // then "Live". An empty infoName gives the track_has_no_title string instead, and an empty
        // infoTitle adds nothing after the name.
        String separator = System.getProperty("line.separator");
        return (TextUtils.isEmpty(infoName) ? getString(R.string.track_has_no_title) : infoName)
                + (TextUtils.isEmpty(infoTitle) ? "" : separator + separator + infoTitle);
    }

    @Override
    void setTrackTitle(String title, String currentTitle) {
        // The name and the current title are stored apart so titleText() can show both.
        infoName = title;
        infoTitle = currentTitle;
    }

    static final class StreamStatusListener implements LoadCallbacks.LoadListener {

        final Audio304473 audio;
        final AudioItem item;

        StreamStatusListener(Audio304473 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onLoadError(String uri, int statusCode) {
            // Only codes -3 and -1 keep the URI in failedTrackUri; every other code is ignored.
            switch (statusCode) {
                case -3:
                case -1:
                    audio.failedTrackUri = uri;
                    break;
            }
        }

        @Override
        public final void onTrackResolved(ResolvedTrack resolved) {
            // Hands the item together with its resolved track to showTrackInfo.
            audio.showTrackInfo(item, resolved);
        }
    }

    static final class TrackTagsCallback implements TrackInfoCallback {

        final Audio304473 audio;
        final AudioItem item;

        TrackTagsCallback(final Audio304473 audio, final AudioItem audioItem) {
            this.audio = audio;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {

            // Dialog 3 is closed before any field changes, and dialog 2 is only shown at the end.
            audio.removeDialog(3);
            audio.resetTrackInfoState();

            // The item's title always becomes infoName, and the tag's title goes into infoTitle.
            // No year is assigned here. With null trackInfo, artist, title and album are blanked,
            // so titleText() shows the name alone.
            audio.infoName = item.title;
            if (trackInfo != null) {
                audio.infoArtist = trackInfo.artist;
                audio.infoTitle = trackInfo.title;
                audio.infoAlbum = trackInfo.album;
            } else {
                audio.infoArtist = "";
                audio.infoTitle = "";
                audio.infoAlbum = "";
            }
            audio.infoComment = "";
            audio.infoDescription = item.description;
            // The views are updated only after every field has been assigned.
            audio.updateTrackInfoViews();

            // Set before refreshTrackInfoDisplay runs and dialog 2 is shown.
            audio.trackInfoLoaded = true;
            audio.refreshTrackInfoDisplay();
            audio.showDialog(2);
        }
    }

    static final class ItemOnlyInfoTask implements Runnable {

        final Audio304473 audio;
        final AudioItem item;

        ItemOnlyInfoTask(final Audio304473 audio, final AudioItem item) { this.audio = audio; this.item = item; }

        /**
         * Shows dialog 2 with only the item name and description; the other fields are blank. Here
         * refreshTrackInfoDisplay runs before trackInfoLoaded is set.
         */
        @Override
        public final void run() {
            audio.removeDialog(3);

            audio.resetTrackInfoState();

            audio.refreshTrackInfoDisplay();

            // With infoTitle blanked, titleText() yields just the item name, or the no-title
            // string if the name is empty.
            audio.infoName = item.title;
            audio.infoArtist = "";
            audio.infoTitle = "";
            audio.infoAlbum = "";
            audio.infoComment = "";
            audio.infoDescription = item.description;
            audio.updateTrackInfoViews();

            audio.trackInfoLoaded = true;
            audio.showDialog(2);
        }
    }

    static final class NoTrackInfoToast implements Runnable {

        final Audio304473 audio;

        NoTrackInfoToast(Audio304473 audio) { this.audio = audio; }

        @Override
        public final void run() {
            // Only closes dialog 3 and shows a long toast; no info field changes and dialog 2 is
            // not shown.
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
