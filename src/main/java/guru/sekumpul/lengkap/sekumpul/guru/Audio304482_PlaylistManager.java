/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and reports each outcome by broadcast. The status is kept twice: in a volatile field for
 * this instance, and in private SharedPreferences so the static isLoading, isSaving and
 * isExpanding checks can read it from any context. A loaded or expanded playlist goes into a
 * static field shared through getCurrentPlaylist and setCurrentPlaylist. Expansion and saving both
 * work on that field, so a load or set must come first. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the loader or expander that the worker is
 * running.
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

public class Audio304482_PlaylistManager extends IntentService {
	static final String ACTION_CANCEL_LOADING = "guru.sekumpul.lengkap.sekumpul.guru.Audio304482.PlaylistManager.action.CANCEL";
	static final String ACTION_EXPAND_PLAYLIST = "guru.sekumpul.lengkap.sekumpul.guru.Audio304482.PlaylistManager.action.EXPAND";
	static final String ACTION_LOAD_PLAYLIST = "guru.sekumpul.lengkap.sekumpul.guru.Audio304482.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE_PLAYLIST = "guru.sekumpul.lengkap.sekumpul.guru.Audio304482.PlaylistManager.action.SAVE";
	static final String BROADCAST_ACTION_ERROR = "guru.sekumpul.lengkap.sekumpul.guru.Audio304482.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "guru.sekumpul.lengkap.sekumpul.guru.Audio304482.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ACTION_PLAYLIST_LOADED = "guru.sekumpul.lengkap.sekumpul.guru.Audio304482.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "guru.sekumpul.lengkap.sekumpul.guru.Audio304482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_SAVED = "guru.sekumpul.lengkap.sekumpul.guru.Audio304482.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String
			EXTRA_DESCRIPTIONS_RES_ID =
			"guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String
			EXTRA_FILENAME =
			"guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILENAME";
	private static final String
			EXTRA_FILES_RES_ID =
			"guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Read as milliseconds. It defaults to one day when absent, and any value of 0 or less turns
	 * off the age check in loadPlaylist.
	 */
	static final String
			EXTRA_MAX_AGE_MILLISECS =
			"guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String
			EXTRA_PLAYLIST_ID =
			"guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.PLAYLIST_ID";
	static final String
			EXTRA_SAVE_AFTER_EXPANDING =
			"guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String
			EXTRA_STATUS =
			"guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.STATUS";
	private static final String
			EXTRA_TITLES_RES_ID =
			"guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.TITLES_RES_ID";
	private static final String
			EXTRA_TRACK_TYPES_RES_ID =
			"guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String
			PREFERENCES_NAME =
			"guru.sekumpul.lengkap.sekumpul.guru.Audio304482.PlaylistManager";
	/**
	 * The status is stored under this key as the enum's name(), and readStatus parses it back with
	 * valueOf.
	 */
	private static final String PREFERENCE_KEY_STATUS = "STATUS";
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, so it must be
	 * volatile. Once set it stays true for this service instance, so every later intent handled by
	 * the same instance treats itself as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in a field, like playlistFile, so that onStartCommand and onDestroy can reach the
	 * running job from the main thread. The field still holds the last expander after the
	 * expansion ends.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * broadcastError reads this field, not the preferences, so setStatus must run before every
	 * error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio304482_PlaylistManager() {
		super("Audio304482_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the load neither fails nor is cancelled and the file is young
	 * enough. The clock is read before loading, so load time does not count toward age. Example:
	 * expiryTime 86,400,000 and a timestamp 90,000,000 ms before now give an age above the limit,
	 * so the status is STALE and the result is null. A future timestamp gives a negative age and
	 * is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long expiryTime) {
		Playlist result = null;
		// Assigned to the field before load starts, so a cancel that arrives during load can set
		// its state.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled or failed load that throws nothing leaves the result null; a cancel
				// leaves the status at LOADING, a failure sets ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.timestamp;
					if (expiryTime > 0 && (age < 0 || age > expiryTime)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				result = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				result = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips saving and goes straight to ERROR_SAVING
	 * with an error broadcast. An IOException during save ends the same way.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					success = false;
					e.printStackTrace();
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so once this returns the static status checks in any context
	 * see the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure or cancel happened. The
	 * filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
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

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expansion may end in
	 * a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when the key was never written. A stored string that is not an enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFERENCE_KEY_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(
						PREFERENCE_KEY_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled unless a save is in progress, so a save
		// is allowed to finish writing.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isPending() || playlistFile.isRunning()) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is set before the filename is checked, so a request with no filename
				// still goes from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long
						expiryTime =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, expiryTime);
					// Cancelled when the flag is set or the loader was cancelled. An expander left
					// cancelled by an earlier expansion in this instance also counts.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast, so
								// receivers calling getCurrentPlaylist get the new one.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status explains the miss: STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// This local copy shadows the static field, so the whole expansion uses one
				// snapshot even if setCurrentPlaylist runs meanwhile.
				Playlist currentPlaylist = Audio304482_PlaylistManager.currentPlaylist;
				String playlistId = null;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// A missing resource-id extra leaves 0, which Resources.getStringArray rejects
					// with Resources.NotFoundException.
					int
							filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int
							titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int
							descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int
							trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
									0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, because "".equals(null) is false. When
					// the save flag is set, savePlaylist then reports ERROR_SAVING.
					boolean
							savePlaylist =
							!"".equals(filename) && intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new expander gets the id and title through its constructor, and
							// author, image URL, description and tags are copied onto it. Its four
							// arrays are read from the resource ids given in the intent.
							expander =
									new
									Playlist.PlaylistExpander(
									currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = currentPlaylist.author;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.description = currentPlaylist.description;
								expander.tags = currentPlaylist.tags;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel wins over a built result: the new playlist is dropped and the
					// current playlist is not replaced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the shared one before the
								// broadcast. When a save was asked for, it runs next and moves the
								// status on to SAVING and then SAVED or ERROR_SAVING.
								Audio304482_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								sendBroadcast(broadcastIntent);
							}
							if (savePlaylist) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// has no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// SAVING is set here and set again inside savePlaylist. A null current playlist
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL_LOADING.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches the job
		// the worker is running now instead of waiting its turn. The cancel intent is still passed
		// to super and queued, and onHandleIntent then does nothing with it.
		if (intent != null && ACTION_CANCEL_LOADING.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf asks the service to stop, and onDestroy then cancels any loader or expander
			// still marked pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
