/*
 * Runs playlist loading, expansion and saving as queued requests on one worker thread, and reports
 * each outcome by broadcast and by a status kept in shared preferences. A LOAD reads a file
 * through a loader, checks its age and, on success, stores the result in the static current
 * playlist. EXPAND builds a new playlist from that current one plus four string-array resources
 * and can save it afterwards; SAVE writes the current playlist to a file. CANCEL is acted on in
 * onStartCommand on the main thread, by flagging the loader, the expander and a cancelled field
 * that the worker checks.
 */
package guru.sekumpul.lengkap.sekumpul.guru;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio304480_PlaylistManager extends IntentService {

	/**
	 * Actions this service accepts; callers put one in the Intent that starts it, and
	 * onHandleIntent dispatches on it.
	 */
	public static final String ACTION_LOAD = "guru.sekumpul.lengkap.sekumpul.guru.Audio304480.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "guru.sekumpul.lengkap.sekumpul.guru.Audio304480.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "guru.sekumpul.lengkap.sekumpul.guru.Audio304480.PlaylistManager.action.SAVE";

	/**
	 * CANCEL is matched in onStartCommand; onHandleIntent receives it too but does nothing with
	 * it.
	 */
	public static final String ACTION_CANCEL = "guru.sekumpul.lengkap.sekumpul.guru.Audio304480.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys read from request intents and written into result broadcasts; FILENAME names the
	 * file to load or save and is echoed back, while PLAYLIST_ID and STATUS are only written to
	 * broadcasts.
	 */
	public static final String EXTRA_FILENAME = "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID = "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.STATUS";

	/**
	 * Result broadcast actions, each sent with CATEGORY_DEFAULT; the ERROR action is sent for
	 * every failure or cancellation, not only expansion errors, and carries the status name.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "guru.sekumpul.lengkap.sekumpul.guru.Audio304480.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "guru.sekumpul.lengkap.sekumpul.guru.Audio304480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "guru.sekumpul.lengkap.sekumpul.guru.Audio304480.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "guru.sekumpul.lengkap.sekumpul.guru.Audio304480.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANSION_ERROR = "guru.sekumpul.lengkap.sekumpul.guru.Audio304480.PlaylistManager.broadcast.ERROR";

	// Playlist kept in memory and shared with the callers of this service.
	private static Playlist currentPlaylist;

	// These 2 fields have to be "volatile" because 2 threads access them: the worker thread
	// running onHandleIntent, and the main thread running onStartCommand.
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a CANCEL and never cleared, so for the rest of this service instance's life a later
	 * LOAD or EXPAND ends as cancelled.
	 */
	private volatile boolean cancelled;

	// Status is maintained by this class and saved in a shared preference so that other classes
	// connected to this service can monitor progress.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio304480_PlaylistManager() {
		super("Audio304480_PlaylistManager");
	}

	/**
	 * Reads the static playlist that LOAD and EXPAND replace and SAVE writes; it is null until one
	 * of them succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is missing, stale or unreadable, or when loading was cancelled.
	 * Cancellation sets no status here, because the caller sets CANCELLED_LOADING; a failed load
	 * sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist newPlaylist = null;
		// Kept in the field rather than a local so onStartCommand and onDestroy can cancel it
		// while load runs on the worker thread.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return newPlaylist;
		}
		try {
			// Taken before load, so the time spent reading the file is not counted in the
			// playlist's age.
			long currentTime = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				// Loading was cancelled or stopped; only a failure needs a status.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} else {
				// A blank filename never gets here. It's handled before calling this method.
				long playlistAge = currentTime - loader.timestamp;
				// A zero or negative max age disables the check. Example: with max age 86,400,000
				// (one day), a file stamped one hour ago has age 3,600,000 and is FRESH; stamped
				// 25 hours ago it has age 90,000,000 and is STALE. A timestamp later than now
				// gives a negative age and is also STALE.
				if (maxAgeMilliSecs <= 0 ||
						(playlistAge >= 0 && playlistAge <= maxAgeMilliSecs)) {
					// Either playlist max age is not specified or it is not too old.
					newPlaylist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					// Playlist is too old, or its age is negative.
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			// A missing file gets its own status, so callers can tell it apart from a read error.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return newPlaylist;
	}

	/**
	 * Replaces the shared playlist directly; the next SAVE or EXPAND uses whatever was set here.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Nothing to save or a null or empty filename fails before any file access, with
		// ERROR_SAVING and an error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field is reused for the write, which is why onDestroy leaves it alone while
		// the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			// SAVED is stored before the broadcast, so a receiver that reads the status preference
			// already sees it.
			setStatus(PlaylistStatus.SAVED);
			// Send broadcast.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the in-memory status and the preference in step; commit writes synchronously, so
	 * getStatus in another component reads the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString(STATUS, status.name());
		editor.commit();
	}

	/**
	 * Reads the status field, so setStatus must run first for the broadcast to carry the right
	 * status; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Send broadcast
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANSION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	private static final String PREFS_NAME = "guru.sekumpul.lengkap.sekumpul.guru.Audio304480.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * These three read the preference, not the field, so any component holding a context can call
	 * them; EXPANDING counts as both loading and saving, as an expansion can be followed by a
	 * save.
	 */
	static boolean isExpanding(ContextWrapper context) { return getStatus(context) == PlaylistStatus.EXPANDING; }

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status was ever written; otherwise the stored string is an enum name
	 * written by setStatus, which valueOf turns back into the constant.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null || !prefs.contains(STATUS)) {
			return result;
		} else {
			return PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs when the service stops, including after a CANCEL's stopSelf; a loader or expander that
	 * is still running or pending is flagged so its work stops.
	 */
	@Override
	public void onDestroy() {
		// A running loader is not cancelled while a playlist is being saved.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				// Cancel any running loading task.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			// Cancel any running expanding task.
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default is 24*60*60*1000 = 86,400,000 ms, one day; pass zero or less to accept
			// any age.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // Defaults to 1 day
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked before the result, so a cancelled request reports
			// CANCELLED_LOADING even if a playlist came back; the expander is checked too, as a
			// CANCEL flags it as well.
			if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			} else if (playlist == null) {
				// Status is already set in loadPlaylist()

				// Send broadcast
				Intent broadcastIntent = new Intent();
				// Carries the status that loadPlaylist stored: NOT_FOUND, STALE or ERROR_LOADING.
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				return;
			}
			if (playlist != null) {
				// Send broadcast
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The shared playlist is replaced only on success; failed or cancelled loads leave
				// the previous one in place.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the shared playlist, so a LOAD or setCurrentPlaylist must have
			// supplied one first; otherwise it fails with ERROR_EXPANDING.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept aside so the error broadcasts after expansion can still name the playlist.
			String currentPlaylistId = playlist.id;
			// Resource ids of the string arrays passed to expand in the order files, titles,
			// descriptions, types; 0 is used when an extra is missing.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String savefile = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty string disables saving; with no filename at all the boolean extra
			// alone decides, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(savefile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			// A CANCEL that came before this request is honored here, before any resources are
			// read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					// Now the expanding
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] types = resources.getStringArray(typesResId);
						// Copy the playlist's settings to the expander
						Playlist.PlaylistExpander e = expander;
						// Carries metadata over, so the built playlist keeps the source playlist's
						// description, image, author and tags; id and title come in through the
						// constructor.
						e.description = playlist.description;
						e.imageUrl = playlist.imageUrl;
						e.author = playlist.author;
						e.tags = playlist.tags;
						// Do the expansion
						expandedPlaylist = e.expand(files, titles, descriptions, types).build();
					}
				}
			}
			// Cancellation wins over a built result, so a playlist expanded after a CANCEL is
			// dropped and the shared playlist stays as it was.
			if (expander != null && expander.isCancelled()) { // Cancelled by the calling activity
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			}
			if (expandedPlaylist != null) {
				// Send broadcast
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced before the broadcast, so a receiver calling getCurrentPlaylist gets the
				// expanded playlist.
				currentPlaylist = expandedPlaylist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				sendBroadcast(broadcastIntent);
			}
			// The save runs on the same worker after EXPANDED has been broadcast, moving the
			// status on to SAVING and then SAVED or ERROR_SAVING.
			if (saveAfterExpanding) {
				savePlaylist(expandedPlaylist, savefile);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist is shared now; if there is none, savePlaylist fails with
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String savefile = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, savefile);
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread, so that work running in
		// onHandleIntent can be stopped.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The loader is stopped by writing its state directly and the expander through cancel;
			// onHandleIntent then sees the cancellation and broadcasts the error.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
