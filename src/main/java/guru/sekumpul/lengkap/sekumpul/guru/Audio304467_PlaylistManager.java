/*
 * Runs the LOAD, EXPAND and SAVE actions one at a time on the IntentService worker thread, while
 * CANCEL is caught in onStartCommand on the main thread so it can reach work that is already
 * running. Loading reads a file through a PlaylistLoader and checks its age. Expanding builds a
 * new playlist from the current one plus four string-array resources, and may then save it. The
 * static currentPlaylist is the shared hand-off: LOAD sets it, EXPAND reads and replaces it, and
 * SAVE writes it out. Each status change goes into a volatile field and into shared preferences,
 * where the static is* checks read it, and outcomes are sent as broadcasts in the default
 * category.
 */
package guru.sekumpul.lengkap.sekumpul.guru;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manager of playlists.
 * This class performs the following operations in a background thread:
 * 1. Load a playlist from a local file ({@code action.LOAD} with the {@code extra.FILENAME} extra).
 * 2. Expand the loaded playlist with the tracks listed in string array resources
 *    ({@code action.EXPAND} with the {@code extra.FILES_RES_ID}, {@code extra.TITLES_RES_ID},
 *    {@code extra.DESCRIPTIONS_RES_ID} and {@code extra.TRACK_TYPES_RES_ID} extras).
 * 3. Save the loaded playlist to a local file ({@code action.SAVE} with the {@code extra.FILENAME} extra).
 * The current status is kept in the shared preferences and results are sent as broadcasts.
 * */
public class Audio304467_PlaylistManager extends IntentService {

    /**
     * The name given to the superclass is used to name the worker thread that runs onHandleIntent.
     */
    public Audio304467_PlaylistManager() {
        super("Audio304467_PlaylistManager");
    }

    /**
     * The loader and expander are held in fields, and the cancel flag is a field, so that
     * onStartCommand and onDestroy on the main thread can reach work running on the worker thread;
     * volatile makes their writes visible across the two threads.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only onStartCommand sets this, and nothing here resets it, so once a CANCEL arrives every
     * later LOAD or EXPAND handled by the same instance reports cancelled.
     */
    private volatile boolean cancelRequested;

    /**
     * The loaded playlist, shared with other objects as the source of their audio-related operations.
     * */
    private static Playlist currentPlaylist;

    /**
     * Returns null until a LOAD or EXPAND succeeds or setCurrentPlaylist stores a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * An in-memory copy of the last status written; broadcasts read their STATUS extra from here,
     * while the static checks read shared preferences instead.
     */
    private volatile PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

