/*
 * Runs playlist work on a background IntentService queue: it loads a playlist file, expands the
 * current playlist with track data from string-array resources, and saves it, reporting each
 * outcome through broadcasts tagged with a filename or playlist id. onHandleIntent dispatches on
 * the action and stores a successful result in the static current-playlist slot before
 * broadcasting. Each status change goes through setStatus, which keeps an in-memory copy for
 * broadcast extras and commits it to shared preferences so the static isLoading, isSaving and
 * isExpanding queries work from any context. Cancel intents are caught in onStartCommand, which
 * sets flags the worker checks after loading or expanding.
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

public class Audio304472_PlaylistManager extends IntentService {

  /**
   * Last status passed to setStatus; broadcasts read it, so they report whatever was set just
   * before them. Volatile because onDestroy reads it on the main thread while the worker writes
   * it.
   */
  private volatile PlaylistStatus status;

  private static final String PREFS_NAME                        = "guru.sekumpul.lengkap.sekumpul.guru.Audio304472.PlaylistManager";

  // Actions
  private static final String ACTION_LOAD                       = "guru.sekumpul.lengkap.sekumpul.guru.Audio304472.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND                     = "guru.sekumpul.lengkap.sekumpul.guru.Audio304472.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE                       = "guru.sekumpul.lengkap.sekumpul.guru.Audio304472.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL                     = "guru.sekumpul.lengkap.sekumpul.guru.Audio304472.PlaylistManager.action.CANCEL";

  // Extras (params)
  private static final String EXTRA_FILENAME                    = "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS           = "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING        = "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_FILES_RES_ID                = "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID               = "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID         = "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID          = "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_STATUS                      = "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID                 = "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.PLAYLIST_ID";

  // Broadcast Events
  private static final String BROADCAST_PLAYLIST_LOADED         = "guru.sekumpul.lengkap.sekumpul.guru.Audio304472.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED     = "guru.sekumpul.lengkap.sekumpul.guru.Audio304472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED       = "guru.sekumpul.lengkap.sekumpul.guru.Audio304472.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED          = "guru.sekumpul.lengkap.sekumpul.guru.Audio304472.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_ERROR          = "guru.sekumpul.lengkap.sekumpul.guru.Audio304472.PlaylistManager.broadcast.ERROR";

  /**
   * Set to true by a cancel intent on the main thread and read by the worker after a load and
   * before an expansion.
   */
  private volatile boolean cancelled;

  /**
   * loadPlaylist and savePlaylist each replace this, so cancels reach the most recent load or
   * save.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander  expander;

  /**
   * Set only after a successful load or expansion, and read by EXPAND and SAVE, so either one
   * before any load finds null and reports an error.
   */
  private static Playlist currentPlaylist;

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  private Playlist loadPlaylist(String filename, long maxPlaylistAgeMilliseconds) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before loading, so age is measured from when the load started.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancel leaves the status LOADING, and the caller detects it from the flags.
        if (loader.isCancelled() || loader.hasFailed()) {
          playlist = null;
          if (loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        } else {
          // With the one-day default of 86,400,000 ms and a file stamped 90,000,000 ms before now,
          // diff exceeds the limit, giving STALE and a null playlist; a stamp later than now gives
          // a negative diff and is also STALE, and a limit of 0 or less accepts any age.
          long diff = now - loader.timestamp;
          if (maxPlaylistAgeMilliseconds > 0
              && (diff < 0
                  || diff > maxPlaylistAgeMilliseconds)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException e) {
        // A missing file gets its own status so receivers can tell it from a read failure; both
        // return null.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // This rejection also covers SAVE before any load and save-after-expand with no filename, both
    // ending as ERROR_SAVING.
    if (playlist == null
        || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replacing the loader while status is SAVING lets onDestroy see the save and leave it
    // uncancelled.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) return;
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent saved = new Intent();
      saved.setAction(BROADCAST_PLAYLIST_SAVED);
      saved.addCategory(Intent.CATEGORY_DEFAULT);
      saved.putExtra(EXTRA_FILENAME, filename);
      sendBroadcast(saved);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  static boolean isExpanding(ContextWrapper wrapper) {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as busy here and in isSaving, so polling either query shows the service busy
   * during an expansion.
   */
  static boolean isLoading(ContextWrapper wrapper) {
    PlaylistStatus status = getStatus(wrapper);
    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper wrapper) {
    PlaylistStatus status = getStatus(wrapper);
    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Reads the persisted value, so it answers even when the service is not running; with nothing
   * stored it returns UNKNOWN. The stored string must be a PlaylistStatus constant name, as
   * setStatus writes it.
   */
  private static PlaylistStatus getStatus(ContextWrapper wrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        // commit writes synchronously, so getStatus sees the new value once setStatus returns.
        ed.putString("STATUS", newStatus.name());
        ed.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent broadcastError = new Intent();
    broadcastError.setAction(BROADCAST_PLAYLIST_ERROR);
    broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
    // Status comes from the field, so callers set the error status first; filename and id are
    // added only when known.
    broadcastError.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) broadcastError.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) broadcastError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    sendBroadcast(broadcastError);
  }

  public Audio304472_PlaylistManager() {
    // IntentService names its worker thread with this and handles queued intents one at a time.
    super("Audio304472_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // On stop, a pending or running loader is marked cancelled unless a save is under way, and an
    // unfinished expansion is cancelled.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread before the intent is queued, so a cancel reaches a load or
    // expansion still running on the worker instead of waiting behind it; the cancel intent is
    // still queued and ignored later.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null) expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxPlaylistAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMilliseconds);
        // Any of these signals overrides the load result, so a cancel arriving after the file was
        // read still reports CANCELLED_LOADING.
        if (cancelled
            || (loader != null && loader.isCancelled())
            || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else {
          // The status loadPlaylist set, such as NOT_FOUND, STALE or ERROR_LOADING, travels with
          // this broadcast.
          if (playlist == null) {
            Intent broadcastNotLoaded = new Intent();
            broadcastNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastNotLoaded.putExtra(EXTRA_STATUS, status.name());
            broadcastNotLoaded.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastNotLoaded);
          } else {
            if (playlist != null) {
              Intent broadcastLoaded = new Intent();
              broadcastLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before broadcasting so receivers can fetch it with getCurrentPlaylist.
              setCurrentPlaylist(playlist);
              broadcastLoaded.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcastLoaded);
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = getCurrentPlaylist();
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          // Kept for error broadcasts, since the expansion produces a new playlist.
          final String playlistId = playlist.id;
          // Each extra must name a string-array resource; an absent one reads as 0.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns off save-after-expand but a missing one does not; savePlaylist
          // then rejects the null name with ERROR_SAVING after EXPANDED was broadcast.
          final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          Resources res = null;
          Playlist newPlaylist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null
              && (res = getResources()) != null
              && (expander = new Playlist.PlaylistExpander(playlist.id, playlist.title)) != null) {
            // The expander starts from the playlist's id and title, copies its author, tags,
            // description and image, and builds a new playlist from these four parallel arrays.
            String[] tracks = res.getStringArray(filesResId);
            String[] rawTitles = res.getStringArray(titlesResId);
            String[] rawDescriptions = res.getStringArray(descriptionsResId);
            String[] rawTrackTypes = res.getStringArray(trackTypesResId);
            expander.author = playlist.author;
            expander.tags = playlist.tags;
            expander.description = playlist.description;
            expander.imageUrl = playlist.imageUrl;
            newPlaylist = expander.expand(tracks, rawTitles, rawDescriptions, rawTrackTypes).build();
          }
          // Checked before the null test so a cancelled expansion reports CANCELLED_EXPANDING, not
          // ERROR_EXPANDING.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (newPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          } else {
            setStatus(PlaylistStatus.EXPANDED);
            if (newPlaylist != null) {
              Intent broadcastExpanded = new Intent();
              broadcastExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(newPlaylist);
              broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
              sendBroadcast(broadcastExpanded);
            }
            // Saving comes after the broadcast, so receivers get EXPANDED first, then SAVED or an
            // error.
            if (saveAfterExpanding) savePlaylist(newPlaylist, filename);
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever getCurrentPlaylist holds when this intent is handled.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(getCurrentPlaylist(), filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
        ;
      }
    }
  }
}
