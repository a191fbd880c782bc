/*
 * Runs playlist requests on a background worker: loading a saved playlist with a freshness check,
 * expanding the current playlist from string-array resources, and saving it, with the incoming
 * intent's action choosing which. Each outcome is reported as a broadcast, and the request's
 * status goes both into a volatile field and into private SharedPreferences, so the static query
 * methods can read it from any context. The static currentPlaylist ties the steps together: LOAD
 * and EXPAND replace it, while EXPAND and SAVE read it, so one of them or setCurrentPlaylist must
 * run first. CANCEL is handled in onStartCommand, which sets the flag and cancels the active
 * loader and expander while queued work waits.
 */
package guru.sekumpul.lengkap.sekumpul.guru;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio304473_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by callers in the package, so it outlives the service. It stays
     * null until a successful LOAD or EXPAND or a call to setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Last status passed to setStatus. broadcastError and the not-loaded broadcast copy it into
     * their STATUS extra. onDestroy reads it on the main thread, which is why it is volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by onStartCommand and read by the worker in LOAD and EXPAND. Once
     * set, it stays true for this instance.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader of the current load or save, so that onStartCommand and onDestroy can mark
     * it CANCELLED from the main thread while it runs.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Holds the expander of the current EXPAND, so that a cancel arriving on the main thread can
     * reach it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio304473_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio304473_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when it loaded and is fresh. Otherwise it returns null and sets the
     * status to STALE, NOT_FOUND or ERROR_LOADING. On a cancelled load the status is left as the
     * caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // The loader is stored in the field before load() blocks, so a CANCEL delivered meanwhile
        // can mark it cancelled.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Get loading start time
                long loadingTime = System.currentTimeMillis();

                // Load playlist and get result
                playlistLoader.load(this, filename);
                // On cancellation the status stays LOADING. onHandleIntent then sees isCancelled
                // and replaces it with CANCELLED_LOADING.
                if ( playlistLoader.isCancelled() ||
                      playlistLoader.hasFailed() ) {
                    /* Nothing usable was loaded. Leave result set to null. */
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Get age of the loaded playlist
                    long playlistAge = (loadingTime - playlistLoader.timestamp);

                    // Playlist is fresh if no maximum age is given or its age is within maxAgeMillis
                    if (maxAgeMillis <= 0 ||
                        (playlistAge >= 0L && playlistAge <= maxAgeMillis)) {
                        // loadingTime is taken before load(), so the time spent reading does not
                        // count toward the age. With the default maxAgeMillis of 86,400,000, a
                        // timestamp 3,600,000 ms before the start gives an age of 3,600,000 and
                        // counts as fresh. An age of 90,000,000 counts as stale, and so does a
                        // negative age, unless maxAgeMillis is 0 or less.
                        result = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // Otherwise it's stale, so leave result set to null
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                // Leave result set to null
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                // FileNotFoundException is a subclass of IOException, so its catch has to come
                // first. This branch handles every other read failure.
                ex.printStackTrace();
                // Leave result set to null
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null covers stale, missing, failed and cancelled loads. Callers tell these apart by the
        // status field.
        return result;
    }

    /**
     * Lets package code install a playlist for a later EXPAND or SAVE. Passing null makes both of
     * those report errors.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        Audio304473_PlaylistManager.currentPlaylist = newPlaylist;
    }

    /**
     * Writes the playlist and reports PLAYLIST_SAVED or ERROR. A null or empty filename fails
     * before any loader is made, and the ERROR broadcast then carries the FILENAME extra only if
     * the filename was non-null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // Nothing to save or no filename given
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // While status is SAVING, onDestroy leaves this loader alone, so tearing the service
            // down does not interrupt a write.
            playlistLoader = new Playlist.PlaylistLoader( playlist );
            if (playlistLoader != null) {
                try {
                    // Save playlist
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("guru.sekumpul.lengkap.sekumpul.guru.Audio304473.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }

    }

    /**
     * The status is also persisted because getStatus is static and reads it through any
     * ContextWrapper, not this instance. commit() writes synchronously, so once this returns, a
     * query made after the following broadcast sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences preferences = this.getSharedPreferences("guru.sekumpul.lengkap.sekumpul.guru.Audio304473.PlaylistManager",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * STATUS is taken from the field, so callers must call setStatus before this. For example,
     * EXPAND with no current playlist sends only STATUS=ERROR_EXPANDING, because both optional
     * extras are null there.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("guru.sekumpul.lengkap.sekumpul.guru.Audio304473.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Returns UNKNOWN until setStatus has stored something. The stored string always comes from
     * name(), so valueOf maps it back to the same constant.
     */
    static private PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("guru.sekumpul.lengkap.sekumpul.guru.Audio304473.PlaylistManager",
                MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        // This reflects only the last persisted status. After an expand finishes, the status is
        // EXPANDED, SAVED or an error, so this returns false.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // LOAD leaves FRESH, STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING behind, so this
        // turns false once a load completes.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        // SAVE and EXPAND both set their in-progress status before any work starts, so this turns
        // true as soon as their intent is handled.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is only marked CANCELLED if it is still running or pending, and never while
        // SAVING. A load that finished normally is left unchanged.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending()) ) {
            // Cancel loading if it is active
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Same rule for an expander: only one still running or pending is cancelled.
        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending() )) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ( intent != null) {
            final String action = intent.getAction();
            if ( "guru.sekumpul.lengkap.sekumpul.guru.Audio304473.PlaylistManager.action.LOAD".equals( action ) ) {
                /* Load playlist from given filename. */
                setStatus(PlaylistStatus.LOADING);
                // A missing MAX_AGE_MILLISECS extra falls back to 24 * 60 * 60 * 1000 = 86,400,000
                // ms. That is computed in int, fits, and is widened to long.
                String filename = intent.getStringExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        (24 * 60 * 60 * 1000));
                // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel from the flag, the loader field or the expander field all override
                    // whatever status loadPlaylist set. Even a loaded playlist is then discarded
                    // and not made current.
                    if (cancelled ||
                        ( playlistLoader != null &&
                          playlistLoader.isCancelled() ) ||
                        ( playlistExpander != null &&
                          playlistExpander.isCancelled() )) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("guru.sekumpul.lengkap.sekumpul.guru.Audio304473.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the broadcast goes out,
                                // so a receiver calling getCurrentPlaylist gets the new one. The
                                // status stays FRESH as loadPlaylist left it.
                                setCurrentPlaylist(loadedPlaylist);
                                broadcastIntent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("guru.sekumpul.lengkap.sekumpul.guru.Audio304473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The STATUS extra carries what loadPlaylist set, so receivers can
                            // tell a STALE file from NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else
            if ("guru.sekumpul.lengkap.sekumpul.guru.Audio304473.PlaylistManager.action.EXPAND".equals(action)) {
                /* Expand the current playlist with the tracks given by the string array resources. */
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    // The four resource ids default to 0 when absent. Callers must supply all of
                    // them, because getStringArray throws Resources.NotFoundException for an id it
                    // cannot find.
                    int filesResId = intent.getIntExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename still reads the flag,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ?
                            false :
                            intent.getBooleanExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);
                    // Expand the playlist
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point stops the expand before any
                    // resources are read, and the current playlist stays unchanged.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander is built with the old playlist's id and title, so the
                            // PLAYLIST_ID broadcast later carries the same id. It is stored in the
                            // field before expand() runs, so a CANCEL can reach it.
                            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (playlistExpander != null) {
                                // Get defining resources for the playlist
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Carry the playlist's own details over to the expanded playlist
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.tags = playlistToExpand.tags;
                                expander.imageUrl = playlistToExpand.imageUrl;
                                expander.description = playlistToExpand.description;
                                expander.author = playlistToExpand.author;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion takes precedence even if a playlist was built, and
                    // the current playlist is not replaced.
                    if (playlistExpander != null &&
                            playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("guru.sekumpul.lengkap.sekumpul.guru.Audio304473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast, so receivers read
                            // the expanded one.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Save the expanded playlist
                        if (saveAfterExpanding) {
                            // Saving happens after PLAYLIST_EXPANDED has been sent, so a listener
                            // that checks status afterwards may see SAVING, SAVED or ERROR_SAVING
                            // instead of EXPANDED.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when no playlist was built and nothing was cancelled, for
                        // example when getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                }
            } else if ("guru.sekumpul.lengkap.sekumpul.guru.Audio304473.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again for valid input. With no current playlist, or a
                // missing filename, it switches to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = getCurrentPlaylist();
                String filename = intent.getStringExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILENAME");
                savePlaylist(playlistToSave, filename);
            } else if ("guru.sekumpul.lengkap.sekumpul.guru.Audio304473.PlaylistManager.action.CANCEL".equals(action) ) {
                // Nothing to do here; cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for every start, before the intent is queued, so CANCEL takes effect
     * while a long load or expand is still blocking the worker. The intent is still passed to
     * super, which is how CANCEL later reaches the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests take effect at once, before the intent reaches the work queue
        if ( intent != null &&
                "guru.sekumpul.lengkap.sekumpul.guru.Audio304473.PlaylistManager.action.CANCEL".equals( intent.getAction() ) ) {
            cancelled = true;
            if (playlistLoader != null) {
                // The loader is cancelled by setting its state directly, which is the same way
                // onDestroy does it.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
