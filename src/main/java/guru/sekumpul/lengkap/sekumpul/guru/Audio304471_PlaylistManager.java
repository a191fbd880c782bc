/*
 * Runs playlist work on a background worker thread in response to intents: it loads a saved
 * playlist file and checks its age, expands the current playlist from string-array resources, and
 * saves it back to a file. Results go out as broadcasts that carry the filename, the playlist id
 * or a status name. The current playlist lives in a static field that callers reach through the
 * static accessors. Each step also writes its status to private shared preferences so other
 * components can poll it. Cancel requests are acted on in onStartCommand, which flags the running
 * loader or expander while onHandleIntent is still busy.
 */
package guru.sekumpul.lengkap.sekumpul.guru;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio304471_PlaylistManager extends IntentService {
    // Intent constants
    static final String ACTION_LOAD
            = "guru.sekumpul.lengkap.sekumpul.guru.Audio304471.PlaylistManager.action.LOAD";
    /**
     * Extra key for the playlist file name. Load, expand (as the save target) and save read it,
     * and result broadcasts echo it back.
     */
    static final String EXTRA_FILENAME
            = "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILENAME";
    /**
     * Extra key for the maximum playlist age in milliseconds. When absent it defaults to one day
     * (24*60*60*1000 = 86,400,000), and zero or a negative value turns the staleness check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS
            = "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID
            = "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS
            = "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.STATUS";
    static final String ACTION_CANCEL
            = "guru.sekumpul.lengkap.sekumpul.guru.Audio304471.PlaylistManager.action.CANCEL";
    static final String ACTION_EXPAND
            = "guru.sekumpul.lengkap.sekumpul.guru.Audio304471.PlaylistManager.action.EXPAND";
    /**
     * Extra keys for the ids of string-array resources used by expansion; each one defaults to 0
     * when missing.
     */
    static final String EXTRA_FILES_RES_ID
            = "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID
            = "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_TITLES_RES_ID
            = "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID
            = "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Extra key for the save-after-expanding flag; it is ignored when the filename is an empty
     * string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING
            = "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String ACTION_SAVE
            = "guru.sekumpul.lengkap.sekumpul.guru.Audio304471.PlaylistManager.action.SAVE";

    // Broadcast action constants
    static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "guru.sekumpul.lengkap.sekumpul.guru.Audio304471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_LOADED
            = "guru.sekumpul.lengkap.sekumpul.guru.Audio304471.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * The error broadcast always carries EXTRA_STATUS, and carries the filename or playlist id
     * only when it is non-null.
     */
    static final String BROADCAST_ERROR
            = "guru.sekumpul.lengkap.sekumpul.guru.Audio304471.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED
            = "guru.sekumpul.lengkap.sekumpul.guru.Audio304471.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED
            = "guru.sekumpul.lengkap.sekumpul.guru.Audio304471.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Preferences
    private static final String PREFS_NAME
            = "guru.sekumpul.lengkap.sekumpul.guru.Audio304471.PlaylistManager";
    /**
     * Preference key that holds the PlaylistStatus name as a string.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so the playlist outlives a single service instance, because IntentService stops
     * itself once its queue drains. It is written on the worker thread and read through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last status written to preferences; broadcasts and the onDestroy check read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared in this class, so later load or expand
     * requests handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;


    public Audio304471_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio304471_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than a field, so it works without a reference to a running
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper activity) {
        PlaylistStatus current = readStatus(activity);
        return current == PlaylistStatus.LOADING
                || current == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper activity) {
        return readStatus(activity) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper activity) {
        PlaylistStatus current = readStatus(activity);
        return current == PlaylistStatus.SAVING
                || current == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
     * stored string is not an enum constant name.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs
                = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the playlist being written, so it is not marked
        // cancelled; a running expander is still cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day in milliseconds is the default maximum age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24L * 60L * 60L * 1000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns, and it wins over any result:
                    // the generic error broadcast goes out with CANCELLED_LOADING instead of a
                    // loaded or not-loaded broadcast.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so receivers
                            // can fetch it at once with getCurrentPlaylist.
                            currentPlaylist = playlist;
                            playlistIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(playlistIntent);
                        }
                    } else {
                        // No playlist came back. EXTRA_STATUS carries whatever loadPlaylist left:
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_STATUS, status.name());
                        errorIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(errorIntent);
                    }
                } else {
                    // A null or empty filename gives an ERROR_LOADING error broadcast; an empty
                    // string is still attached as the filename, because only null is skipped.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the static playlist so that a later reassignment does not
                // affect this expansion.
                final Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist != null) {
                    final String playlistId = inputPlaylist.id;
                    final int filesResId
                            = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId
                            = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId
                            = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId
                            = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this emptiness test. If the flag is set, savePlaylist
                    // then rejects the null name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename)
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before expansion starts ends the request early with
                    // the playlist id attached.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    inputPlaylist.id, inputPlaylist.title);
                            if (expander != null) {
                                // A missing extra leaves the id at 0, and Resources.getStringArray
                                // throws Resources.NotFoundException for an id that does not
                                // exist.
                                final String[] files = resources.getStringArray(
                                        filesResId);
                                final String[] titles = resources.getStringArray(
                                        titlesResId);
                                final String[] descriptions
                                        = resources.getStringArray(
                                        descriptionsResId);
                                final String[] trackTypes
                                        = resources.getStringArray(
                                        trackTypesResId);
                                // Copies metadata from the input onto the expander so the built
                                // playlist keeps it.
                                expander.description = inputPlaylist.description;
                                expander.imageUrl = inputPlaylist.imageUrl;
                                expander.author = inputPlaylist.author;
                                expander.tags = inputPlaylist.tags;
                                expandedPlaylist = expander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel made during expand() by onStartCommand or onDestroy takes
                    // precedence over any playlist that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        final Intent playlistIntent = new Intent();
                        playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before receivers are
                        // notified.
                        currentPlaylist = expandedPlaylist;
                        playlistIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        sendBroadcast(playlistIntent);
                        // Saving happens after the expanded broadcast and sends its own SAVED or
                        // error broadcast, so the status moves from EXPANDED through SAVING to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // currentPlaylist may be null here, in which case savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // an earlier request that is still running. The cancel intent is then queued as usual, and
        // onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return (super.onStartCommand(intent, flags, startId));
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is captured before loading, so age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                    // the age exceeds maxAge, so the status becomes STALE and null is returned. A
                    // timestamp in the future gives a negative age and is also treated as stale.
                    long age = now - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a new loader for writing and replaces any previous loader;
            // onDestroy sees this one while the status is SAVING and leaves it uncancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // Set only after save returns without throwing.
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);

                    final Intent playlistIntent = new Intent();
                    playlistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(playlistIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        // Covers a null playlist, a null or empty filename, and an IOException during the write;
        // each one sends ERROR_SAVING.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the preference together. commit writes synchronously on the worker
     * thread, so the stored status is persisted before the next step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs
                = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is taken from the status field, so every caller sets the status before
     * broadcasting.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }
}
