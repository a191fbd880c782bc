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

import java.io.IOException;

/**
 * A playlist screen; each Audio3044NN screen names its own playlist manager, resources and
 * track-info classes. Its playlist comes from the manager: loaded from the saved file, or, when
 * there is none or it is a day old, expanded from the screen's track arrays and saved. A tapped
 * track's information shows in dialog 2, fetched while dialog 3 shows: a live stream's status page
 * (streamStatusListener), a file's tags (trackTagsCallback), the item alone when its asset can't be
 * opened (itemOnlyInfoTask), a toast when there is no track (noTrackInfoToast).
 */
abstract class PlaylistScreen extends AndromoActivity
        implements PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackContextMenuListener {

    private static final String EXTRA = "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.";

    private final String manager;
    private final String filename;
    private final String playlistId;
    private final Class<?> managerClass;
    private final int titleId;
    private final int filesId;
    private final int titlesId;
    private final int descriptionsId;
    private final int typesId;

    private final Handler handler = new Handler();
    private final ParentChecker parentChecker = new ParentChecker();
    private PlaylistAdapter adapter;
    private Playlist playlist;
    private AudioItem pendingTrack;
    private TrackInfoTask<?, ?> trackInfoTask;
    private View trackInfoView;

    // The track information that showTrackInfo and each screen's track-info classes fill and
    // dialog 2 shows
    volatile String failedTrackUri;
    boolean trackInfoLoaded;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;

    /** screen is the class's simple name (Audio3044NN); the ids are its title and track arrays. */
    PlaylistScreen(String screen, String playlistId, Class<?> managerClass, int titleId,
            int filesId, int titlesId, int descriptionsId, int typesId) {
        this.manager = "guru.sekumpul.lengkap.sekumpul.guru." + screen + ".PlaylistManager.";
        this.filename = screen + "_playlist.json";
        this.playlistId = playlistId;
        this.managerClass = managerClass;
        this.titleId = titleId;
        this.filesId = filesId;
        this.titlesId = titlesId;
        this.descriptionsId = descriptionsId;
        this.typesId = typesId;
    }

    /** The manager's current playlist. */
    abstract Playlist getManagerPlaylist();

    abstract void setManagerPlaylist(Playlist playlist);

    abstract LoadCallbacks.LoadListener streamStatusListener(AudioItem item);

    abstract TrackInfoCallback trackTagsCallback(AudioItem item);

    abstract Runnable itemOnlyInfoTask(AudioItem item);

    abstract Runnable noTrackInfoToast();

    /** Shows the playlist that the manager loaded or expanded; expands one when none was loaded. */
    private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((manager + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                playlist = getManagerPlaylist();
                adapter.setPlaylist(playlist);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(titleId);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio304480);
        recyclerView.setAdapter(adapter);
        startService(new Intent(manager + "action.LOAD", null, this, managerClass)
                .putExtra(EXTRA + "FILENAME", filename));
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(manager + "broadcast.PLAYLIST_LOADED");
        filter.addAction(manager + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(manager + "broadcast.PLAYLIST_EXPANDED");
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
        expander.playlistId = playlistId;
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.ownerClassName = getClass().getName();
        setManagerPlaylist(expander.build());
        startService(new Intent(manager + "action.EXPAND", null, this, managerClass)
                .putExtra(EXTRA + "FILES_RES_ID", filesId)
                .putExtra(EXTRA + "TITLES_RES_ID", titlesId)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptionsId)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", typesId)
                .putExtra(EXTRA + "FILENAME", filename)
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
                handler.post(noTrackInfoToast());
            } else if (item.type.isLiveStream()) {
                // A stream whose status page could not be read last time shows its item at once.
                if (item.uri.equals(failedTrackUri)) {
                    showTrackInfo(item, null);
                } else {
                    LoadCallbacks task = new LoadCallbacks(streamStatusListener(item));
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
            } else if (item.type == AudioItem.TrackType.ASSET_FILE) {
                AssetInfoTask task = new AssetInfoTask(trackTagsCallback(item));
                trackInfoTask = task;
                try {
                    // An asset's uri is relative to the playlist's folder, when it has one.
                    task.execute(getAssets().openFd(TextUtils.isEmpty(playlist.folder)
                            ? item.uri : playlist.folder + "/" + item.uri));
                } catch (IOException e) {
                    resetTrackInfoState();
                    handler.post(itemOnlyInfoTask(item));
                }
            } else {
                AudioInfoTask task = new AudioInfoTask(trackTagsCallback(item));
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
                setTrackTitle(item.title, resolved != null ? resolved.getCurrentTitle() : "");
                infoComment = "";
                if (resolved != null) {
                    infoComment = getString(resolved.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + separator + getString(R.string.metadata_current_listeners, resolved.currentListeners, resolved.uniqueListeners)
                            + separator + getString(R.string.metadata_peak_listeners, resolved.peakListeners)
                            + separator + getString(R.string.metadata_max_listeners, resolved.maxListeners)
                            + separator + getString(R.string.metadata_bitrate, resolved.bitrate);
                }
                infoArtist = "";
                infoAlbum = "";
                infoYear = "";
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
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(titleText());
        showRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
        showRow(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
        showRow(R.id.year_heading, R.id.year_line, R.id.year_text, infoYear);
        showRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
        showRow(R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription);
    }

    /** The title row: the track's title, and a stream's current title after a blank line. */
    String titleText() {
        return TextUtils.isEmpty(infoTitle) ? getString(R.string.track_has_no_title) : infoTitle;
    }

    /** A live stream's title: its item's title, then its current title (may be ""). */
    void setTrackTitle(String title, String currentTitle) {
        String separator = System.getProperty("line.separator");
        infoTitle = currentTitle.length() > 0 ? title + separator + separator + currentTitle : title;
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
        return getString(titleId);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
}
