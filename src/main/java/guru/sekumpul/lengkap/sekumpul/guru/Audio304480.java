/*
 * An audio player screen that lists a playlist in a RecyclerView and drives playback through a
 * bound AudioService, with an AudioCacheService for downloads and a playlist manager service that
 * loads, expands and saves the playlist. onCreate either asks the manager to load a saved JSON
 * playlist, when the track resources are expandable, or builds the playlist straight from
 * string-array resources. The loaded or expanded playlist comes back as a broadcast to
 * PlaylistManagerReceiver, which applies the saved modes, syncs the playlist with the service and
 * redraws. onStart binds to the player and registers three receivers, and onStop saves the
 * playlist, unbinds and unregisters, so the two must stay paired. Shuffle and repeat modes live in
 * a named SharedPreferences file and are re-read each time they are shown. Ringtone-style context
 * actions pass through write-settings and storage permission steps, with the pending fields
 * carrying the request across the callbacks.
 */
package guru.sekumpul.lengkap.sekumpul.guru;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, track-select and context-menu listener. onClick serves the player
 * buttons wired in onCreate, onTrackSelected receives row taps, and onCreateTrackContextMenu
 * builds the long-press menu whose group ids onContextItemSelected later decodes.
 * refreshPlaylistView passes this instance three times when it creates the PlaylistAdapter.
 */
