/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: LOAD reads a
 * playlist file and checks its age, EXPAND builds a new playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Each step writes a
 * status to a private preferences file, so other components can query it through the static
 * helpers, and reports its result through a broadcast. The static current playlist links the jobs,
 * because LOAD and EXPAND replace it and EXPAND and SAVE read it. CANCEL intents are handled in
 * onStartCommand on the main thread, which sets flags on the shared loader and expander that the
 * running job can see.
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
 * Background service that loads, expands and saves playlists. Progress is stored as a status in
 * shared preferences and reported to clients through broadcasts.
 */
public class Audio304468_PlaylistManager extends IntentService {

    /**
     * Shared by all jobs and by callers of the static accessors. EXPAND and SAVE read it, so while
     * it is null EXPAND ends with ERROR_EXPANDING and SAVE ends with ERROR_SAVING.
     */
    private static Playlist currentPlaylist;

    /**
     * The loader used for the current load or save job, or null if none has started.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The state of playlist expansion, or null if not yet initialized.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * True if a cancel request has been received.
     */
    private volatile boolean cancelled = false;
    /**
     * The status of the current job.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio304468_PlaylistManager() {
        // The name given to IntentService becomes the name of its worker thread.
        super("Audio304468_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when loading ends without cancel or error and the file is fresh.
     * Otherwise it returns null, and the status records why. If the loader reports an error
     * without throwing, the status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        // Stored in the field before loading starts so that onStartCommand and onDestroy can mark
        // this loader cancelled while load() runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the load, so the age is measured from when the job
                // started rather than from when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that was cancelled without failing sets no status here, so the status
                // stays LOADING and onHandleIntent then records CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With the default maxAge of 86,400,000 ms, a timestamp 25 hours old gives age
                    // 90,000,000, which is STALE, while one 23 hours old is read as FRESH. A
                    // maxAge of 0 or less turns the check off.
                    long age = now - loader.timestamp;

                    // If 'maxAge' is positive and the age of the file is negative or greater than
                    // 'maxAge', the playlist is reported as stale instead of being read.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Success sets SAVED, broadcasts PLAYLIST_SAVED with the filename and returns early. A null
     * playlist, a null or empty filename, or an IOException from save all fall through to
     * ERROR_SAVING and an error broadcast, and that broadcast's filename may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field means a CANCEL that arrives now flags this save job's loader,
            // although onDestroy leaves the loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("guru.sekumpul.lengkap.sekumpul.guru.Audio304468.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);

                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field serves checks inside this process, such as onDestroy and the STATUS extras. The
     * preferences copy serves readStatus, and commit() writes it synchronously, so the value is
     * stored before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "guru.sekumpul.lengkap.sekumpul.guru.Audio304468.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the field, so callers set the status before calling this. The
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("guru.sekumpul.lengkap.sekumpul.guru.Audio304468.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These helpers read the persisted status, so they reflect the last value written even if this
     * service is not running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no STATUS key exists. A stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "guru.sekumpul.lengkap.sekumpul.guru.Audio304468.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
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
        // Cancel a job that is still running when the service is destroyed, unless it is saving.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled through its own method whatever the current status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Returning here leaves the status unchanged.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if ("guru.sekumpul.lengkap.sekumpul.guru.Audio304468.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is set before the filename is checked, so an invalid request still passes
            // through LOADING before it becomes ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILENAME");
            // Defaults to one day.
            long maxAge = intent.getLongExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS);

            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAge);

                // Check whether the job was cancelled while the playlist was loading.
                if (cancelled ||
                        ((loader != null && loader.isCancelled()) ||
                                (expander != null && expander.isCancelled()))) {
                    // The cancel check comes first, so a playlist that did load is dropped and
                    // does not replace the current one.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadIntent = new Intent();
                        loadIntent.setAction("guru.sekumpul.lengkap.sekumpul.guru.Audio304468.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast goes out, so
                        // receivers that call getCurrentPlaylist see the new playlist.
                        setCurrentPlaylist(playlist);
                        loadIntent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loadIntent);
                    }
                } else {
                    // The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    Intent loadIntent = new Intent();
                    loadIntent.setAction("guru.sekumpul.lengkap.sekumpul.guru.Audio304468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadIntent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.STATUS", status.name());
                    loadIntent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(loadIntent);
                }
            } else {
                // Reached when the filename extra is missing or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if ("guru.sekumpul.lengkap.sekumpul.guru.Audio304468.PlaylistManager.action.EXPAND".equals(action)) {

            Playlist expandedPlaylist = null;
            // EXPANDING is set first so that isExpanding and the combined helpers report true
            // during the whole build.
            setStatus(PlaylistStatus.EXPANDING);
            boolean save = false;

            final Playlist playlist = getCurrentPlaylist();
            if (playlist != null) {
                final String playlistId = playlist.id;
                final int trackUrlsId =
                        intent.getIntExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILES_RES_ID", 0);
                final int trackTitlesId =
                        intent.getIntExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int trackDescriptionsId =
                        intent.getIntExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesId =
                        intent.getIntExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                final String filename = intent.getStringExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILENAME");
                // A save needs both the flag and a filename that is not empty. A missing filename
                // (null) still passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING.
                if (!"".equals(filename) &&
                        intent.getBooleanExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    save = true;
                }

                // Skip expanding if a cancel request has already arrived.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so that a CANCEL arriving during expansion can call
                        // cancel() on it. The metadata is then copied over from the current
                        // playlist.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            final String[] trackUrls = resources.getStringArray(trackUrlsId);
                            final String[] trackTitles = resources.getStringArray(trackTitlesId);
                            final String[] trackDescriptions = resources.getStringArray(trackDescriptionsId);
                            final String[] trackTypes = resources.getStringArray(trackTypesId);
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.author = playlist.author;
                            expander.tags = playlist.tags;
                            expandedPlaylist =
                                    expander.expand(trackUrls, trackTitles, trackDescriptions,
                                            trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked before the result, so a cancelled expansion is reported
                // as CANCELLED_EXPANDING even if it produced a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    if (expandedPlaylist != null) {
                        Intent expandIntent = new Intent();
                        expandIntent.setAction("guru.sekumpul.lengkap.sekumpul.guru.Audio304468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast, for
                        // the same reason as on load.
                        setCurrentPlaylist(expandedPlaylist);
                        expandIntent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        sendBroadcast(expandIntent);
                    }

                    if (save) {
                        // The save runs after the EXPANDED broadcast, which moves the status on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // The expansion yielded no playlist, for example when no Resources object was
                    // available.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // There is no current playlist to expand, so the error is sent without a filename
                // or playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("guru.sekumpul.lengkap.sekumpul.guru.Audio304468.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // If no playlist has been loaded, getCurrentPlaylist returns null and savePlaylist
            // reports ERROR_SAVING with the requested filename.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILENAME"));
        } else if ("guru.sekumpul.lengkap.sekumpul.guru.Audio304468.PlaylistManager.action.CANCEL".equals(action)) {
            // The cancel intent is processed in onStartCommand()
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while a job is
     * running rather than only after the queued jobs finish.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("guru.sekumpul.lengkap.sekumpul.guru.Audio304468.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which repeats the cancellation for any
                // loader or expander still pending or running.
                stopSelf();
            }
        }

        // Every intent is still passed on to the queue, CANCEL included, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
