package guru.sekumpul.lengkap.sekumpul.guru;

import android.widget.Toast;

/**
 * A playlist screen (see PlaylistScreen) on Audio304472_PlaylistManager; its track information comes
 * through StreamStatusListener, TrackTagsCallback, ItemOnlyInfoTask and NoTrackInfoToast.
 */
public class Audio304472 extends PlaylistScreen {

    public Audio304472() {
        super("Audio304472", "Audio304472/playlist_786943_547916_304472", Audio304472_PlaylistManager.class,
                R.string.Audio304472_activity_title, R.array.Audio304472_track_files, R.array.Audio304472_track_titles,
                R.array.Audio304472_track_descriptions, R.array.Audio304472_track_types);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio304472_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio304472_PlaylistManager.setCurrentPlaylist(playlist);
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

    static final class StreamStatusListener implements LoadCallbacks.LoadListener {
        final Audio304472 audio;
        final AudioItem item;

        StreamStatusListener(Audio304472 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackResolved(
                ResolvedTrack resolvedTrack) {
            // Hands the resolved track to the activity together with the item it was requested for.
            audio.showTrackInfo(item, resolvedTrack);
        }

        @Override
        public final void onLoadError(String uri, int code) {
            // Only codes -3 and -1 store the URI. Any other code leaves failedTrackUri unchanged.
            switch (code) {
            case -3:
            case -1:
                audio.failedTrackUri = uri;
                break;
            default:
                break;
            }
        }
    }

    static final class TrackTagsCallback implements TrackInfoCallback {
        final Audio304472 audio;
        final AudioItem item;

        TrackTagsCallback(Audio304472 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown with the info fields filled below.
            audio.removeDialog(3);
            audio.resetTrackInfoState();
            audio.infoTitle = item.title;
            // When trackInfo is null, artist, album and year are cleared so no values from a
            // previous item remain. The title and description always come from the item.
            if (trackInfo != null) {
                audio.infoArtist = trackInfo.artist;
                audio.infoAlbum = trackInfo.album;
                audio.infoYear = trackInfo.year;
            } else {
                audio.infoArtist = "";
                audio.infoAlbum = "";
                audio.infoYear = "";
            }
            audio.infoComment = "";
            audio.infoDescription = item.description;
            audio.updateTrackInfoViews();
            // The flag is set before showDialog(2) so the dialog is built with the info.
            audio.trackInfoLoaded = true;
            audio.refreshTrackInfoDisplay();
            audio.showDialog(2);
        }
    }

    static final class ItemOnlyInfoTask implements Runnable {
        final Audio304472 audio;
        final AudioItem item;

        ItemOnlyInfoTask(Audio304472 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same outcome as the info callback without track info. Only the title and description come
            // from the item, and every other info field is cleared.
            audio.removeDialog(3);
            audio.resetTrackInfoState();
            audio.refreshTrackInfoDisplay();
            audio.infoTitle = item.title;
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
            audio.infoComment = "";
            audio.infoDescription = item.description;
            audio.updateTrackInfoViews();
            audio.trackInfoLoaded = true;
            // The flag is set before dialog 2 is shown.
            audio.showDialog(2);
        }
    }

    static final class NoTrackInfoToast implements Runnable {
        final Audio304472 audio;

        NoTrackInfoToast(Audio304472 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // Closes dialog 3 and shows a long toast. The info fields and dialog 2 are left
            // untouched.
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