    /**
     * Load a playlist from a stored text file.
     *
     * @param    filename    name of file from which to load playlist
     * @param   maxAgeInMillisecs    Maximum age (in milliseconds) permitted for the loaded playlist.
     *
     * @return    loaded playlist object, or {@code null}
     * */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs) {
        // Stays null unless the load succeeds and the age check passes, so callers learn why from
        // the status, not from the return value.
        Playlist playlistObj = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (null == playlistLoader) {
            return playlistObj;
        }

        try {
            // The clock is read before loading, so the age is measured from when the load began.
            final long currentTimeInMillisecs = System.currentTimeMillis();
            // Loading runs on the loader stored in the field, so a CANCEL arriving meanwhile can
            // mark it CANCELLED.
            playlistLoader.load(this, filename);
            // On cancel the status is left as the caller set it; a failure sets ERROR_LOADING. Both
            // return null.
            if (true == playlistLoader.isCancelled() || true == playlistLoader.hasFailed()) {
                if (true == playlistLoader.hasFailed()) {
                    setPlaylistStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlistObj;
            } else {
                // The timestamp comes from the loaded file. Example: with the one-day default of
                // 86,400,000 ms, a file stamped two hours ago has an age of 7,200,000 ms and is
                // FRESH; one stamped 30 hours ago (108,000,000 ms) is STALE and null is returned.
                final long playlistAgeInMillisecs =
                        (currentTimeInMillisecs - playlistLoader.timestamp);
                // A maxAge of zero or less turns the age check off. A negative age, meaning a
                // timestamp in the future, counts as STALE unless the check is off.
                if (maxAgeInMillisecs <= 0 ||
                        (playlistAgeInMillisecs >= 0 &&
                                playlistAgeInMillisecs <= maxAgeInMillisecs)) {
                    playlistObj = playlistLoader.toPlaylist(this);
                    setPlaylistStatus(PlaylistStatus.FRESH);
                } else {
                    setPlaylistStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file is not an error broadcast here; the LOAD handler sends
            // PLAYLIST_NOT_LOADED with NOT_FOUND as its status.
            setPlaylistStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setPlaylistStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlistObj;
    }

    /**
     * Save a playlist to a stored text file.
     *
     * @param    playlist    playlist object to save
     * @param    filename    name of file to which to save playlist, also used to send status info
     * */
    private void savePlaylist(final Playlist playlist, final String filename) {
        Intent broadcastIntent;

        // A null playlist, a null filename or an empty filename skips straight to the ERROR_SAVING
        // path below.
        if (null != playlist && null != filename && !"".equals(filename)) {
            setPlaylistStatus(PlaylistStatus.SAVING);

            // Replacing the loader field means a CANCEL or onDestroy now targets this saver and no
            // longer the earlier loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (null == playlistLoader) {
                return;
            }

            try {
                playlistLoader.save(this, filename);
                // SAVED is written before the broadcast, so receivers that query the stored status
                // see the final value.
                setPlaylistStatus(PlaylistStatus.SAVED);
                broadcastIntent = new Intent();
                /**
                 * Broadcasting status to direct recipients
                 * */
                broadcastIntent.setAction(
                        "guru.sekumpul.lengkap.sekumpul.guru.Audio304467.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(
                        "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                // Returning here keeps a successful save from reaching the error status and
                // broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on invalid arguments or when save throws an IOException.
        setPlaylistStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sets requested status
     *
     * @param    status    playlist management status
     * */
    private void setPlaylistStatus(final PlaylistStatus status) {
        // Writes both copies. commit() is synchronous, so the stored status is in place before any
        // broadcast that follows in the caller.
        playlistStatus = status;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "guru.sekumpul.lengkap.sekumpul.guru.Audio304467.PlaylistManager", MODE_PRIVATE);
        if (null != sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends error broadcast by supplying arguments <b>filename</b> or
     * <b>playlistId</b>
     *
     * @param    filename    filename to send if needed
     * @param    playlistId    playlist Id to send if needed
     * */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "guru.sekumpul.lengkap.sekumpul.guru.Audio304467.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra is taken from the field, so callers set the status before calling this
        // method.
        broadcastIntent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.STATUS",
                playlistStatus.name());

        if (null != filename) {
            broadcastIntent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistId) {
            broadcastIntent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Check if expanding is in progress
     *
     * @return    true if expansion is in progress, false otherwise
     * */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so any ContextWrapper can call it without a reference to the
        // running service.
        return (getPlaylistStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Check if loading/expanding is in progress
     *
     * @return    true if loading/expansion is in progress, false otherwise
     * */
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING also counts as loading, because the expansion replaces the current playlist.
        PlaylistStatus status = getPlaylistStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Check if saving/expanding is in progress
     *
     * @return    true if saving/expansion is in progress, false otherwise
     * */
    static boolean isSaving(ContextWrapper context) {
        // EXPANDING also counts as saving, because an expansion may end with a save.
        PlaylistStatus status = getPlaylistStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Get playlist manager status
     *
     * @return    playlist manager status
     * */
    private static PlaylistStatus getPlaylistStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "guru.sekumpul.lengkap.sekumpul.guru.Audio304467.PlaylistManager", MODE_PRIVATE);
        if (null != sharedPreferences && true == sharedPreferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant; only names written by setPlaylistStatus are expected under this key.
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is not marked cancelled, so a save under way is
        // not flagged by the shutdown. A running or pending expander is always cancelled.
        if (playlistStatus != PlaylistStatus.SAVING && playlistLoader != null &&
                (true == playlistLoader.isRunning() || true == playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
                (true == playlistExpander.isRunning() || true == playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            Intent broadcastIntent;

            if ("guru.sekumpul.lengkap.sekumpul.guru.Audio304467.PlaylistManager.action.LOAD".equals(action)) {
                setPlaylistStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILENAME");
                // The default max age is one day.
                final long maxAgeInMillisecs = intent.getLongExtra(
                        "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                /**
                 * Load playlist
                 * */
                Playlist playlist;
                // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (null != filename && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeInMillisecs);
                } else {
                    setPlaylistStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation is checked after the load returns, and CANCELLED_LOADING overrides
                // whatever status loadPlaylist stored. This also catches an expander cancelled
                // earlier in the same instance.
                if (cancelRequested ||
                        (null != playlistLoader && true == playlistLoader.isCancelled()) ||
                        (null != playlistExpander && true == playlistExpander.isCancelled())) {
                    setPlaylistStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Null means NOT_FOUND, STALE, ERROR_LOADING or a cancelled load; the STATUS extra
                // tells receivers which one.
                if (null == playlist) {
                    /**
                     * Broadcasting status to direct recipients
                     * */
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "guru.sekumpul.lengkap.sekumpul.guru.Audio304467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                            "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.STATUS", playlistStatus.name());
                    broadcastIntent.putExtra(
                            "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                    return;
                }
                if (null != playlist) {
                    broadcastIntent = new Intent();
                    /**
                     * Broadcasting status to direct recipients
                     * */
                    broadcastIntent.setAction(
                            "guru.sekumpul.lengkap.sekumpul.guru.Audio304467.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the broadcast, so receivers calling
                    // getCurrentPlaylist get the new one.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(
                            "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
            } else if ("guru.sekumpul.lengkap.sekumpul.guru.Audio304467.PlaylistManager.action.EXPAND".equals(action)) {
                setPlaylistStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;
                boolean shouldSave = false;

                // Takes a local copy, so a setCurrentPlaylist call during expansion cannot change
                // the playlist being expanded.
                final Playlist loadedPlaylist = currentPlaylist;
                if (null == loadedPlaylist) {
                    setPlaylistStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The old id is kept for error broadcasts sent after the expander has run.
                final String previousPlaylistId = loadedPlaylist.id;

                /**
                 * Expand playlist
                 * */
                final int filesResArrayId = intent.getIntExtra(
                        "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResArrayId = intent.getIntExtra(
                        "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResArrayId = intent.getIntExtra(
                        "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResArrayId = intent.getIntExtra(
                        "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                /**
                 * Save playlist
                 * */
                final String filename = intent.getStringExtra(
                        "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILENAME");
                // A null filename passes this check, because "".equals(null) is false;
                // savePlaylist then rejects it with ERROR_SAVING.
                if (!"".equals(filename) && true == intent.getBooleanExtra(
                        "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    shouldSave = true;
                }

                // Cancellation is checked before any resources are read, so a pending cancel skips
                // the expansion entirely.
                if (true == cancelRequested) {
                    setPlaylistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else if (null != loadedPlaylist) {
                    Resources resources = getResources();
                    if (null != resources) {
                        // The expander is stored in the field before work starts, so a CANCEL can
                        // call cancel() on it while expand runs.
                        playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                        if (null != playlistExpander) {
                            String[] files = resources.getStringArray(filesResArrayId);
                            String[] titles = resources.getStringArray(titlesResArrayId);
                            String[] descriptions = resources.getStringArray(descriptionsResArrayId);
                            String[] trackTypes = resources.getStringArray(trackTypesResArrayId);
                            Playlist.PlaylistExpander expander = playlistExpander;
                            // The new playlist takes its id and title from the constructor, its
                            // other metadata from the loaded playlist, and its tracks from the
                            // four resource arrays.
                            expander.description = loadedPlaylist.description;
                            expander.imageUrl = loadedPlaylist.imageUrl;
                            expander.author = loadedPlaylist.author;
                            expander.tags = loadedPlaylist.tags;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }

                // The cancel check comes before the null check, so a cancelled expansion reports
                // CANCELLED_EXPANDING even if build returned a playlist.
                if (null != playlistExpander && true == playlistExpander.isCancelled()) {
                    setPlaylistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, previousPlaylistId);
                    return;
                }

                if (null == playlist) {
                    setPlaylistStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, previousPlaylistId);
                    return;
                }

                // EXPANDED is set before the optional save, which then moves the status on to
                // SAVING and then SAVED or ERROR_SAVING.
                setPlaylistStatus(PlaylistStatus.EXPANDED);
                if (null != playlist) {
                    broadcastIntent = new Intent();
                    /**
                     * Broadcasting status to direct recipients
                     * */
                    broadcastIntent.setAction(
                            "guru.sekumpul.lengkap.sekumpul.guru.Audio304467.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before the broadcast, so receivers and a
                    // later SAVE work with the expanded version.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(
                            "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    sendBroadcast(broadcastIntent);
                }

                // The save runs after the EXPANDED broadcast, so receivers learn of the expansion
                // even if the save fails.
                if (true == shouldSave) {
                    savePlaylist(playlist, filename);
                }
            } else if ("guru.sekumpul.lengkap.sekumpul.guru.Audio304467.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself; a null current playlist or a bad filename
                // ends in ERROR_SAVING.
                setPlaylistStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILENAME");
                // Saves whatever the shared playlist holds when this intent is handled, which may
                // be a playlist set by an earlier EXPAND or by setCurrentPlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if ("guru.sekumpul.lengkap.sekumpul.guru.Audio304467.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so the cancel
        // reaches the running loader or expander at once instead of waiting behind it.
        if (null != intent && "guru.sekumpul.lengkap.sekumpul.guru.Audio304467.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelRequested = true;
            if (null != playlistLoader) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != playlistExpander) {
                playlistExpander.cancel();
            }
            /**
             * Make sure service is stopped as soon as the outstanding request is processed.
             * */
            stopSelf();
        }
        // The CANCEL intent is still passed to the superclass and queued; onHandleIntent takes no
        // action for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