public class Audio304480 extends AndromoActivity
                      implements View.OnClickListener,
                                 PlaylistAdapter.TrackSelectListener,
                                 PlaylistAdapter.TrackContextMenuListener
{
   private static boolean initialized = true;
   /**
    * One checker is shared by every instance; isParentReachable delegates to it with this activity
    * and a fixed string argument.
    */
   private static ParentChecker parentChecker = new ParentChecker();
   
   /**
    * Keys have three destinations. SHUFFLE_MODE and REPEAT_MODE are written to the named
    * preferences file. LIST_INDEX, PLAYER_STATE and CURRENT_TRACK_INDEX go to this activity's
    * getPreferences store. All other keys go only into the instance-state Bundle. Renaming a value
    * leaves any data saved under the old name unread.
    */
   private static interface SavedStateKeys
   {
      public static final String LIST_INDEX = "listIndex";
      public static final String CURRENT_TRACK_INDEX = "currentTrack";
      public static final String PLAYER_STATE = "playerState";
      public static final String SHUFFLE_MODE = "PLAYLIST_MODE";
      public static final String REPEAT_MODE = "REPEAT_MODE";
      public static final String LAST_BAD7_HTML = "LastBad7Html";
      public static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
      public static final String REFRESH_ACTION_NEEDED = "NeedRefreshAction";
      public static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
      public static final String GETTING_TRACK_INFO = "GettingTrackInfo";
      public static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
      public static final String TRACK_INFO_TITLE = "TrackInfoTitle";
      public static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
      public static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
      public static final String TRACK_INFO_YEAR = "TrackInfoYear";
      public static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
      public static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
      public static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
      public static final String STATUS_TEXT = "StatusText";
   }
   
   /**
    * FILENAME is the playlist file that every LOAD, SAVE and EXPAND request names. KEY becomes the
    * playlistId of each expander built here, whether in onCreate or in expandPlaylist.
    */
   private static interface PlaylistInfo
   {
      public static final String FILENAME = "Audio304480_playlist.json";
      public static final String KEY = "Audio304480/playlist_786943_547916_304480";
   }
   
   
   /**
    * Background colour from onToolbarSwatchReady, applied to the music controls bar; it is kept
    * only when the swatch gives a value other than -1.
    */
   private int toolbarColor;
   /**
    * Last text passed to setTrackTitle, stored even when the title view is missing. It is saved
    * across recreation under STATUS_TEXT and compared with the no_track string to decide whether a
    * stop or an empty now-playing update clears the title.
    */
   private String statusText;
////////////////////////////////////
// Service management
////////////////////////////////////

   // Main player service connection
   private AudioService audioService;
   /**
    * Non-null exactly while registered. onStart creates and registers it, and onStop unregisters
    * it and sets it back to null so the next onStart registers a fresh one.
    */
   private AudioServiceReceiver audioServiceReceiver;
   
   // Cache service connection
   private boolean cacheServiceBound;
   /**
    * Set only by cacheConnection.onServiceConnected. Each use in this class either checks it for
    * null or, when it is absent, falls back to starting AudioCacheService with an intent.
    */
   private AudioCacheService audioCacheService;
   /**
    * Listens for the RINGTONE_SET and ERROR broadcasts that follow a SetRingtoneService request;
    * it has the same register-in-onStart, unregister-in-onStop lifecycle as the other receivers.
    */
   private SetRingtoneReceiver setRingtoneReceiver;
   
   // Playlist manager
   private PlaylistManagerReceiver playlistManagerReceiver;
   
   // Cache sync
   private CacheSyncTask cacheSyncTask;

////////////////////////////////////
// Track info status
////////////////////////////////////

   private View trackInfoView;
   /**
    * The track-info values below fill dialog 2 in onPrepareDialog. They are all written in
    * onSaveInstanceState and read back in onCreate, so an open info dialog shows the same text
    * after recreation. trackInfoScrollY is the description's vertical scroll offset and is set
    * back to 0 whenever new info is shown.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose info is being fetched while progress dialog 3 is up. Being non-null at save
    * time stores it in the Bundle, and onCreate then treats the info as still needed, which sets
    * the playlist max age to 0.
    */
   AudioItem pendingTrackItem;
   /**
    * The running info fetch. It is cancelled when dialog 3 is cancelled and in onDestroy, and
    * cleared by showTrackInfo and resetTrackInfoState.
    */
   TrackInfoTask trackInfoTask;
   /**
    * A URI whose stream status is not fetched again: onPrepareDialog skips the network task for a
    * live stream with this URI and shows the item's own data instead. It is preserved across
    * recreation under LAST_BAD7_HTML.
    */
   volatile String failedTrackUri;

////////////////////////////////////
// UI fields
////////////////////////////////////

   private boolean playlistExpandable;
   /**
    * When true, the next service connection or playlist view refresh starts playback at track 0
    * and then clears the flag. onCreate always resets it to false.
    */
   private boolean refreshPending;
   /**
    * True between onRetainCustomNonConfigurationInstance and the next onPause, which resets it.
    */
   private boolean retainingInstance;
   /**
    * Assumed present after onCreate. playTrackAt, onClick and the receivers call getAdapter on it
    * directly, and the adapter is attached later by refreshPlaylistView.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * The refresh action item, which exists only after onCreateOptionsMenu has run with needRefresh
    * true; it stays null when the refresh item was removed from the menu.
    */
   private MenuItem refreshMenuItem;
   /**
    * Records a spinner request made before the menu existed. showRefreshAnimation sets it when
    * refreshMenuItem is still null, and onCreateOptionsMenu replays the request once the item is
    * found. It survives recreation through the Bundle.
    */
   private boolean progressWhenReady;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
    * is expandable.
    */
   private boolean needRefresh;
   /**
    * True while dialog 2 should show track info. onPrepareDialog fills the dialog only when this
    * is set, and the dialog's OK and cancel handlers clear it.
    */
   boolean showingTrackInfo;
   
////////////////////////////////////
// UI elements
////////////////////////////////////

   int appNameId = -1;
   /**
    * -1 in either field means no ringtone request is pending.
    */
   private int pendingRequestCode = -1;
   /**
    * Together with pendingRequestCode this links the permission dialogs to the results that arrive
    * later in onActivityResult and onRequestPermissionsResult.
    */
   private int pendingItemIndex = -1;
   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType streamType = PlayerType.STREAM;
   /**
    * One Toast is created lazily and reused by showToast, so quick repeated shuffle or repeat
    * clicks change the text of the toast on screen instead of queueing new ones.
    */
   private Toast toast = null;

////////////////////////////////////
// UI state fields
////////////////////////////////////

   private Playlist playlist;
   /**
    * Dropped when the cache service disconnects.
    */
   private AudioCacheHandle pendingCacheHandle;
   /**
    * Cached view reference, cleared in onStop. updateSeekBar looks it up again on each call, while
    * seekUpdater and the receiver skip their work while it is null.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Initial tint values only. applyThemeColors, called at the end of onCreate and again from
    * onToolbarSwatchReady, replaces both before the controls are drawn with them.
    */
   private int selectedColor = -536870913;
   private int normalColor = -536870913;
   
////////////////////////////////////
// Service connection state fields
////////////////////////////////////

   private boolean serviceBound = false;
   /**
    * Set when bindService is called in onStart or playTrackAt, and reset only in onStop. Together
    * with serviceBound it keeps onStart from binding a second time while a connection is pending
    * or established.
    */
   private boolean serviceStarting = false;
   
////////////////////////////////////
// Context menu state
////////////////////////////////////

   private boolean ringtoneMenuEnabled = true;
   /**
    * These menu flags gate both the creation of context menu entries and their handling. A
    * disabled entry is neither added in onCreateTrackContextMenu nor acted on in
    * onContextItemSelected.
    */
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareOptionEnabled = true;
   
////////////////////////////////////
// Miscellaneous display and playback state
////////////////////////////////////

   private boolean blinkOn = false;
   /**
    * Created while the activity is constructed on the main thread, so runnables posted from the
    * info-task callbacks run on the UI thread, where dialogs may be shown and removed.
    */
   private final Handler handler = new Handler();
   /**
    * Set from the default display in onCreate; it stays -1 if no display is returned.
    */
   private int displayRotation = -1;

////////////////////////////////////
// Utility methods
////////////////////////////////////

   // Used for analytics event tracking
   private static String getEventName()
   {
      // Lower-casing the literal gives "audio_event".
      return "Audio".toLowerCase() + "_event";
   }
   
   /**
    * Delegates the reachability check to the shared checker with this activity and the fixed
    * string argument.
    */
   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this,
            "material");
   }

   /**
    * Maps the three RingtoneManager types to the labels used in the failure toasts of
    * setAsRingtone. Any other value throws IllegalArgumentException, so callers may pass only
    * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
    */
   private String getRingtoneTypeName(int ringtoneType)
   {
      switch (ringtoneType)
      {
      case RingtoneManager.TYPE_RINGTONE:
         return (getString(R.string.ringtone));
         
      case RingtoneManager.TYPE_NOTIFICATION:
         return (getString(R.string.notification_sound));
         
      case RingtoneManager.TYPE_ALARM:
         return (getString(R.string.alarm_sound));
         
      default:
         throw new IllegalArgumentException("Invalid type: "
                                          + ringtoneType);
      }
   }
   
   /**
    * Checks run in a fixed order: external storage mounted, playlist loaded, index valid with a
    * non-null item, item not a live stream, and, for the ringtone type only, a phone radio
    * present. The first failing check shows a long toast and stops. When all pass, the work is
    * handed to SetRingtoneService with the item, the playlist folder and the type, and the outcome
    * comes back as a broadcast to SetRingtoneReceiver.
    */
   private void setAsRingtone(int trackIndex, int ringtoneType) {
       if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
           if (playlist != null) {
               AudioItem item = null;
   
               // An out-of-range index leaves item null, which leads to the "could not get
               // selected item" toast rather than an exception.
               if (playlist.isValidIndex(trackIndex)) {
                   item = playlist.getItem(trackIndex);
               }
               if (item != null) {
                   if (item.type.isLiveStream()) {
                       Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                               getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                   } else if (!hasCellularTelephony()
                           && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                       Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                               Toast.LENGTH_LONG).show();
                   } else {
                       Intent intent = new Intent(this, SetRingtoneService.class);
                       intent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.SetRingtoneService.AUDIO_ITEM", item);
                       intent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                       intent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                       startService(intent);
                   }
               } else {
                   Toast.makeText(this, R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
               }
           } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
           }
       } else {
           Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                   getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
       }
   }
  
   /**
    * Builds the share text. With title "T", artist "A", album "B" and year "Y" it gives "T (A, B,
    * Y)"; with only album and year, "T (B, Y)". With no title the URI alone is used, and when
    * the item isRemote the URI follows the title after a space. The result always goes through
    * R.string.listening_to, even when the track text is empty.
    */
   private String buildTrackTitle(AudioItem item)
   {
      String trackTitle = "";
      
      if (item != null)
      {
         trackTitle = "";
         
         if (item.title != null && item.title.length() > 0)
         {
            trackTitle = item.title;
            
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            
            // Null and empty strings both count as missing. For example, title "T" with artist ""
            // and year "Y" gives "T (Y)" with no stray comma.
            boolean haveArtist = (artist != null && artist.length() > 0);
            boolean haveAlbum = (album != null && album.length() > 0);
            boolean haveYear = (year != null && year.length() > 0);
            
            if (haveArtist || haveAlbum || haveYear)
            {
               trackTitle += " (";
               
               if (haveArtist)
               {
                  trackTitle += artist;
                  if (haveAlbum)
                     trackTitle += ", " + album;
                  if (haveYear)
                     trackTitle += ", " + year;
               }
               else if (haveAlbum)
               {
                  trackTitle += album;
                  if (haveYear)
                     trackTitle += ", " + year;
               }
               else if (haveYear)
                  trackTitle += year;
               
               trackTitle += ")";
            }
            
            // The URI is appended even when no metadata parentheses were added: title "T" on a
            // remote item with URI "U" gives "T U".
            if (item.isRemote())
            {
               if (trackTitle.length() > 0)
                  trackTitle += " ";
               trackTitle += item.uri;
            }
         }
         else if (item.uri != null && item.uri.length() > 0)
            trackTitle = item.uri;
      }
      
      return (getString(R.string.listening_to, trackTitle));
   }
   
   /**
    * Runs the storage-permission step for a ringtone, notification or alarm request. itemIndex is
    * the track position passed from the context menu, and requestCode (1, 2 or 3) selects the
    * RingtoneManager type. Both are kept in the pending fields so the dialog and permission
    * callbacks can finish the job.
    */
   private void requestStoragePermission(final int requestCode,
                                         final int itemIndex)
   {
      // The values are stored before branching. The rationale dialog then reuses
      // pendingRequestCode as its permission request code, and onRequestPermissionsResult reads
      // pendingItemIndex after the system prompt returns.
      pendingRequestCode = requestCode;
      pendingItemIndex = itemIndex;
      
      if (ContextCompat.checkSelfPermission(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
      {
         // Don't need to request permission to write to external storage
         switch (requestCode)
         {
         case 1:
            setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
            break;
            
         case 2:
            setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
            
         case 3:
            setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
            break;
         }
         
         // When the permission is already held, the job runs synchronously above, so the pending
         // values are cleared right away and a later result callback does not repeat it.
         pendingRequestCode = -1;
         pendingItemIndex = -1;
         return;
      }
      else
      {
         // Check if rationale should be shown
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            // The same listener serves both buttons. Only BUTTON_POSITIVE goes on to request the
            // permission, while the negative button and a cancel both clear the pending request so
            // that nothing runs later.
            showConfirmDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog,
                                   int whichButton)
               {
                  switch (whichButton)
                  {
                  case DialogInterface.BUTTON_POSITIVE:
                     ActivityCompat.requestPermissions(Audio304480.this,
                           new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                           pendingRequestCode);
                     break;
                     
                  default:
                     pendingRequestCode = -1;
                     pendingItemIndex = -1;
                     break;
                  }
               }
            },
            new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  pendingRequestCode = -1;
                  pendingItemIndex = -1;
               }
            });
         }
         else
         {
            // Ask for permission now, without rationale
            ActivityCompat.requestPermissions(this,
                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  requestCode);
         }
      }
   }
   
   /**
    * Called by the info-fetch callbacks on completion. Task and pending item are cleared at once,
    * and the dialog work is posted to the handler so it runs on the UI thread. The posted code
    * removes progress dialog 3, builds the title and status text, and opens dialog 2.
    */
   void showTrackInfo(final AudioItem trackItem,
                              final ResolvedTrack resolvedTrack)
   {
      trackInfoTask = null;
      pendingTrackItem = null;
      
      if (handler != null)
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(3);
               // A null result, or the object returned by ResolvedTrack.empty() (compared by
               // reference), falls to the else branch, which shows only the item's title and
               // description.
               if (resolvedTrack != null && resolvedTrack != ResolvedTrack.empty())
               {
                  // When the stream reports a current title, the item title is followed by two line
                  // separators (a blank line) and then that title.
                  String separator = System.getProperty("line.separator");
                  
                  // Compose the shoutcast headings and values
                  if (resolvedTrack.getCurrentTitle().length() > 0)
                     trackInfoTitle = trackItem.title +
                                      separator + separator +
                                      resolvedTrack.getCurrentTitle();
                  else
                     trackInfoTitle = trackItem.title;
                  // The status block has five lines joined by the line separator: online or
                  // offline, current and unique listeners, peak listeners, max listeners, and
                  // bitrate, each formatted by its own string resource.
                  trackInfoShoutcast = (
                        (resolvedTrack.online != 0 ? getString(R.string.metadata_status_online) :
                                                  getString(R.string.metadata_status_offline)) +
                        separator + getString(R.string.metadata_current_listeners,
                                                      resolvedTrack.currentListeners,
                                                      resolvedTrack.uniqueListeners) +
                        separator + getString(R.string.metadata_peak_listeners,
                                                  resolvedTrack.peakListeners) +
                        separator + getString(R.string.metadata_max_listeners,
                                                  resolvedTrack.maxListeners) +
                        separator + getString(R.string.metadata_bitrate,
                                                  resolvedTrack.bitrate));
               }
               else
               {
                  trackInfoTitle = trackItem.title;
                  trackInfoShoutcast = "";
               }
               
               // Clear normal track info
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = trackItem.description;
               trackInfoScrollY = 0;
               
               // The flag must be set before showDialog(2), because onPrepareDialog fills the
               // dialog's views only while showingTrackInfo is true.
               showingTrackInfo = true;
               showDialog(2);

               isNotFailedTrackUri(trackItem.uri);
            }
         });
   }
   
   /**
    * Called by the track-info callbacks (Audio304480_TrackInfoHandler and
    * Audio304480_ShowTrackInfoTask) once dialog 3 is gone: the fetch is over, so the task and
    * pending item are cleared and a recreated activity does not fetch again.
    */
   void resetTrackInfoState()
   {
      trackInfoTask = null;
      pendingTrackItem = null;
   }
   
   /**
    * Called once the track-info fields are filled: the dialog's text starts at the top.
    */
   void updateTrackInfoViews()
   {
      trackInfoScrollY = 0;
   }
   
   /**
    * Drops a track-info dialog built before, so that showDialog(2) builds and fills it anew.
    */
   void refreshTrackInfoDisplay()
   {
      removeDialog(2);
   }
   
   /**
    * In SHUFFLE mode only the tint changes to selectedColor and the current drawable is kept.
    * Every other mode sets the shuffle drawable with normalColor. Nothing happens when the layout
    * lacks the indicator.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
   {
      ImageButton shuffleIndicator = (ImageButton)findViewById(
                                                      R.id.indicator_shuffle);
      if (shuffleIndicator != null)
      {
         switch (shuffleMode)
         {
         case SEQUENTIAL:
            shuffleIndicator.setImageDrawable(getResources().getDrawable(
                     R.drawable.ic_shuffle_black_24dp));
            shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
            break;

         case SHUFFLE:
            shuffleIndicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
            break;
            
         default:
            shuffleIndicator.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_shuffle_black_24dp));
            shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }
   }

   /**
    * Applies a mode in a fixed order: the local playlist, then the service's playlist, then the
    * indicator, then the preferences file, then the toast. Persisting the mode matters because
    * loadShuffleMode, not the playlist field, is what the menu, the indicator click and the
    * broadcast handlers read later.
    */
   private void setShuffleMode(Playlist.ShuffleMode newShuffleMode,
                               String statusMessage)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = newShuffleMode;
         if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }

      Playlist svcPlaylist = null;
      if (audioService != null)
         svcPlaylist = audioService.getPlaylist();
      
      if (svcPlaylist != null)
      {
         // Set shuffle mode on current playlist and also on the service,
         // unless the service is shuffled, but different from the new playlist
         // (which is about to replace it)
         svcPlaylist.shuffleMode = newShuffleMode;
         // The service's list is shuffled only when shuffle is being turned on and either there is
         // no local playlist or hasSameOrder reports a different order from the local one already
         // shuffled above.
         if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE &&
             ((playlist != null) ? !svcPlaylist.hasSameOrder(playlist)
                                 : true))
         {
            svcPlaylist.shuffle();
         }
      }

      updateShuffleIndicator(newShuffleMode);

      // Save mode in preferences
      SharedPreferences statePreferences = getSharedPreferences(
            "guru.sekumpul.lengkap.sekumpul.guru.AudioActivity", Context.MODE_PRIVATE);
      if (statePreferences != null)
      {
         SharedPreferences.Editor prefsEditor = statePreferences.edit();
         if (prefsEditor != null)
         {
            prefsEditor.putString(SavedStateKeys.SHUFFLE_MODE, newShuffleMode.name());
            prefsEditor.commit();
         }
      }
      
      // A null or empty message suppresses the toast. The options-menu paths pass null, while
      // indicator clicks pass a status string.
      if (statusMessage != null && statusMessage.length() > 0)
         showToast(statusMessage);
   }
   
   /**
    * OFF shows the plain repeat icon in normalColor, ONE_TRACK the repeat-one icon in
    * selectedColor, and ALL_TRACKS the plain icon in selectedColor, so the tint marks whether any
    * repeat is active.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
   {
      ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null)
      {
         switch (repeatMode)
         {
         case OFF:
            repeatIndicator.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
            break;
            
         case ONE_TRACK:
            repeatIndicator.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_repeat_one_black_24dp));
            repeatIndicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
            break;
            
         case ALL_TRACKS:
            repeatIndicator.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this,
                                                   R.attr.colorPrimary));
            repeatIndicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
            break;
            
         default:
            repeatIndicator.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }
   }
   
   /**
    * The service is updated first, then the local playlist. Either may be missing, and the
    * indicator and the preferences file are updated regardless, so the choice persists even before
    * the service connects.
    */
   private void setRepeatMode(Playlist.RepeatMode newRepeatMode,
                              String statusMessage)
   {
      // Set in service and playlist
      if (audioService != null)
         audioService.setRepeatMode(newRepeatMode);
      if (playlist != null)
         playlist.repeatMode = newRepeatMode;
      
      updateRepeatIndicator(newRepeatMode);
      
      // Save mode in preferences
      SharedPreferences statePreferences = getSharedPreferences(
            "guru.sekumpul.lengkap.sekumpul.guru.AudioActivity", Context.MODE_PRIVATE);
      if (statePreferences != null)
      {
         SharedPreferences.Editor prefsEditor = statePreferences.edit();
         if (prefsEditor != null)
         {
            prefsEditor.putString(SavedStateKeys.REPEAT_MODE, newRepeatMode.name());
            prefsEditor.commit();
         }
      }
      
      if (statusMessage != null && statusMessage.length() > 0)
         showToast(statusMessage);
   }

   /**
    * Used on API 23 and above when Settings.System.canWrite is false. The pending values are
    * stored first. A positive answer opens the system write-settings screen for this app with
    * request code 50, and onActivityResult continues the request from there; a negative answer or
    * a cancel clears the pending values.
    */
   private void requestWriteSettingsPermission(final int requestCode,
                                               final int itemIndex)
   {
      pendingRequestCode = requestCode;
      pendingItemIndex = itemIndex;               

      showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog,
                                   int whichButton)
               {
                  switch (whichButton)
                  {
                  case DialogInterface.BUTTON_POSITIVE:
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:guru.sekumpul.lengkap.sekumpul.guru"));
                     startActivityForResult(intent, 50);
                     break;
                     
                  default:
                     pendingRequestCode = -1;
                     pendingItemIndex = -1;
                     break;
                  }
               }
            },
            new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  pendingRequestCode = -1;
                  pendingItemIndex = -1;
               }
            });
   }
   
   /**
    * Request code 50 is the return from the write-settings screen. If writing is now allowed and
    * the request is still pending, the storage permission step follows with the same code and
    * position; otherwise the pending request is dropped. Every code is then passed on to the
    * superclass.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       // 50: returning from the write settings screen
       if (requestCode == 50) {
           if (canWriteSettings()) {
               // Both values must still be set; -1 in either one means the request was cleared in
               // the meantime.
               if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                   requestStoragePermission(pendingRequestCode, pendingItemIndex);
               }
           } else {
               pendingRequestCode = -1;
               pendingItemIndex = -1;
           }
       }
       super.onActivityResult(requestCode, resultCode, data);
   }
   
   /**
    * Null or empty text shows nothing. The first call creates the shared Toast with empty text,
    * and each call sets the new text before show.
    */
   private void showToast(String text)
   {
      if (text != null && text.length() > 0)
      {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (toast != null)
         {
            toast.setText(text);
            toast.show();
         }
      }
   }
   
   /**
    * A two-button dialog. Both buttons report to the same OnClickListener, which must tell them
    * apart by whichButton, while cancelling through the back key or an outside tap goes to
    * cancelListener instead.
    */
   private void showConfirmDialog(String message,
                                  final DialogInterface.OnClickListener listener,
                                  final DialogInterface.OnCancelListener cancelListener)
   {
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
      
      builder.setMessage(message)
             .setPositiveButton(android.R.string.ok, listener)
             .setNegativeButton(android.R.string.cancel, listener)
             .setOnCancelListener(cancelListener)
             .create()
             .show();
   }

   /**
    * The pause button is shown only when playback is running and the service holds this playlist.
    * Exactly one of the two buttons is visible afterwards, so a service playing some other list
    * leaves the play button showing.
    */
   private void updatePlayPauseButtons(boolean playing)
   {
      boolean showPause = (playing && isPlayingCurrentPlaylist());
      
      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
      {
         if (showPause)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }
      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
      {
         if (showPause)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }
   
   /**
    * False when the cache service is not connected or the URI is null or empty; otherwise it
    * checks that the file at the service's path for this URI exists on disk.
    */
   private boolean hasCachedFile(String uri)
   {
      return (audioCacheService != null && uri != null && uri.length() > 0 &&
              new File(audioCacheService.getFilePath(uri)).exists());
   }
   
   /**
    * A null URI returns false. A null failedTrackUri makes every non-null URI pass.
    */
   private boolean isNotFailedTrackUri(String uri)
   {
      return (uri != null && !uri.equals(failedTrackUri));
   }

   /**
    * Hands a freshly loaded playlist to the service while keeping the service's current track.
    * When the service holds a different object that isSameAs the new list, the selected index is
    * re-derived if it is -1 or no longer points at the playing item: first by item match, then by
    * URI. For example, if the playing item moved from index 4 to index 6 after a reload, the new
    * list's current index becomes 6. A service list that is not the same playlist returns early
    * and stays untouched.
    */
   private void syncPlaylistWithService(Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         Playlist svcPlaylist = audioService.getPlaylist();
         if (svcPlaylist != null)
         {
            Playlist.prepare();
            
            if (!svcPlaylist.isSameObject(playlist))
            {
               if (!svcPlaylist.isSameAs(newPlaylist))
                  return;
               
               int selectedIndex = svcPlaylist.getCurrentIndex();
               if (selectedIndex == -1 || // The selected item has been replaced
                  !AudioItem.areSame(svcPlaylist.getItem(selectedIndex),
                                     audioService.getCurrentItem()) )
               {
                  // Must try to locate currently selected AudioItem; resort to string match
                  // if that fails
                  AudioItem selectedItem = audioService.getCurrentItem();
                  
                  if (selectedItem != null)
                  {
                     selectedIndex = newPlaylist.indexOf(selectedItem);
                     if (selectedIndex == -1)
                        selectedIndex = newPlaylist.indexOfUri(selectedItem.uri);
                  }
                  else
                     selectedIndex = -1;
               }
               
               // An index of -1, or one past the end of the new list, leaves the new playlist's
               // current index unchanged.
               if (newPlaylist.isValidIndex(selectedIndex))
                  newPlaylist.setCurrentIndex(selectedIndex);
            }
            
            // Copy playback state of service to loaded playlist
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         
         // This is reached when the service has no playlist at all, and also after a successful
         // match.
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * This means the service holds this playlist, not that it is playing. It gates the player
    * broadcasts, the seek bar and the prev/next routing.
    */
   private boolean isPlayingCurrentPlaylist()
   {
      return (audioService != null && playlist != null &&
              playlist.isSameAs(audioService.getPlaylist()));
   }
   
   /**
    * Below API 23 the write-settings permission does not exist, so writing is treated as allowed.
    */
   private boolean canWriteSettings()
   {
       return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
              Settings.System.canWrite(this);
   }
   
   /**
    * Only PHONE_TYPE_NONE counts as having no phone radio. A missing TelephonyManager is treated
    * as having telephony.
    */
   private boolean hasCellularTelephony()
   {
      TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      
      return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }
   
   /**
    * The spinner is the refresh item's expanded action view. Before onCreateOptionsMenu has found
    * that item, the request is remembered in progressWhenReady and replayed there.
    */
   private void showRefreshAnimation()
   {
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         progressWhenReady = false;
      }
      else
         progressWhenReady = true;
   }
   
   /**
    * The flag is cleared even without a menu item, so a later menu creation does not start a
    * spinner that is no longer wanted.
    */
   private void hideRefreshAnimation()
   {
      if (refreshMenuItem != null)
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      progressWhenReady = false;
   }
   
   private void resetSeekBar()
   {
      if (seekBar == null)
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null)
         seekBar.setProgress(0);
      setCurrentTimeText("0:00");
   }
   
   /**
    * The seek bar is looked up again on every call because onStop drops the reference. It is
    * enabled only when the service holds this playlist. With a loaded track, the max is set to the
    * duration and the progress to the position, and a position or duration of -1 is shown as
    * "0:00". The change listener is reinstalled on each call, and polling starts when audio is
    * playing.
    */
   private void updateSeekBar()
   {
      if ((seekBar = (SeekBar)findViewById(R.id.seekbar)) != null)
      {
         if (audioService != null && isPlayingCurrentPlaylist())
         {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded())
            {
               seekBar.setMax(audioService.getDuration());
               // The title is read from the service only after trackTitleView has been dropped,
               // which happens in onStop and in playTrackAt, so a title set by broadcast is not
               // overwritten on every refresh.
               if (trackTitleView == null)
                  setTrackTitle(audioService.getNowPlayingText());
               
               int seekPosition = audioService.getCurrentPosition();
               if (seekPosition != -1)
               {
                  seekBar.setProgress(seekPosition);
                  setCurrentTimeText(TimeFormatter.format(seekPosition));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
               
               int duration = audioService.getDuration();
               if (duration != -1)
                  setTotalTimeText(TimeFormatter.format(duration));
               else
                  setTotalTimeText("0:00");
               
               // seekUpdater keeps posting itself every 1000 ms while playing, so this call only
               // starts the cycle.
               if (audioService.isPlaying())
                  seekBar.postDelayed(seekUpdater, 1000);
            }
            else
               seekBar.setProgress(0);
            
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {}
               
               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {}
               
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  // Only user drags seek, so the programmatic setProgress calls from seekUpdater
                  // and the POSITION_CHANGED broadcast do not loop back into seekTo. While another
                  // list plays, the time text still follows the drag but the player is not moved.
                  if (fromUser && audioService != null)
                  {
                     if (isPlayingCurrentPlaylist())
                        audioService.seekTo(progress);
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }
            });
            
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
            seekBar.setEnabled(false);
      }
   }

   /**
    * statusText is kept even when the view cannot be found, so the text still reaches the saved
    * state and the comparisons against no_track.
    */
   private void setTrackTitle(String trackTitle)
   {
      statusText = trackTitle;
      if (trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setText(trackTitle);
   }
   
   private void setCurrentTimeText(String timeText)
   {
      if (currentTimeView == null)
         currentTimeView = (TextView)findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(timeText);
   }
   
   private void setTotalTimeText(String timeText)
   {
      if (totalTimeView == null)
         totalTimeView = (TextView)findViewById(R.id.time_total);
      if (totalTimeView != null)
         totalTimeView.setText(timeText);
   }

   /**
    * Makes pos current in the local playlist, then, if the adapter returns an item there and the
    * service is connected, installs this playlist in the service and sends the play action with
    * pos as the TRACK_INDEX extra. Before the service connects, nothing plays. An unbound service
    * is bound with the same intent; a bound one just refreshes the seek bar.
    */
   private void playTrackAt(int pos)
   {
      if (playlist != null)
         playlist.setCurrentIndex(pos);
      
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem trackItem = null;

      trackItem = (adapter != null) ?
            adapter.getItem(pos) : null;
      if (trackItem != null)
      {
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0; // Index stored in extra
            audioService.setAutoPlay(false);
            Intent svcIntent = new Intent(audioService.getPlayAction(),
                                         null,
                                         this, audioService.getClass());
            svcIntent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.TRACK_INDEX",
                                   pos);
            startService(svcIntent);
            
            // Dropping the view reference lets the next updateSeekBar take the now-playing text
            // from the service.
            trackTitleView = null;
            if (!serviceBound)
            {
               serviceStarting = true;
               bindService(svcIntent, playerConnection, BIND_AUTO_CREATE);
            }
            else
               updateSeekBar();
         }
      }
   }
   
   @Override
   public void onTrackSelected(int position)
   {
      // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
      if (position >= 0)
      {
         playTrackAt(position);
         
         getEventName();
         getActivityTitleForAnalytics();
      }
   }
   
   /**
    * Each entry uses the action as its group id and the row position as its item id, which is how
    * onContextItemSelected recovers both. This method adds groups 6, 1, 2, 3 and 4. An invalid
    * position adds nothing, and a null item gets the generic header and no info entry.
    */
   @Override
   public void onCreateTrackContextMenu(ContextMenu menu,
                                        int position)
   {
      AudioItem item = null;
      
      if (playlist != null && playlist.isValidIndex(position))
      {
         item = playlist.getItem(position);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            menu.add(6,
                     position,
                     Menu.NONE,
                     R.string.audio_context_menu_track_info);
         }
         else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         
         // The ringtone entry also needs a phone radio, matching the check in setAsRingtone.
         if (ringtoneMenuEnabled && hasCellularTelephony())
            menu.add(1,
                     position,
                     Menu.NONE,
                     R.string.audio_context_menu_ringtone);
         if (notificationMenuEnabled)
            menu.add(2,
                     position,
                     Menu.NONE,
                     R.string.audio_context_menu_notification_sound);
         if (alarmMenuEnabled)
            menu.add(3,
                     position,
                     Menu.NONE,
                     R.string.audio_context_menu_alarm_sound);
         if (shareMenuEnabled)
            menu.add(4,
                     position,
                     Menu.NONE,
                     R.string.audio_context_menu_share);
      }
   }

   /**
    * Creates the adapter on the first call and otherwise swaps in the current playlist, then
    * scrolls to the row saved by savePlaybackState (0 if none). When refreshPending is set,
    * playback restarts at track 0 if the service is stopped, or if it is paused on a different
    * list; a playing service is left alone. The flag is cleared either way.
    */
   private void refreshPlaylistView()
   {
      if (recyclerView != null)
      {
         if (recyclerView.getAdapter() == null)
         {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                  R.layout.audio_list_row_audio304480));
         }
         else
         {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
               adapter.setPlaylist(playlist);
         }
         
         // Scroll to remembered first item
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            int listIndex = prefs.getInt(SavedStateKeys.LIST_INDEX, 0);
            if (layoutManager != null)
               layoutManager.scrollToPosition(listIndex);
         }
         
         // Re-attach audio service to refreshed playlist, if state is such
         if (refreshPending && playlist != null && audioService != null)
         {
            Playlist svcPlaylist = audioService.getPlaylist();
            boolean samePlaylist = playlist.isSameAs(svcPlaylist);
            if (audioService.isStopped() ||
                (audioService.isPaused() && !samePlaylist))
            {
               playTrackAt(0);
            }
            refreshPending = false;
         }
      }
   }

   /**
    * The stored name is read from the preferences file, with SEQUENTIAL as the default.
    * Playlist.ShuffleMode.valueOf throws IllegalArgumentException if the stored text is not a
    * constant name, so only names written by setShuffleMode belong under this key.
    */
   private Playlist.ShuffleMode loadShuffleMode()
   {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences statePreferences = getSharedPreferences(
            "guru.sekumpul.lengkap.sekumpul.guru.AudioActivity", Context.MODE_PRIVATE);
      
      // Load mode from preferences
      if (statePreferences != null)
         shuffleMode = Playlist.ShuffleMode.valueOf(statePreferences.getString(SavedStateKeys.SHUFFLE_MODE,
                                                    Playlist.ShuffleMode.SEQUENTIAL.name()));
      if (shuffleMode == null)
      {
         if (playlist != null)
            shuffleMode = playlist.shuffleMode;
         else if (audioService != null)
            shuffleMode = audioService.getShuffleMode();
         else
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      
      return (shuffleMode);
   }

   /**
    * Same pattern as loadShuffleMode, with OFF as the default. Names written by setRepeatMode are
    * the only valid values.
    */
   private Playlist.RepeatMode loadRepeatMode()
   {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences statePreferences = getSharedPreferences(
            "guru.sekumpul.lengkap.sekumpul.guru.AudioActivity",
            Context.MODE_PRIVATE);
      
      if (statePreferences != null)
         repeatMode = Playlist.RepeatMode.valueOf(statePreferences.getString(SavedStateKeys.REPEAT_MODE,
                                                 Playlist.RepeatMode.OFF.name()));
      if (repeatMode == null)
      {
         if (playlist != null)
            repeatMode = playlist.repeatMode;
         else if (audioService != null)
            repeatMode = audioService.getRepeatMode();
         else
            repeatMode = Playlist.RepeatMode.OFF;
      }
      
      return (repeatMode);
   }
   
   /**
    * An argument of -1 derives selectedColor from the contrast colour of the toolbar theme. If no
    * toolbar theme exists, selectedColor keeps its previous value. normalColor is the muted mix of
    * the toolbar colour and selectedColor, or equals selectedColor when there is no theme. Buttons
    * and time texts get selectedColor, while the shuffle and repeat indicators get normalColor
    * until their update methods retint an active mode.
    */
   private void applyThemeColors(int color)
   {
      // -1 means: use the foreground color of the toolbar theme, if there is one
      if (color == -1)
      {
         int tbThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
         if (tbThemeId != 0)
            selectedColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, tbThemeId));
      }
      else
         selectedColor = color;
      
      normalColor = selectedColor;
      
      int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0)
      {
         int toolbarThemeColor = ThemeUtils.getThemeColor(this, toolbarThemeId);
         normalColor = ThemeUtils.getMutedColor(toolbarThemeColor, selectedColor);
      }
      
      ImageView imageView;
      TextView textView;

      imageView = (ImageView)findViewById(R.id.play);
      if (imageView != null)
         imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
      imageView = (ImageView)findViewById(R.id.pause);
      if (imageView != null)
         imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
      
      textView = (TextView)findViewById(R.id.track_title);
      if (textView != null)
         textView.setTextColor(selectedColor);
      textView = (TextView)findViewById(R.id.time_current);
      if (textView != null)
         textView.setTextColor(selectedColor);
      
      imageView = (ImageView)findViewById(R.id.prev);
      if (imageView != null)
         imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
      imageView = (ImageView)findViewById(R.id.next);
      if (imageView != null)
         imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);

      imageView = (ImageView)findViewById(R.id.indicator_shuffle);
      if (imageView != null)
         imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

      imageView = (ImageView)findViewById(R.id.indicator_repeat);
      if (imageView != null)
         imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
      
      textView = (TextView)findViewById(R.id.time_total);
      if (textView != null)
         textView.setTextColor(selectedColor);
   }
   
   /**
    * Saves the first fully visible row (0 when the list is empty and NO_POSITION comes back) plus,
    * when a playlist exists, its playback state name and current index. This runs in onPause and
    * before a manual refresh, so refreshPlaylistView can scroll back to the same row.
    */
   private void savePlaybackState()
   {
      if (layoutManager != null)
      {
         int startPos = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (startPos == RecyclerView.NO_POSITION) // List empty
            startPos = 0;
         
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
               // Save list position
               prefsEditor.putInt(SavedStateKeys.LIST_INDEX, startPos);

               // Save player state and track index
               if (playlist != null)
               {
                  prefsEditor.putString(SavedStateKeys.PLAYER_STATE, playlist.playbackState.name());
                  prefsEditor.putInt(SavedStateKeys.CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
               }
               
               prefsEditor.commit();
            }
         }
      }
   }

   /**
    * Builds a playlist shell carrying the saved shuffle and repeat modes and hands it to the
    * manager through a static setter. It then starts the EXPAND action with the resource ids of
    * the track arrays and asks for the result to be saved to the playlist file. The outcome
    * arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, both of which stop the
    * spinner started at the end.
    */
   private void expandPlaylist()
   {
      // Ask the playlist manager service to expand the playlist from its resources
      Intent svcIntent = new Intent("guru.sekumpul.lengkap.sekumpul.guru.Audio304480.PlaylistManager.action.EXPAND", null,
                                    getApplicationContext(),
                                    Audio304480_PlaylistManager.class);
         
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
         
      expander.playlistId = PlaylistInfo.KEY;
      expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
      expander.shuffleMode = loadShuffleMode();
      expander.repeatMode = loadRepeatMode();
      expander.ownerClassName = getClass().getName();
         
      Audio304480_PlaylistManager.setCurrentPlaylist(expander.build());

      svcIntent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILES_RES_ID",
                         R.array.Audio304480_track_files);
      svcIntent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.TITLES_RES_ID",
                         R.array.Audio304480_track_titles);
      svcIntent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                         R.array.Audio304480_track_descriptions);
      svcIntent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                         R.array.Audio304480_track_types);
      svcIntent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILENAME",
                         PlaylistInfo.FILENAME);
      svcIntent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                         true);
   
      startService(svcIntent);
   
      showRefreshAnimation(); // Show progress animation in place of refresh icon
   }

   /**
    * The manager receives the live playlist object through the static setter rather than in the
    * intent; only the file name travels as an extra.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("guru.sekumpul.lengkap.sekumpul.guru.Audio304480.PlaylistManager.action.SAVE", null,
                                 this,
                                 Audio304480_PlaylistManager.class);
      intent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILENAME",
                      PlaylistInfo.FILENAME);
      Audio304480_PlaylistManager.setCurrentPlaylist(playlist); // Transfer current playlist to service
      startService(intent);
   }
   
   /**
    * Polls the service once per second. It reposts itself only while isPlaying is true, so pausing
    * or stopping ends the cycle without explicit removal. A position of -1 shows "0:00".
    */
   private Runnable seekUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               // Get current position in media stream
               int position = audioService.getCurrentPosition();
               
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }
               
               // Repeat only while playing
               if (audioService.isPlaying())
                  seekBar.postDelayed(seekUpdater, 1000);
            }
         }
      }
   };
   
   /**
    * The binder carries a reference to the service, which is read here. On connect, the seek bar
    * and buttons are refreshed and blinking starts if the player is paused. Then the playlists are
    * reconciled: an empty service receives ours, and a service already holding the same playlist
    * lends us its instance. Otherwise the service is left alone.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder)
      {
         audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
         serviceBound = true;
         
         updateSeekBar();
         
         if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
         {
            if (blinkTimer != null)
               blinkTimer.start();
         }
  
         // Synchronize playlist with audio service
         if (playlist != null && audioService != null)
         {
            Playlist svcPlaylist = audioService.getPlaylist();
            
            if (svcPlaylist == null || svcPlaylist.size() == 0)
            {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }
            else if (playlist.isSameAs(svcPlaylist))
            {
               // From here on the activity and the service share one Playlist instance, and the
               // adapter is switched to it as well.
               playlist = svcPlaylist;
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
               
               PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
               if (adapter != null)
                  adapter.setPlaylist(svcPlaylist);
            }

            // A pending refresh restarts playback at track 0 once a service exists to play it.
            if (refreshPending) // Refresh or restart after loading
            {
               playTrackAt(0);
               refreshPending = false;
            }
         }

         updateShuffleIndicator(loadShuffleMode());
         updateRepeatIndicator(loadRepeatMode());
      }

      // Only serviceBound is cleared. serviceStarting stays true, so onStart does not bind again,
      // but onStop still unbinds.
      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         serviceBound = false;
      }
   };
   
   /**
    * On connect, the service is switched to this activity's own cache file; on disconnect, the
    * reference is kept but the pending cache handle is dropped.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder)
      {
         audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
         cacheServiceBound = true;
         audioCacheService.switchCache("Audio304480_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         cacheServiceBound = false;
         pendingCacheHandle = null;
      }
      
   };
   
   /**
    * Each tick flips the current-time text between visible and invisible. The timer is started
    * when the player is paused and stopped on Preparing, Stopped or Playing, at which point the
    * text is forced visible again.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
   {
      @Override
      public void run()
      {
         if (currentTimeView != null)
         {
            if (blinkOn)
               currentTimeView.setVisibility(View.VISIBLE);
            else
               currentTimeView.setVisibility(View.INVISIBLE);

            // Reverse blink state
            blinkOn = !blinkOn;
         }
      }
   });
   
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio304480_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
       return false;
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
   
   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }
   
   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }
   
   /**
    * Play installs this playlist in the service and asks it to play the current index (0 without a
    * playlist), with PLAYER_TYPE 0. Prev and next go to the service only while it holds this
    * playlist; otherwise they just move the local selection and redraw the list. The shuffle
    * indicator toggles between two modes, and the repeat indicator cycles OFF, then ONE_TRACK,
    * then ALL_TRACKS, then back to OFF.
    */
   @Override
   public void onClick(View view)
   {
      // A null view is ignored.
      if (view == null)
         return;

      switch (view.getId())
      {
      case R.id.play:
         if (audioService != null)
         {
            audioService.setPlaylist(playlist); // Set even if service already playing to restart at current track
            audioService.startIndex = 0; // Index stored in extra
            Intent intent = new Intent(audioService.getPlayAction(), null,
                                       this, audioService.getClass());
            intent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.TRACK_INDEX",
                               ((playlist != null) ? playlist.getCurrentIndex() : 0));
            intent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.PLAYER_TYPE",
                               0);
            startService(intent);
            
            getEventName();
            getActivityTitleForAnalytics();
         }
         break;
         
      case R.id.pause:
         if (audioService != null)
            startService(new Intent(audioService.getPauseAction(),
                                    null,
                                    this, audioService.getClass()));
         break;
         
      case R.id.stop:
         if (audioService != null)
            startService(new Intent(audioService.getStopAction(),
                                    null,
                                    this, audioService.getClass()));
         break;
         
      case R.id.prev:
         if (isPlayingCurrentPlaylist())
            startService(new Intent(audioService.getPrevAction(),
                                    null,
                                    this, audioService.getClass()));
         else if (playlist != null)
         {
            playlist.moveToPrevious();
            
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         break;
         
      case R.id.next:
         if (isPlayingCurrentPlaylist())
            startService(new Intent(audioService.getNextAction(),
                                    null,
                                    this, audioService.getClass()));
         else if (playlist != null)
         {
            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
            
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         break;

      case R.id.indicator_shuffle:
         Playlist.ShuffleMode mode = loadShuffleMode();
         
         // The next mode is based on what is stored in preferences, not on the playlist's field,
         // so repeated clicks alternate even while no playlist is loaded.
         if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         else
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         
         break;
         
      case R.id.indicator_repeat:
         Playlist.RepeatMode repeatMode = loadRepeatMode();
         
         switch (repeatMode)
         {
         case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                          getString(R.string.repeating_current_song));
            break;

         case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                          getString(R.string.repeating_all_songs));
            break;

         case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
            
         default:
            break;
         }
         break;
      }
   }
   
   /**
    * The item id carries the row position and the group id carries the action chosen in
    * onCreateTrackContextMenu. Ringtone, notification and alarm first need write-settings access
    * on newer platforms, and then the storage permission.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      boolean handled = true;
      int position = item.getItemId();
      
      // An item id of -1 has no row position behind it, so the item goes to the superclass.
      if (position != -1)
      {
         switch (item.getGroupId())
         {
         case 1: // Set as ringtone
            if (ringtoneMenuEnabled)
            {
               if (canWriteSettings())
                  requestStoragePermission(1, position);
               else requestWriteSettingsPermission(1, position);
            }
            break;
            
         case 2: // Set as notification sound
            if (notificationMenuEnabled)
            {
               if (canWriteSettings())
                  requestStoragePermission(2, position);
               else requestWriteSettingsPermission(2, position);
            }
               
            break;
            
         case 3: // Set as alarm sound
            if (alarmMenuEnabled)
            {
               if (canWriteSettings())
                  requestStoragePermission(3, position);
               else requestWriteSettingsPermission(3, position);
            }
               
            break;
            
         // Shares plain text built from the item's metadata through an ACTION_SEND chooser. If the
         // built text is empty, the app-name version of the listening_to string is used instead.
         case 4: // Share
            if (shareMenuEnabled)
            {
               Intent intent = null;

               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null)
                  {
                     String trackTitle = buildTrackTitle(audioItem);
                     boolean selectionFound = trackTitle.length() != 0;
                     if (!selectionFound)
                        trackTitle = getString(R.string.listening_to,
                                                      AppNameResolver.getAppName(this, appNameId));

                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                  }
                  else
                     Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
               }
               else
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

               if (intent != null)
                  startActivity(intent);
            }
            break;
            
         // pendingTrackItem must be set before showDialog(3), because onPrepareDialog for id 3
         // reads it to decide which fetch to start.
         case 6: // Track information
            if (playlist != null)
            {
               AudioItem trackItem = playlist.getItem(position);
               if (trackItem != null)
               {
                  trackItem.type.isLiveStream();
                  pendingTrackItem = trackItem;
                  showDialog(3);
               }
            }
            break;
            
         // Only cacheable, non-live items are downloaded. With the cache service connected the
         // request goes to it directly; otherwise a DOWNLOAD intent starts AudioCacheService with
         // AUTOPLAY true.
         case 11: // Download and play
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
               {
                  if (audioCacheService != null)
                     audioCacheService.requestDownload(audioItem.uri, false, true);
                  else
                  {
                     Intent intent = new Intent("guru.sekumpul.lengkap.sekumpul.guru.AudioCache.action.DOWNLOAD", null,
                                               getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.FROM_URI", audioItem.uri);
                     intent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.AUTOPLAY", true);
                     startService(intent);
                  }
               
                  getEventName();
                  getActivityTitleForAnalytics();
               }
            }
            break;

         // Same as case 11 except that playback does not start after the download.
         case 12: // Download
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
               {
                  if (audioCacheService != null)
                     audioCacheService.requestDownload(audioItem.uri, false, false);
                  else
                  {
                     Intent intent = new Intent("guru.sekumpul.lengkap.sekumpul.guru.AudioCache.action.DOWNLOAD", null,
                                               getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.FROM_URI", audioItem.uri);
                     intent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.AUTOPLAY", false);
                     startService(intent);
                  }
               }
            }
            break;
            
         // Cancelling needs the connected cache service; there is no intent fallback here.
         case 13: // Stop download
            if (playlist != null && audioCacheService != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null)
                  audioCacheService.cancelDownload(audioItem.uri);
            }
            break;
            
         // Groups 14 and 15 both play the row.
         case 14:
         case 15: // Play
            playTrackAt(position);
         
            getEventName();
            getActivityTitleForAnalytics();
            break;
            
         case 18:
            // Rewind selected track and reset its cached progress
            if (audioService != null && playlist != null)
            {
               boolean updateAdapter = false;
               
               // The player is rewound only when the service plays this list and the item is
               // current. Stored progress is reset whenever the cache service is connected, and
               // the list redraws only if something changed.
               if (playlist.isSameAs(audioService.getPlaylist()) && // Same playlist and
                   playlist.isCurrent(position))                   // selected track is the current one
               {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);

                  // A local copy keeps the null check and the call on the same reference.
                  AudioCacheService cacheService = audioCacheService;
                  if (cacheService != null)
                     cacheService.setProgress(playlist.getItemUri(position), 0);
                  
                  updateAdapter = true;
               }
               else
               {
                  AudioCacheService cacheService = audioCacheService;
                  if (cacheService != null)
                  {
                     cacheService.setProgress(playlist.getItemUri(position), 0);
                     updateAdapter = true;
                  }
               }
               
               if (updateAdapter)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
            }
            break;
            
         case 16:
            // Pause currently playing track, unless either the playlist or the track has changed
            if (audioService != null && playlist != null)
            {
               // Pause and stop act only when the service plays this list and the item is
               // current, so an entry chosen for another list does nothing.
               if (playlist.isSameAs(audioService.getPlaylist()) && // Same playlist and
                   playlist.isCurrent(position)                    // selected track is the current one
               )
               {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  startService(new Intent(audioService.getPauseAction(),
                                          null,
                                          this, audioService.getClass()));
               }
            }
            break;
            
         case 17:
            // Stop currently playing track, unless either the playlist or the track has changed
            if (audioService != null && playlist != null)
            {
               if (playlist.isSameAs(audioService.getPlaylist()) && // Same playlist and
                   playlist.isCurrent(position)                    // selected track is the current one
               )
               {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  startService(new Intent(audioService.getStopAction(),
                                          null,
                                          this, audioService.getClass()));
               }
            }
            break;

         // With the cache service connected the file is deleted directly; otherwise a DELETE
         // intent starts the service with the item URI.
         case 19: // Delete cached file
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null)
               {
                  if (audioCacheService != null)
                     audioCacheService.deleteCachedFile(audioItem.uri);
                  else
                  {
                     Intent intent = new Intent("guru.sekumpul.lengkap.sekumpul.guru.AudioCache.action.DELETE", null,
                                               getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.FROM_URI", audioItem.uri);
                     startService(intent);
                  }
               }
            }
            break;
         
         // Any other group is left to the superclass.
         default:
            handled = super.onContextItemSelected(item);
            break;
         }
      }
      else
         handled = super.onContextItemSelected(item);
      
      return (handled);
   }
   
   /**
    * Inflates the player controls and wires their clicks, prepares the list, restores track-info
    * and menu state from the Bundle, then sets up the playlist. If the manager is not busy and the
    * tracks are expandable, a LOAD request is sent with a maximum file age. If they are not
    * expandable, the playlist is built from resources at once. If the manager is already busy,
    * only the spinner is restored.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      
      setToolbarTitle(R.string.Audio304480_activity_title);

      // setInflatedId(View.NO_ID) lets the inflated controls keep the id from their own layout
      // instead of taking the stub's id.
      ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
      if (musicControls != null)
      {
         musicControls.setLayoutResource(R.layout.music_controls);
         musicControls.setInflatedId(View.NO_ID);
         View inflated = musicControls.inflate();
         if (inflated == null)
            musicControls.setVisibility(View.GONE);
      }
      
      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);
      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);
      ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
      if (imageButton != null)
         imageButton.setOnClickListener(this);
      imageButton = (ImageButton)findViewById(R.id.next);
      if (imageButton != null)
         imageButton.setOnClickListener(this);

      imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (imageButton != null)
         imageButton.setOnClickListener(this);

      imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
      if (imageButton != null)
         imageButton.setOnClickListener(this);
      
      // The layout must contain R.id.recycler, because later code calls getAdapter on this view
      // directly.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager); // Adapter set later by refreshPlaylistView
      
      // -1 marks the app name id as not yet resolved.
      if (appNameId == -1)
         appNameId = AppNameResolver.resolve(this);

      boolean needPlaylistItemInfo = false;
      // A restored info dialog or an unfinished fetch means the playlist must be available for
      // track info, which later sets the max playlist age to 0.
      if (savedInstanceState != null)
      {
         needPlaylistItemInfo = showingTrackInfo =
               savedInstanceState.getBoolean(SavedStateKeys.SHOWING_TRACK_INFO);
         failedTrackUri = savedInstanceState.getString(SavedStateKeys.LAST_BAD7_HTML);
         
         pendingTrackItem =
               (AudioItem)savedInstanceState.getParcelable(SavedStateKeys.GETTING_TRACK_INFO);
         if (pendingTrackItem != null)
            needPlaylistItemInfo = true;

         trackInfoTitle = savedInstanceState.getString(SavedStateKeys.TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(SavedStateKeys.TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(SavedStateKeys.TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(SavedStateKeys.TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(SavedStateKeys.TRACK_INFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(SavedStateKeys.TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(SavedStateKeys.TRACK_INFO_SCROLL_Y,
                                                      0);

         // Initialize status text on toolbar, if not set by audio player
         statusText = savedInstanceState.getString(SavedStateKeys.STATUS_TEXT);
         if (statusText != null)
            setTrackTitle(statusText);

         progressWhenReady = savedInstanceState.getBoolean(SavedStateKeys.START_PROGRESS_WHEN_ACTION_READY);
         needRefresh = savedInstanceState.getBoolean(SavedStateKeys.REFRESH_ACTION_NEEDED);
         playlistExpandable = savedInstanceState.getBoolean(SavedStateKeys.PLAYLIST_IS_EXPANDABLE);
      }

      refreshPending = false;
      
      // isLoading means a manager request from an earlier instance is still running. Its result
      // will arrive through PlaylistManagerReceiver, so no new request is sent.
      if (!Audio304480_PlaylistManager.isLoading(this))
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio304480_track_types,
                                                          R.array.Audio304480_track_files);
         
         if (playlistExpandable)
         {
            needRefresh = true;
            
            // Start or reset playlist manager service, using saved playlist file, expanding if
            // file not found there or max age of file exceeded (one day, or 0 while track info
            // is showing or pending)
            long maxPlaylistAgeMs = (!showingTrackInfo && !needPlaylistItemInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            Intent svcIntent = new Intent("guru.sekumpul.lengkap.sekumpul.guru.Audio304480.PlaylistManager.action.LOAD", null,
                                          this, Audio304480_PlaylistManager.class);
            svcIntent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILENAME",
                               PlaylistInfo.FILENAME);
            svcIntent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                               maxPlaylistAgeMs);
            startService(svcIntent);
         }
         else
         {
            // Build playlist directly from resources
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
   
            expander.playlistId = PlaylistInfo.KEY;
            Playlist.PlaylistExpander withResourcesExpander =
                  expander.loadResources(this,
                                         R.array.Audio304480_track_files,
                                         R.array.Audio304480_track_titles,
                                         R.array.Audio304480_track_descriptions,
                                         R.array.Audio304480_track_types);
   
            withResourcesExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
            withResourcesExpander.shuffleMode = loadShuffleMode();
            withResourcesExpander.repeatMode = loadRepeatMode();
            withResourcesExpander.ownerClassName = getClass().getName();
   
            playlist = withResourcesExpander.build();
            refreshPlaylistView();
         }
      }
      else
      {
         // On a fresh start the expandable and refresh flags are computed again; after recreation
         // they keep the values restored from the Bundle.
         if (savedInstanceState == null)
            needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio304480_track_types,
                                                             R.array.Audio304480_track_files);
         
         // Playlist manager service running; show progress animation while it expands
         if (Audio304480_PlaylistManager.isExpanding(this))
            showRefreshAnimation();
      }
      
      // Volume keys control the music stream
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      
      findViewById(R.id.contentAdLayout);

      // Initialize global ad state
      AdManager.initialize();
      
      // Remember the current display rotation
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
         displayRotation = display.getRotation();

      // Tint player controls
      applyThemeColors(-1);
   }
   
   /**
    * Dialog 2 is the track-info sheet and dialog 3 is the progress shown while info is fetched.
    * Their content is filled or started in onPrepareDialog, which runs each time they are shown.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog = null;
      
      switch (id)
      {
      case 2: // Track info
         // The inflated view is kept in a field because onPrepareDialog fills it and
         // onSaveInstanceState reads its scroll position.
         trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         
         dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog,
                                   int whichButton)
               {
                  showingTrackInfo = false;
               }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  showingTrackInfo = false;
               }
            })
            .create();
         break;
      
      case 3: // Getting track info
         {
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog cancels a running fetch and clears the pending item
            // so it is not saved for recreation. removeDialog makes the next showDialog(3) build a
            // new dialog.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackItem = null;
                     removeDialog(3);
                  }
               }
            });
         }
         break;
         
      default:
         dialog = super.onCreateDialog(id);
         break;
      }
      
      return (dialog);
   }

   /**
    * The share item is forced onto the toolbar when enabled. The refresh item stays only while
    * needRefresh is true and is kept in refreshMenuItem for the spinner. A spinner requested
    * before the menu existed is started here.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater menuInflater = this.getMenuInflater();
      
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      
      if (shareOptionEnabled)
      {
         MenuItem share = menu.findItem(R.id.share);
         if (share != null)
         {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            
            if (share != null)
            {
               // Set and adjust share button
               share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               share.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
         menu.removeItem(R.id.share);

      if (needRefresh)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressWhenReady)
            showRefreshAnimation();
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }
   
   /**
    * The service reference is dropped here, while unbinding happens in onStop.
    */
   @Override
   protected void onDestroy()
   {
      super.onDestroy();
      
      // Cancel any active asynchronous tasks
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackItem = null;
      
      // Release references to service to prevent leaks
      audioService = null;
   }

   /**
    * Share uses the service's now-playing text when a track is loaded, ignoring the no_track
    * placeholder, and appends the URI for remote items. For example, "Song" playing from remote
    * URI "U" becomes listening_to("Song") followed by " U". Without a loaded track it uses the
    * playlist's current item, and with nothing at all it falls back to the app name.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;
      
      switch (item.getItemId())
      {
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      
      case R.id.stop:
         handled = true;
         if (audioService != null)
            startService(new Intent(audioService.getStopAction(),
                                    null,
                                    this, audioService.getClass()));
         break;

      case R.id.share:
         {
            String trackTitle = "";
            
            // Set info extras to current track
            if (audioService != null && audioService.isTrackLoaded())
            {
               String svcTrackTitle = audioService.getNowPlayingText();
               
               if (svcTrackTitle != null && svcTrackTitle.length() > 0 && !svcTrackTitle.equals(getString(R.string.no_track)))
                  trackTitle = getString(R.string.listening_to, svcTrackTitle);
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isRemote())
               {
                  if (trackTitle.length() > 0)
                     trackTitle += " ";
                  trackTitle += currentItem.uri;
               }
            }
            else if (playlist != null)
            {
               if (playlist.getCurrentIndex() != -1)
                  trackTitle = buildTrackTitle(playlist.getCurrentItem());
            }
            
            boolean selectionFound = trackTitle.length() != 0;
           
            if (!selectionFound)
               trackTitle = getString(R.string.listening_to,
                                             AppNameResolver.getAppName(this, appNameId));
           
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
            startActivity(intent);
         }
         handled = true;
         break;
         
      // The list position is saved first, so refreshPlaylistView can scroll back to it after the
      // expanded playlist arrives.
      case R.id.refresh:
         savePlaybackState();
         expandPlaylist();
         getEventName();
         getActivityTitleForAnalytics();
         handled = true;
         break;

      // The shuffle items report false, so super.onOptionsItemSelected also sees them after the
      // mode is applied.
      case R.id.shuffle_mode_off:
         handled = false;
         setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         break;
         
      case R.id.shuffle_mode_on:
         handled = false;
         setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         break;

      // The repeat items count as handled only when a playlist exists; without one they change
      // nothing and fall through to the superclass.
      case R.id.repeat_mode_off:
         handled = (playlist != null);
         if (playlist != null)
            setRepeatMode(Playlist.RepeatMode.OFF, null);
         break;
         
      case R.id.repeat_mode_single:
         handled = (playlist != null);
         if (playlist != null)
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
         break;
         
      case R.id.repeat_mode_all:
         handled = (playlist != null);
         if (playlist != null)
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
         break;
         
      default:
         handled = false;
         break;
      }
      
      return (handled || super.onOptionsItemSelected(item));
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      
      // Save scroll position of playlist list, current track, and player state
      savePlaybackState();
      
      // Flag onRetainCustomNonConfigurationInstance() as not being called
      retainingInstance = false;
   }

   /**
    * Fills dialog 2 from the track-info fields: a missing title shows track_has_no_title, and each
    * of the artist, album, year, status and description sections, each a heading, divider and
    * text, is hidden when its value is empty. For dialog 3 it starts the matching fetch for
    * pendingTrackItem.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      
      if (id == 2)
      {
         if (showingTrackInfo && trackInfoView != null)
         {
            // Set title text on dialog
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
               if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                  textView.setText(trackInfoTitle);
               else
                  textView.setText(getString(R.string.track_has_no_title));
            }
            
            // Set headings and value text on dialog, hiding any pair that has no text
            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (headingView != null)
                  headingView.setVisibility(View.VISIBLE);
               if (lineView != null)
                  lineView.setVisibility(View.VISIBLE);
               if (textView != null)
               {
                  textView.setText(trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (headingView != null)
                  headingView.setVisibility(View.GONE);
               if (lineView != null)
                  lineView.setVisibility(View.GONE);
               if (textView != null)
                  textView.setVisibility(View.GONE);
            }
            
            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (headingView != null)
                  headingView.setVisibility(View.VISIBLE);
               if (lineView != null)
                  lineView.setVisibility(View.VISIBLE);
               if (textView != null)
               {
                  textView.setText(trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (headingView != null)
                  headingView.setVisibility(View.GONE);
               if (lineView != null)
                  lineView.setVisibility(View.GONE);
               if (textView != null)
                  textView.setVisibility(View.GONE);
            }
            
            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (headingView != null)
                  headingView.setVisibility(View.VISIBLE);
               if (lineView != null)
                  lineView.setVisibility(View.VISIBLE);
               if (textView != null)
               {
                  textView.setText(trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (headingView != null)
                  headingView.setVisibility(View.GONE);
               if (lineView != null)
                  lineView.setVisibility(View.GONE);
               if (textView != null)
                  textView.setVisibility(View.GONE);
            }
            
            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (headingView != null)
                  headingView.setVisibility(View.VISIBLE);
               if (lineView != null)
                  lineView.setVisibility(View.VISIBLE);
               if (textView != null)
               {
                  textView.setText(trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (headingView != null)
                  headingView.setVisibility(View.GONE);
               if (lineView != null)
                  lineView.setVisibility(View.GONE);
               if (textView != null)
                  textView.setVisibility(View.GONE);
            }
            
            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (headingView != null)
                  headingView.setVisibility(View.VISIBLE);
               if (lineView != null)
                  lineView.setVisibility(View.VISIBLE);
               if (textView != null)
               {
                  textView.setText(trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);
                  
                  // Scroll to saved Y
                  final ScrollView scrollView =
                        (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     // The scroll is posted because the ScrollView has not been laid out yet, and
                     // scrolling before layout would have no content to move.
                     scrollView.post(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else
            {
               if (headingView != null)
                  headingView.setVisibility(View.GONE);
               if (lineView != null)
                  lineView.setVisibility(View.GONE);
               if (textView != null)
                  textView.setVisibility(View.GONE);
            }
         }
      }
      else if (id == 3)
      {
         final AudioItem trackItem = pendingTrackItem;
         
         if (trackItem != null)
         {
            // Live streams fetch their status over the network unless this URI matches
            // failedTrackUri, in which case the info is shown at once with an empty result.
            if (trackItem.type.isLiveStream())
            {
               // Only fetch the stream status if this URI is not the last one that failed
               if (isNotFailedTrackUri(trackItem.uri))
               {
                  pendingTrackItem = trackItem;
                  
                  LoadCallbacks.LoadListener httpListener = new Audio304480_TrackLoadListener(this, trackItem);
                  
                  LoadCallbacks httpTask = new LoadCallbacks(httpListener);
                  trackInfoTask = httpTask;
                  httpTask.execute(trackItem.uri);
               }
               else
               {
                  showTrackInfo(trackItem, ResolvedTrack.empty());
               }
            }
            else
            {
               pendingTrackItem = trackItem;
               
               // Get and show info for selected track. This can be done asynchronously.
               TrackInfoCallback listener = new Audio304480_TrackInfoHandler(this, trackItem);

               // Start asynchronous retrieval of audio info
               if (trackItem.isAssetFile())
               {
                  AssetInfoTask infoTask = new AssetInfoTask(listener);
                  trackInfoTask = infoTask;
                  try
                  {
                     String uri = trackItem.uri;
                     String folder = playlist.folder;
                     if (folder != null && !"".equals(folder))
                        uri = folder + "/" + uri;
                     infoTask.execute(getAssets().openFd(uri));
                  }
                  catch (IOException e)
                  {
                     e.printStackTrace();
                     
                     // If the asset cannot be opened, state is cleared at once and, on the main
                     // thread, the progress dialog gives way to the item's own title and description,
                     // so nothing retries after recreation.
                     trackInfoTask = null;
                     pendingTrackItem = null;
                     
                     if (handler != null)
                        handler.post(new Audio304480_ShowTrackInfoTask(this, trackItem));
                  }
               }
               else
               {
                  // Any other item is read from its URI by AudioInfoTask.
                  AudioInfoTask infoTask = new AudioInfoTask(listener);
                  trackInfoTask = infoTask;
                  infoTask.execute(trackItem.uri);
               }
            }
         }
         else if (handler != null)
         {
            // Remove dialog in main thread and tell that there is no track
            handler.post(new Audio304480_UnableToLoadTrackInfoTask(this));
         }
      }
   }
   
   /**
    * Each time the menu opens, the radio item matching the stored shuffle and repeat modes is
    * checked, so the menu follows changes made through the indicator buttons.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null)
      {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null)
         {
            int itemId;
            
            // Get playlist shuffle mode from preferences
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            
            // Check corresponding menu item
            itemId = ((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                 R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            item = subMenu.findItem(itemId);
            if (item != null)
               item.setChecked(true);
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if (item != null)
      {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null)
         {
            Playlist.RepeatMode repeatMode = null;
            int itemId;
            
            // Get playlist repeat mode from preferences
            repeatMode = loadRepeatMode();
            
            // Any mode without its own item checks the off entry.
            switch (repeatMode)
            {
            case OFF:
               itemId = R.id.repeat_mode_off;
               break;
               
            case ONE_TRACK:
               itemId = R.id.repeat_mode_single;
               break;
               
            case ALL_TRACKS:
               itemId = R.id.repeat_mode_all;
               break;
               
            default:
               itemId = R.id.repeat_mode_off;
               break;
            }
            
            // Check corresponding menu item
            item = subMenu.findItem(itemId);
            if (item != null)
               item.setChecked(true);
         }
      }
      
      return (super.onPrepareOptionsMenu(menu));
   }
   
   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String[] permissions, 
                                          int[] grantResults)
   {
      // Request codes 1, 2 and 3 come from requestStoragePermission, and pendingItemIndex holds
      // the track position saved there. A denied or empty result does nothing. The pending state
      // is cleared in every case, including codes passed on to the superclass.
      switch (requestCode)
      {
      case 1:
         if (grantResults.length > 0 &&
             grantResults[0] == PackageManager.PERMISSION_GRANTED)
         {
            setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;
         
      case 2:
         if (grantResults.length > 0 &&
             grantResults[0] == PackageManager.PERMISSION_GRANTED)
         {
            setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
         
      case 3:
         if (grantResults.length > 0 &&
             grantResults[0] == PackageManager.PERMISSION_GRANTED)
         {
            setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
         }
         break;
         
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      
      pendingRequestCode = -1;
      pendingItemIndex = -1;
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();
      
      // The ad resume applies only when the playlist is expandable.
      if (playlistExpandable)
         AdManager.resume();
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
      
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      
   }

   /**
    * Marks that a configuration change is retaining this instance; onPause clears the mark.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;
      return (super.onRetainCustomNonConfigurationInstance());
   }

   /**
    * The live scroll offset of the description is read only while dialog 2 is showing. Otherwise
    * no offset is written and onCreate restores 0. The other track-info strings are always saved,
    * even when null.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      
      // Save track info task state if running
      if (pendingTrackItem != null)
         outState.putParcelable(SavedStateKeys.GETTING_TRACK_INFO, pendingTrackItem);

      // Save last bad HTML
      outState.putString(SavedStateKeys.LAST_BAD7_HTML, failedTrackUri);
      
      // Save track info dialog state if showing it
      outState.putBoolean(SavedStateKeys.SHOWING_TRACK_INFO, showingTrackInfo);

      if (showingTrackInfo && trackInfoView != null)
      {
         // Save Y scroll position
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt(SavedStateKeys.TRACK_INFO_SCROLL_Y, trackInfoScrollY);
         }
      }
      
      // Always save the track info values
      outState.putString(SavedStateKeys.TRACK_INFO_TITLE, trackInfoTitle);
      outState.putString(SavedStateKeys.TRACK_INFO_ALBUM, trackInfoAlbum);
      outState.putString(SavedStateKeys.TRACK_INFO_ARTIST, trackInfoArtist);
      outState.putString(SavedStateKeys.TRACK_INFO_YEAR, trackInfoYear);
      outState.putString(SavedStateKeys.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      outState.putString(SavedStateKeys.TRACK_INFO_DESCRIPTION, trackInfoDescription);

      // Save flag that progress animation should run as soon as the menu is ready
      outState.putBoolean(SavedStateKeys.START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);

      // Save flag that refresh action must be added when the menu is created
      outState.putBoolean(SavedStateKeys.REFRESH_ACTION_NEEDED, needRefresh);

      // Save flag suggesting loaded playlist should be saved
      outState.putBoolean(SavedStateKeys.PLAYLIST_IS_EXPANDABLE, playlistExpandable);
      
      // Save current status text
      outState.putString(SavedStateKeys.STATUS_TEXT, statusText);
   }

   /**
    * Binds with the START action and BIND_AUTO_CREATE, which creates the service if it is not
    * running. Each receiver is created and registered only if its field is null, which onStop
    * restores, so alternating start and stop never registers one twice.
    */
   @Override
   protected void onStart()
   {
      super.onStart();
      
      streamType = PodcastPreferences.getPlayerType(this);
      
      // Bind to playback service, starting it in case it's not running
      if (!serviceBound && !serviceStarting)
      {
         serviceStarting = true;
         Intent svcIntent = new Intent("guru.sekumpul.lengkap.sekumpul.guru.audio.action.START", null,
                                       this, AudioService.class);
         svcIntent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.PLAYER_TYPE", 0);
         bindService(svcIntent, playerConnection, BIND_AUTO_CREATE);
      }
      
      // Create audio service receiver if necessary and register it
      if (audioServiceReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("guru.sekumpul.lengkap.sekumpul.guru.broadcast.STATE_CHANGED");
         intentFilter.addAction("guru.sekumpul.lengkap.sekumpul.guru.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("guru.sekumpul.lengkap.sekumpul.guru.broadcast.POSITION_CHANGED");
         intentFilter.addAction("guru.sekumpul.lengkap.sekumpul.guru.broadcast.TRACK_CHANGED");
         intentFilter.addAction("guru.sekumpul.lengkap.sekumpul.guru.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            this.registerReceiver(audioServiceReceiver, intentFilter);
      }
      
      // Create setringtone receiver if necessary and register it
      if (setRingtoneReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("guru.sekumpul.lengkap.sekumpul.guru.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("guru.sekumpul.lengkap.sekumpul.guru.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
            this.registerReceiver(setRingtoneReceiver, intentFilter);
      }
      
      // Create playlist manager receiver if necessary and register it
      if (playlistManagerReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("guru.sekumpul.lengkap.sekumpul.guru.Audio304480.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("guru.sekumpul.lengkap.sekumpul.guru.Audio304480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("guru.sekumpul.lengkap.sekumpul.guru.Audio304480.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("guru.sekumpul.lengkap.sekumpul.guru.Audio304480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("guru.sekumpul.lengkap.sekumpul.guru.Audio304480.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
            this.registerReceiver(playlistManagerReceiver, intentFilter);
      }

      updateSeekBar();
   }
   
   /**
    * Reverses onStart. An expandable playlist is saved unless a save is already in progress, the
    * cache sync task is cancelled, the player is unbound even if the connection never completed,
    * and all three receivers are unregistered and nulled. View references are also dropped so
    * updateSeekBar and setTrackTitle look them up again.
    */
   @Override
   protected void onStop()
   {
      super.onStop();
      
      // Save playlist to file
      if (playlistExpandable && !Audio304480_PlaylistManager.isSaving(this))
         savePlaylist();
      
      // Stop caching sync task if running
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      
      // Unbind from our services
      if (serviceBound || serviceStarting)
      {
         // Also a bind still pending or disconnected is released. Unbinding also resets
         // serviceStarting so the next onStart binds again.
         this.unbindService(playerConnection);
         serviceBound = false;
         serviceStarting = false;
      }

      // Unregister our broadcast receivers since we're disconnecting from the services
      if (audioServiceReceiver != null)
      {
         this.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      
      // Unregister SetRingtoneService receiver
      if (setRingtoneReceiver != null)
      {
         this.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      
      // Unregister PlaylistManager receiver
      if (playlistManagerReceiver != null)
      {
         this.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      
      // Release references to view that service is using
      trackTitleView = null;
      seekBar = null;
      
      // Put refresh progress spinner back to normal, if running
      hideRefreshAnimation();
   }
   
   /**
    * A background of -1 leaves the controls bar unchanged. The foreground colour goes to
    * applyThemeColors, where -1 again means the toolbar theme's contrast colour.
    */
   @Override
   protected void onToolbarSwatchReady(int colorBg, int colorFg)
   {
      if (colorBg != -1)
      {
         toolbarColor = colorBg;
         LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);
         if (musicControlsView != null)
            musicControlsView.setBackgroundColor(toolbarColor);
      }
      
      applyThemeColors(colorFg);
   }
   
   @Override
   protected void onUserLeaveHint()
   {

   }

   @Override
   protected void setContentView()
   {
       setContentView(R.layout.audio_main);
   }
   
   /**
    * Reconciles the cache service's per-URI entries with the playlist and player in the
    * background. Cached items are marked unavailable unless Wi-Fi is available and the file
    * exists, queued downloads are re-requested when downloading is allowed, and PLAYING or
    * STREAMING marks on tracks that are no longer current become STOPPED. The current track is
    * then marked STREAMING, PLAYING or PAUSED. The activity field must be set before execute.
    */
   final class CacheSyncTask extends AsyncTask
   {
      Audio304480 activity;
      
      @Override
      protected final void onPostExecute(Object result)
      {
         Boolean haveChanged = (Boolean)result;
         // doInBackground always returns a Boolean. The list is redrawn only if at least one entry
         // changed and the task was not cancelled.
         if (!isCancelled() && haveChanged.booleanValue())
         {
            if (activity.recyclerView != null)
            {
               // At least one item changed, so update the visible cache status icons
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
         }
      }
      
      @Override
      protected final void onCancelled() {}

      @Override
      protected final Object doInBackground(Object... params)
      {
         boolean haveChanged = false;
         
         if (activity.playlist != null && activity.audioCacheService != null)
         {
            boolean isWifi = NetworkChecker.isWifiAvailable();
            boolean isDownloadAllowed = NetworkChecker.isDownloadAllowed();
            
            if (activity.audioService != null)
            {
               boolean isCurrentPlaylist =
                     activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // When another list is playing, AudioItem.empty() stands in for the current track,
               // so isSameTrack compares each item against that value instead of the service's
               // item.
               AudioItem currentTrack = (isCurrentPlaylist ?
                     activity.audioService.getCurrentItem() : AudioItem.empty());
               
               int size = activity.playlist.size();
               // The loop checks isCancelled on every step, so the cancel in onStop ends the walk
               // early.
               for (int i = 0; i < size && !isCancelled(); i++)
               {
                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem != null)
                  {
                     String uri = audioItem.uri;
                     boolean isCurrentTrack = audioItem.isSameTrack(currentTrack);
                     
                     if (activity.audioCacheService.contains(uri))
                     {
                        // Cached audio file known, update availability status
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        // Example: a cached item on mobile data (isWifi false) is marked
                        // unavailable even if its file exists, and so is one on Wi-Fi whose file
                        // is gone.
                        if (cacheItem.cached &&
                            !(isWifi && activity.hasCachedFile(uri)))
                        {
                           activity.audioCacheService.setAvailable(uri, false);
                           haveChanged = true;
                        }
                        
                        // Re-request queued downloads when downloading is allowed
                        CacheItem.CacheState itemState = cacheItem.state;
                        if (isDownloadAllowed &&
                            itemState == CacheItem.CacheState.QUEUED)
                        {
                           if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                           {
                              activity.audioCacheService.requestDownload(audioItem.uri,
                                                                         false, false);
                           }
                        }
                        else if (((itemState == CacheItem.CacheState.PLAYING) ||
                                    (itemState == CacheItem.CacheState.STREAMING)) &&
                                 (
                                    !isCurrentPlaylist ||
                                    !isCurrentTrack
                                 )
                                )
                        {
                           // An item that was being played is not any more, either because
                           // the playlist has changed or the track is not current.
                           activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           haveChanged = true;
                        }
                     }
                     
                     // Update playback status of current track
                     if (isCurrentPlaylist)
                     {
                        // Only a playing or paused current track changes status here; a stopped
                        // current track keeps its entry.
                        if (isCurrentTrack)
                        {
                           if (activity.audioService.isPlaying())
                           {
                              if (activity.audioService.isStreaming())
                                 activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                              else
                                 activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                              
                              haveChanged = true;
                           }
                           else if (activity.audioService.isPaused())
                           {
                              activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                              haveChanged = true;
                           }
                        }
                     }
                  }
               }
            }
            else
            {
               // Simple update of availability status only
               
               int size = activity.playlist.size();
               for (int i = 0; i < size && !isCancelled(); i++)
               {
                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem != null)
                  {
                     String uri = audioItem.uri;
                     
                     if (activity.audioCacheService.contains(uri) &&
                         activity.audioCacheService.getItem(uri).cached &&
                         !(isWifi && activity.hasCachedFile(uri)))
                     {
                        activity.audioCacheService.setAvailable(uri, false);
                        haveChanged = true;
                     }
                  }
               }
            }
         }
         
         return (new Boolean(haveChanged));
      }
   }
   
   /**
    * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED parses the
    * state name with valueOf, which throws on a missing or unknown name, updates the controls and
    * blinking for that state, and then redraws the list. POSITION_CHANGED moves the seek bar.
    * Now-playing text and error messages replace the title.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         final String action = intent.getAction();
         
         // Do not respond to messages if not playing currently selected playlist
         if (!isPlayingCurrentPlaylist())
            return;

         if ("guru.sekumpul.lengkap.sekumpul.guru.broadcast.STATE_CHANGED".equals(action))
         {
            String stateString = intent.getStringExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.STATE");
            intent.getIntExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.PLAYER_TYPE", 0);
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
            
            switch (state)
            {
            // Preparing already shows the pause button and resets the time to zero before audio
            // starts.
            case Preparing:
               if (audioService != null)
                  setTrackTitle(audioService.getNowPlayingText());
               updatePlayPauseButtons(true); // Show pause button

               if (blinkTimer != null && currentTimeView != null)
               {
                  blinkTimer.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
               }
               
               if (seekBar != null)
                  seekBar.setProgress(0);
               setCurrentTimeText("0:00");
               break;
               
            case Stopped:
               resetSeekBar();
               updatePlayPauseButtons(false);
               
               if (blinkTimer != null && currentTimeView != null)
               {
                  blinkTimer.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
               }
               
               // Clear status text unless it shows the no-track message
               if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  setTrackTitle("");
               break;

            case Playing:
               // Reset player UI and start updating seekbar progress
               updateSeekBar();
               updatePlayPauseButtons(true);
               
               if (blinkTimer != null && currentTimeView != null)
               {
                  blinkTimer.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
               }
               break;
               
            // While paused the current time blinks, and Preparing, Stopped and Playing stop the
            // blinking.
            case Paused:
               updatePlayPauseButtons(false);
               if (blinkTimer != null)
                  blinkTimer.start();
               break;

            default:
               break;
            }
            
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("guru.sekumpul.lengkap.sekumpul.guru.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               int position = intent.getIntExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         }
         else if ("guru.sekumpul.lengkap.sekumpul.guru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            // Show text in header field provided by audio player
            String trackTitle = intent.getStringExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.NOW_PLAYING_TEXT");
            
            // Empty text becomes the no_track message. Non-empty text that arrives while the
            // player is stopped is blanked unless the title already shows no_track.
            if (trackTitle != null && trackTitle.length() != 0)
            {
               if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
               {
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     trackTitle = "";
               }
            }
            else
               trackTitle = getString(R.string.no_track);

            setTrackTitle(trackTitle);
         }
         else if (!"guru.sekumpul.lengkap.sekumpul.guru.broadcast.TRACK_CHANGED".equals(action) &&
                  "guru.sekumpul.lengkap.sekumpul.guru.broadcast.ERROR".equals(action))
         {
            String message = intent.getStringExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.ERROR_MESSAGE");
            
            // Display text in header field
            if (message != null)
            {
               // Error messages replace the title; a null message leaves the title unchanged.
               setTrackTitle(message);
            }
         }
      }
   }
   
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Both SetRingtoneService results are received and acted on by neither branch.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         final String action = intent.getAction();
         
         if ("guru.sekumpul.lengkap.sekumpul.guru.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            // Nothing to do
         }
         else if ("guru.sekumpul.lengkap.sekumpul.guru.SetRingtoneService.ERROR".equals(action))
         {
            // Nothing to do
         }
      }
   }
   
   /**
    * LOADED installs the manager's playlist, applies the stored modes, syncs with the service,
    * redraws, and saves the playlist to file. NOT_LOADED, meaning the file was missing or too old,
    * starts an expansion. EXPANDED does the same as LOADED without the save and stops the spinner.
    * ERROR stops the spinner only for ERROR_EXPANDING.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         final String action = intent.getAction();
         
         if ("guru.sekumpul.lengkap.sekumpul.guru.Audio304480.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Indicates whether audio service has no playlist or the same one as ours
            boolean isAttachedToService = (audioService != null &&
                                           (audioService.getPlaylist() == null ||
                                            audioService.getPlaylist().isSameAs(playlist)));
            
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            Playlist pl = Audio304480_PlaylistManager.getCurrentPlaylist();
            if (pl != null)
            {
               playlist = pl;
               // Apply saved repeat and shuffle modes
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               
               // Synchronize playlist with audio service
               syncPlaylistWithService(playlist);

               refreshPlaylistView();
               updateShuffleIndicator(loadShuffleMode());
               updateRepeatIndicator(loadRepeatMode());

               // Save updated playlist so it can be restored from file on return
               savePlaylist();

               if (isAttachedToService)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               
               // Update seekbar and play/pause button state to reflect the service state
               updateSeekBar();
               
               // Blinking resumes if the service is paused on this list.
               if (audioService != null && isPlayingCurrentPlaylist())
               {
                  if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                  {
                     if (blinkTimer != null)
                        blinkTimer.start();
                  }
               }
            }
         }
         else if ("guru.sekumpul.lengkap.sekumpul.guru.Audio304480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // Start expanding playlist
            expandPlaylist();
         }
         else if ("guru.sekumpul.lengkap.sekumpul.guru.Audio304480.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Indicates whether audio service has no playlist or the same one as ours
            boolean isAttachedToService = (audioService != null &&
                                           (audioService.getPlaylist() == null ||
                                            audioService.getPlaylist().isSameAs(playlist)));
            
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            Playlist pl = Audio304480_PlaylistManager.getCurrentPlaylist();
            if (pl != null)
            {
               playlist = pl;
               // Apply saved repeat and shuffle modes
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               
               // Synchronize playlist with audio service
               syncPlaylistWithService(playlist);
               
               // Finish reconnecting the now-updated playlist to the UI
               refreshPlaylistView();
               updateShuffleIndicator(loadShuffleMode());
               updateRepeatIndicator(loadRepeatMode());
               
               if (isAttachedToService)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            hideRefreshAnimation();
         }
         else if (!"guru.sekumpul.lengkap.sekumpul.guru.Audio304480.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                  "guru.sekumpul.lengkap.sekumpul.guru.Audio304480.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String status = intent.getStringExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.STATUS");
            
            if (status != null)
            {
               // PlaylistStatus.valueOf throws IllegalArgumentException on an unknown status name;
               // statuses other than ERROR_EXPANDING leave the spinner running.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus)
               {
               case ERROR_EXPANDING:
                  hideRefreshAnimation();
                  break;

               default:
                  break;
               }
            }
         }
      }
   }
}
