package guru.sekumpul.lengkap.sekumpul.guru;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * A playlist screen. Its playlist comes from Audio304473_PlaylistManager: loaded from the saved
 * file, or, when there is none or it is a day old, expanded from the screen's track arrays and
 * saved. A tapped track's information shows in dialog 2, fetched while dialog 3 shows: a live
 * stream's status page (StreamStatusListener), a file's tags (TrackTagsCallback), the item alone
 * when its asset can't be opened (ItemOnlyInfoTask), a toast when there is no track
 * (NoTrackInfoToast).
 */
public class Audio304473 extends AndromoActivity
        implements PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackContextMenuListener {

    private static final String MANAGER = "guru.sekumpul.lengkap.sekumpul.guru.Audio304473.PlaylistManager.";
    private static final String EXTRA = "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.";
    private static final String FILENAME = "Audio304473_playlist.json";

    private final Handler handler = new Handler();
    private final ParentChecker parentChecker = new ParentChecker();
    private PlaylistAdapter adapter;
    private Playlist playlist;
    private AudioItem pendingTrack;
    private TrackInfoTask<?, ?> trackInfoTask;
    private View trackInfoView;

    // The track information that showTrackInfo and the classes below fill and dialog 2 shows
    volatile String failedTrackUri;
    boolean trackInfoLoaded;
    String infoName;
    String infoArtist;
    String infoTitle;
    String infoAlbum;
    String infoComment;
    String infoDescription;

    /** Shows the playlist that the manager loaded or expanded; expands one when none was loaded. */
    private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                playlist = Audio304473_PlaylistManager.getCurrentPlaylist();
                adapter.setPlaylist(playlist);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio304473_activity_title);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio304480);
        recyclerView.setAdapter(adapter);
        startService(new Intent(MANAGER + "action.LOAD", null, this, Audio304473_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILENAME));
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(playlistManagerReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(playlistManagerReceiver);
    }

    /** The manager expands the playlist it holds, so it is handed an empty one with this list's id first. */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio304473/playlist_786943_547916_304473";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.ownerClassName = getClass().getName();
        Audio304473_PlaylistManager.setCurrentPlaylist(expander.build());
        startService(new Intent(MANAGER + "action.EXPAND", null, this, Audio304473_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio304473_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio304473_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio304473_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio304473_track_types)
                .putExtra(EXTRA + "FILENAME", FILENAME)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Override
    public void onTrackSelected(int position) {
        // onPrepareDialog(3) starts the fetch for pendingTrack.
        pendingTrack = adapter.getItem(position);
        showDialog(3);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // This screen has no actions on a single track.
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, null).create();

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The fetch stops, and the next showDialog(3) builds the dialog afresh.
                        if (trackInfoTask != null)
                            trackInfoTask.cancel(true);
                        resetTrackInfoState();
                        removeDialog(3);
                    }
                });
                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            updateTrackInfoViews();
        } else if (id == 3) {
            AudioItem item = pendingTrack;
            if (item == null) {
                handler.post(new NoTrackInfoToast(this));
            } else if (item.type.isLiveStream()) {
                // A stream whose status page could not be read last time shows its item at once.
                if (item.uri.equals(failedTrackUri)) {
                    showTrackInfo(item, null);
                } else {
                    LoadCallbacks task = new LoadCallbacks(new StreamStatusListener(this, item));
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
            } else if (item.type == AudioItem.TrackType.ASSET_FILE) {
                AssetInfoTask task = new AssetInfoTask(new TrackTagsCallback(this, item));
                trackInfoTask = task;
                try {
                    // An asset's uri is relative to the playlist's folder, when it has one.
                    task.execute(getAssets().openFd(TextUtils.isEmpty(playlist.folder)
                            ? item.uri : playlist.folder + "/" + item.uri));
                } catch (IOException e) {
                    resetTrackInfoState();
                    handler.post(new ItemOnlyInfoTask(this, item));
                }
            } else {
                AudioInfoTask task = new AudioInfoTask(new TrackTagsCallback(this, item));
                trackInfoTask = task;
                task.execute(item.uri);
            }
        }
    }

    /**
     * A live stream's information: the status figures of its page, or the item alone when the page
     * could not be read (resolved is null). Called from the task's callback, so the dialogs change
     * on the main thread.
     */
    void showTrackInfo(final AudioItem item, final ResolvedTrack resolved) {
        resetTrackInfoState();
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String separator = System.getProperty("line.separator");
                infoName = item.title;
                infoTitle = "";
                infoComment = "";
                if (resolved != null) {
                    infoTitle = resolved.getCurrentTitle();
                    infoComment = getString(resolved.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + separator + getString(R.string.metadata_current_listeners, resolved.currentListeners, resolved.uniqueListeners)
                            + separator + getString(R.string.metadata_peak_listeners, resolved.peakListeners)
                            + separator + getString(R.string.metadata_max_listeners, resolved.maxListeners)
                            + separator + getString(R.string.metadata_bitrate, resolved.bitrate);
                }
                infoArtist = "";
                infoAlbum = "";
                infoDescription = item.description;
                trackInfoLoaded = true;
                showDialog(2);
            }
        });
    }

    /** The fetch is over: its task and track are dropped. */
    void resetTrackInfoState() {
        trackInfoTask = null;
        pendingTrack = null;
    }

    /** Writes the track information into dialog 2's views; an empty detail's row is hidden. */
    void updateTrackInfoViews() {
        if (!trackInfoLoaded || trackInfoView == null)
            return;
        // The track's name, then after a blank line its title: the file's title tag or the stream's
        // current title.
        String separator = System.getProperty("line.separator");
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                (TextUtils.isEmpty(infoName) ? getString(R.string.track_has_no_title) : infoName)
                        + (TextUtils.isEmpty(infoTitle) ? "" : separator + separator + infoTitle));
        showRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
        showRow(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
        showRow(R.id.year_heading, R.id.year_line, R.id.year_text, ""); // no year here
        showRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
        showRow(R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription);
    }

    /** Drops a dialog 2 built before, so that showDialog(2) builds and fills it anew. */
    void refreshTrackInfoDisplay() {
        removeDialog(2);
    }

    private void showRow(int headingId, int lineId, int textId, String value) {
        int visibility = TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    @Override
    protected void setContentView() {
        // The music controls' stub stays uninflated: this screen plays nothing.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio304473_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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

            audio.removeDialog(3);
            audio.resetTrackInfoState();

            audio.infoName = item.title;
            // A null result still opens the dialog, with empty artist, title and album instead of nulls.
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

        /**
         * Closes dialog 3 and shows a long toast instead of the info dialog.
         */
        @Override
        public final void run() {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
