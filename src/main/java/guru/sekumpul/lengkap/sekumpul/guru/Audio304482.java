/*
 * Runs a music player screen: a RecyclerView of tracks plus play, pause, previous, next, shuffle
 * and repeat controls and a seek bar, all driven by a bound AudioService. The playlist is built in
 * onCreate from resource arrays or, when those arrays are expandable, comes from
 * Audio304482_PlaylistManager through PlaylistManagerReceiver broadcasts that replace the playlist
 * field. onStart binds the service and registers the receivers, and onStop reverses both, so
 * service updates arrive only in between. Shuffle and repeat modes persist in one preferences
 * file, and the long-press menu routes ringtone, share, track-info and cache actions.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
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

public class Audio304482 extends AndromoActivity implements View.OnClickListener
        , PlaylistAdapter.TrackSelectListener
        , PlaylistAdapter.TrackContextMenuListener
{
    private static boolean firstRun = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable passes it
     * this activity and the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate resolves it through AppNameResolver. The id then supplies the app
     * name for share text when no track text is available, both in the options-menu share and in
     * the share context action.
     */
    int appNameId = -1;
    /**
     * Set when showRefreshProgress runs before the refresh menu item exists, so
     * onCreateOptionsMenu starts the progress display itself once the menu is built. It is saved
     * and restored with instance state, so a pending progress request survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set true only when the playlist is
     * expandable, either in onCreate or from saved state.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable on the track type and file arrays. When true, the playlist
     * comes from the manager service, onStop writes it back to file and onRestart resumes ads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0 and clears the
     * flag. onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Permission step waiting for a result: 1 is ringtone, 2 is notification sound, 3 is alarm
     * sound and -1 is none. Paired with pendingItemIndex, both are set before a prompt and reset
     * to -1 when it is answered, cancelled or refused, so onActivityResult and
     * onRequestPermissionsResult know which track and type to set.
     */
    private int pendingPermissionCode = -1;
    /**
     * Playlist index of the track waiting for permission; -1 when none.
     */
    private int pendingItemIndex = -1;

    private int toolbarColor;

    /**
     * Last text given to setTrackTitle, kept even while the view is missing. It is saved as
     * StatusText so the title shows again after recreation, and it is compared with the no_track
     * string when playback stops.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheHandle playlistTask;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for play, pause, previous, next and the time and title texts, and for a shuffle or
     * repeat indicator while its mode is on. applyColorTheme replaces this default.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off. When a toolbar theme
     * exists it is a muted mix of the theme color and activeColor; otherwise it equals
     * activeColor.
     */
    private int inactiveColor = 0xdfffffff;

    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * True only from onServiceConnected until disconnection or onStop. While it is false,
     * playTrackAt binds the service itself.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Set as soon as bindService is called, so onStart skips binding while the connection callback
     * is still outstanding. onStop unbinds when either this flag or serviceBound is set.
     */
    private boolean bindRequested = false;
    /**
     * These flags gate both the long-press menu entries and the handling of the chosen entry in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * The receivers are created and registered in onStart and unregistered and nulled in onStop,
     * so a non-null field means the receiver is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Next visibility state for the blinking current-time view: true makes it visible on the next
     * tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with no Looper argument, so posted work runs on the thread that built the activity.
     * It is used to show track-info dialogs from the fetch callbacks.
     */
    private final Handler handler = new Handler();

    // dialogs
    boolean showingTrackInfo;
    /**
     * The track-info fields are filled by showTrackInfo, read by onPrepareDialog for dialog 2, and
     * carried through saved instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text. onSaveInstanceState reads it from the dialog's
     * ScrollView and onPrepareDialog applies it again; 0 starts at the top.
     */
    int trackInfoScrollY;

    /**
     * Fetch in flight for dialog 3. It is cancelled when that dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose details are being fetched. It is saved as a parcelable, so a recreated activity
     * knows that a fetch was under way.
     */
    AudioItem pendingTrack;
    /**
     * Volatile so a write from any thread is visible to the UI-thread read in isNotFailedTrackUri.
     * A live stream whose URI equals this value is not fetched again; it is shown with empty
     * results instead.
     */
    volatile String failedTrackUri;


    /** Display rotation captured in onCreate. */
    private int lastRotation = -1;

    /**
     * Builds the views, then obtains the playlist. When the manager is idle, an expandable
     * playlist is requested with a LOAD intent and arrives later through PLAYLIST_LOADED, while a
     * fixed playlist is built here at once. When the manager is already busy, nothing is requested
     * and only the progress state is restored. Saved state brings back the track-info texts, the
     * title and the menu flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio304482_activity_title);

        // The controls are inflated from music_controls into the stub. NO_ID leaves the inflated
        // root with the id from its own layout instead of overriding it, and the stub is hidden if
        // nothing is inflated.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (null == inflated)
                viewStub.setVisibility(View.GONE);
        }
        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
        // the other buttons only need this activity as their click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null)
            btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null)
            btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null)
            btn.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the RecyclerView's own size, so item updates
        // do not force a relayout of the list container.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppNameResolver.resolve(this);

        // Becomes true when the saved state held a pending track-info item or an open track-info
        // dialog.
        boolean restoringCustomInstance = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restores the URI of a track whose info fetch is not to be retried;
            // isNotFailedTrackUri matches it later.
            failedTrackUri = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringCustomInstance = (pendingTrack != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Pushes the saved status back into the title view and into statusText.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Starts false on each creation, since the flag is not part of the saved state.
        refreshPending = false;
        // While the manager reports a load already running, its broadcast is awaited instead of
        // sending a second request.
        if (!Audio304482_PlaylistManager.isLoading(this))
        {
            // With expandable arrays the playlist is not built here: the field stays null until
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED delivers one from the manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio304482_track_types, R.array.Audio304482_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Age limit passed to the manager for the saved playlist file: one day. 0 is passed
                // when the activity comes back with a track-info dialog open or a fetch in progress.
                long maxAge = (showingTrackInfo || restoringCustomInstance) ? 0L : DateUtils.DAY_IN_MILLIS;
                // The manager reads the file named by FILENAME. The receiver answers
                // PLAYLIST_NOT_LOADED by calling expandPlaylist, so either path ends with a
                // playlist broadcast.
                Intent i = new Intent("guru.sekumpul.lengkap.sekumpul.guru.Audio304482.PlaylistManager.action.LOAD", null, this, Audio304482_PlaylistManager.class);
                i.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILENAME", "Audio304482_playlist.json");
                i.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(i);
            }
            else
            {
                // A fixed playlist is built at once from the four resource arrays, using the saved
                // shuffle and repeat modes, and then shown in the list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio304482/playlist_786943_547916_304482";
                expander = expander.loadResources(this, R.array.Audio304482_track_files, R.array.Audio304482_track_titles, R.array.Audio304482_track_descriptions, R.array.Audio304482_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = this.getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // Without saved state the flags were never restored, so they are recomputed from the
            // arrays; with saved state the restored values stand.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio304482_track_types, R.array.Audio304482_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion is shown as progress. If the menu is not built yet,
            // showRefreshProgress defers this through startProgressWhenReady.
            boolean expanding = Audio304482_PlaylistManager.isExpanding(this);
            if (expanding)
                showRefreshProgress();
        }

        // set audio output to be adjusted by volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.initialize();

        // The rotation is read only when a default display is returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            this.lastRotation = display.getRotation();

        // White means that no toolbar color is known, so the controls get a contrast color derived
        // from the toolbar theme until onToolbarSwatchReady supplies a real one.
        applyColorTheme(Color.WHITE);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio304482_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The class names of candidate parent screens come from the activity_000_classes string
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onPause()
    {
        // Stores the list scroll position and playback state in this activity's preferences before
        // it leaves the foreground; refreshPlaylistView reads listIndex back later.
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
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

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
    {
        // A white swatch counts as no swatch and leaves the controls background as it is; any
        // other color is also kept as toolbarColor.
        if (swatchColor != Color.WHITE)
        {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }
        // applyColorTheme reads white title text as a request to derive the colors from the theme.
        applyColorTheme(titleTextColor);
    }

    /**
     * Picks activeColor, derives inactiveColor from it, then tints every control. With white
     * input, the contrast color of the toolbar theme is used; if no toolbar_theme attribute
     * resolves (id 0), activeColor keeps its previous value, at first 0xdfffffff. inactiveColor
     * equals activeColor unless a toolbar theme exists, in which case ThemeUtils.getMutedColor of
     * the theme color and activeColor gives it.
     */
    private void applyColorTheme(int titleTextColor)
    {
        if (titleTextColor == Color.WHITE)
        {
            // no color given; derive it from the toolbar theme
            int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                int themeColor = ThemeUtils.getThemeColor(this, toolbarThemeId);
                activeColor = ThemeUtils.getContrastColor(themeColor);
            }
        }
        else
        {
            // use toolbar text color
            activeColor = titleTextColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            int themeColor = ThemeUtils.getThemeColor(this, toolbarThemeId);
            inactiveColor = ThemeUtils.getMutedColor(themeColor, activeColor);
        }

        // update
        ImageView imageView = (ImageView) findViewById(R.id.play);
        // SRC_IN paints the tint wherever the drawable has alpha, so each icon keeps its shape and
        // takes the chosen color.
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // The mode indicators start in inactiveColor; updateShuffleIcon and updateRepeatIcon
        // switch them to activeColor when a mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used when requestWriteSettingsForItem opens the system
        // write-settings screen. On return, if access is now granted, the flow continues to the
        // storage-permission step with the saved code and index; otherwise the pending request is
        // dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionCode != -1 && pendingItemIndex != -1)
                    setRingtoneWithPermission(pendingPermissionCode, pendingItemIndex);
            }
            else
            {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone, notification and alarm codes passed to
     * requestPermissions by setRingtoneWithPermission. Only the first grant result is checked,
     * because only WRITE_EXTERNAL_STORAGE is requested. An empty array sets nothing. The pending
     * state is cleared after every result, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult
            (
                    int requestCode,
                    String permissions[],
                    int[] grantResults
            )
    {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                // Handle other results
                super.onRequestPermissionsResult
                        (
                                requestCode,
                                permissions,
                                grantResults
                        );
            }
        }
        pendingPermissionCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
     * returned; from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean writeAllowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            writeAllowed = Settings.System.canWrite(this);
        return writeAllowed;
    }

    /**
     * A missing TelephonyManager is treated as a phone. Otherwise a PHONE_TYPE_NONE device counts
     * as having no telephony, which hides and refuses the ringtone action.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager teleMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (teleMgr != null)
            hasTelephony = (teleMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return hasTelephony;
    }

    /**
     * Routes the player buttons. Play, pause and stop go to the service as intents built from its
     * own action strings and class, and do nothing before the service has connected. Previous and
     * next go to the service only when it plays this playlist; otherwise only the local playlist
     * cursor moves and the list redraws, without starting playback. The mode buttons read the
     * saved mode and store the next one.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service gets this playlist first, so the play intent's TRACK_INDEX
                    // refers to it. With no playlist the index is 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playerIntent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.TRACK_INDEX", index);
                    playerIntent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.PLAYER_TYPE", 0);

                    startService(playerIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent playerIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter plAdapter = recyclerView.getAdapter();
                        if (plAdapter != null)
                            plAdapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent playerIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter plAdapter = recyclerView.getAdapter();
                        if (plAdapter != null)
                            plAdapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // Toggles between the two shuffle modes; any saved mode other than SEQUENTIAL
                // switches shuffle off.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming each new mode.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public final void onTrackSelected(int index)
    {
        // Negative indexes from the adapter are ignored.
        if (index >= 0)
        {
            playTrackAt(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays and save it as
     * JSON. The manager takes the template playlist through the static setCurrentPlaylist, so that
     * call comes before startService. The expander here loads no resources itself; the array ids
     * travel in the intent instead. The outcome arrives as PLAYLIST_EXPANDED or as an ERROR
     * broadcast, and both hide the progress started at the end.
     */
    private void expandPlaylist()
    {
        Intent i = new Intent("guru.sekumpul.lengkap.sekumpul.guru.Audio304482.PlaylistManager.action.EXPAND", null
            , getApplicationContext(), Audio304482_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio304482/playlist_786943_547916_304482";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio304482_PlaylistManager.setCurrentPlaylist(expander.build());

        i.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio304482_track_files);
        i.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio304482_track_titles);
        i.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio304482_track_descriptions);
        i.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio304482_track_types);
        i.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILENAME", "Audio304482_playlist.json");
        i.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);
        showRefreshProgress();
    }

    /**
     * The intent names only the file. The playlist itself reaches the manager through the static
     * setCurrentPlaylist, which is why that is set before startService.
     */
    private void savePlaylistToFile()
    {
        Intent i = new Intent("guru.sekumpul.lengkap.sekumpul.guru.Audio304482.PlaylistManager.action.SAVE", null
                , this, Audio304482_PlaylistManager.class);

        i.putExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.FILENAME", "Audio304482_playlist.json");
        Audio304482_PlaylistManager.setCurrentPlaylist(playlist);

        startService(i);
    }

    /**
     * Compares with isSameAs rather than by reference, so a reloaded copy of the same playlist
     * still counts. The result is false while there is no service reference or no playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null)
            && (playlist != null)
            && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the track it plays. If the
     * service holds another object whose content differs from the new list, nothing is handed
     * over. Otherwise the service's current index is reused when it still points at the playing
     * item; if not, the item is looked up in the new list, first as an item and then by URI.
     * Example: service index -1, playing item at position 5 of the new list, so the new list's
     * current index becomes 5.
     */
    private void attachPlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null)
            {
                Playlist.prepare();

                // When the service already holds the activity's own playlist object, no index
                // search is needed and only the playback state is copied.
                if (!svcPlaylist.isSameObject(playlist))
                {
                    if (!svcPlaylist.isSameAs(newPlaylist))
                        return;

                    int playingIndex = svcPlaylist.getCurrentIndex();
                    if (playingIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(playingIndex), audioService.getCurrentItem()))
                    {
                        AudioItem svcItem = audioService.getCurrentItem();
                        if (svcItem != null)
                        {
                            if ((playingIndex = newPlaylist.indexOf(svcItem)) == -1)
                                playingIndex = newPlaylist.indexOfUri(svcItem.uri);
                        }
                        else
                        {
                            // With no current item there is no position to carry over; -1 then
                            // fails the isValidIndex check below.
                            playingIndex = -1;
                        }
                    }

                    // update playback position
                    if (newPlaylist.isValidIndex(playingIndex))
                        newPlaylist.setCurrentIndex(playingIndex);
                }

                // The new list takes the service's playback state, so that state survives the
                // swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Puts the current playlist into the list. The first call creates the PlaylistAdapter with
     * this activity as context and as both listeners; later calls swap the playlist into the
     * existing adapter. The scroll position saved by savePlaylistPosition is restored. With
     * refreshPending set, track 0 starts when the service is stopped, or when it is paused on a
     * list different from this one; a paused same list is left alone.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null)
            {
                adapter = new PlaylistAdapter(this, this, this
                        , playlist, R.layout.audio_list_row_audio304482);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (plAdapter != null)
                    plAdapter.setPlaylist(playlist);
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            if (refreshPending && playlist != null && audioService != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean playingNewList = playlist.isSameAs(audioPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playingNewList))
                    playTrackAt(0);
                refreshPending = false;
            }
        }
    }

    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item is taken from the adapter, so with no adapter attached nothing plays, even
        // though the playlist index has already moved.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? ((PlaylistAdapter) adapter).getItem(index) : null;

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playerIntent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.TRACK_INDEX", index);
                startService(playerIntent);
                // Clearing the cached title view makes the next updateSeekBar call set the title
                // from the service's now-playing text.
                trackTitleView = null;
                // When not yet bound, the same play intent is used to bind, and the connection
                // callback then updates the seek bar; when bound, the bar is updated at once.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu is about to show.
     * Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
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
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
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
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is forced onto the toolbar when shareVisible is set and removed otherwise. The refresh
     * item is kept only when needRefreshAction is set. Its reference is what showRefreshProgress
     * and hideRefreshProgress act on, and a progress request that came before the menu existed is
     * started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible)
        {
            // attach to an action button
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options-menu actions; anything not marked handled also goes to the superclass.
     * The repeat entries are handled only when a playlist exists, while the shuffle entries leave
     * handled false after setting the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Share text comes from the service when a track is loaded: the now-playing text
            // unless it is empty or equals no_track, then the URI for a remote item. Example:
            // now-playing "Song" on a remote item gives the listening_to text for "Song", then a
            // space and the item URI. Without a loaded track the text is built from the playlist's
            // current item, and if every source is empty the app name is shared.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.isTrackLoaded())
                {
                    // check if playback is in progress
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, trackTitle);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += currentItem.uri;
                    }
                }
                else
                {
                    if (playlist != null)
                    {
                        int curIndex = playlist.getCurrentIndex();
                        // -1 means there is no current track, which leaves the text empty for the
                        // fallback below.
                        if (curIndex != -1)
                            nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // check if we got anything
                if (nowPlayingText.length() == 0)
                {
                    // no song; share tune message
                    nowPlayingText = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.repeat_mode_off:
                {
                    if (playlist != null)
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                        handled = true;
                    }
                }
                break;

            case R.id.repeat_mode_single:
                {
                    if (playlist != null)
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                        handled = true;
                    }
                }
                break;

            case R.id.repeat_mode_all:
                {
                    if (playlist != null)
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        handled = true;
                    }
                }
                break;

            case R.id.shuffle_mode_off:
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                }
                break;

            case R.id.shuffle_mode_on:
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                }
                break;

            case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playerIntent);
                    }
                    handled = true;
                }
                break;

            case R.id.refresh:
                {
                    // The scroll position is saved before the list is rebuilt, so
                    // refreshPlaylistView can restore it afterwards.
                    savePlaylistPosition();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores in this activity's own preferences the first fully visible row (0 when none is), plus
     * the playlist's playback state name and current index. commit writes synchronously, so the
     * values are stored before the method returns. Without a layout manager nothing is saved.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                // none; use the very first
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // audio service connection
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // handles binding when service launched
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // assign the service by extracting it from the binder
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // The binder is a ServiceBinder holding a reference to the service. Once connected,
            // the seek bar, the blinking time and the playlist are brought in line with the
            // service, since it may already hold a playlist and a playback state.
            serviceBound = true;

            updateSeekBar();

            // A service that is already paused when the connection is made starts the time display
            // blinking straight away, as the Paused broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkHelper != null)
                    blinkHelper.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                // An empty or missing service list takes this one. A list with the same content is
                // adopted instead, so the activity and the service then share one object and its
                // current index. A different list stays with the service, and AudioServiceReceiver
                // keeps ignoring its broadcasts.
                if (svcPlaylist == null || svcPlaylist.size() == 0)
                {
                    // hand our playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(svcPlaylist))
                {
                    // adopt the service's playlist
                    playlist = svcPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (plAdapter != null)
                        plAdapter.setPlaylist(svcPlaylist);
                }

                // A refreshPending flag set before the connection starts track 0 now.
                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The icons follow the saved modes, not the service's own modes.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        // invoked if service disconnects
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    // audio cache service connection
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // handles binding when service launched
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // assign the service by extracting it from the binder
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // Points the cache service at this screen's cache file once bound.
            cacheBound = true;
            cacheService.switchCache("Audio304482_cache.dat");
        }

        // invoked if service disconnects
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            playlistTask = null;
        }
    };

    /**
     * Turns service broadcasts into control updates. Every action is ignored unless the service is
     * playing this playlist, so playback of a different list does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist())
            {
                if ("guru.sekumpul.lengkap.sekumpul.guru.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.STATE");
                    int playerTypeId = intent.getIntExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf fails on
                    // anything else.
                    switch (AudioService.PlaybackState.valueOf(stateName))
                    {
                        // Preparing shows the new title and the pause button, stops the blink and
                        // resets the position to 0:00.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null && currentTimeView != null)
                            {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        // Playing refreshes the duration and position through updateSeekBar, which
                        // also schedules the once-a-second progress updates.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null && currentTimeView != null)
                            {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused starts the blinking of the current time. The other states stop it
                        // and leave the time visible when the time view is cached.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null)
                                blinkHelper.start();
                            break;

                        // Stopped resets the bar and the time to zero and shows the play button
                        // again.
                        case Stopped:
                            // The seek bar is looked up again here because onStop drops the field.
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null && currentTimeView != null)
                            {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop the title is cleared unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                    }

                    // update playlist view
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Redraws every row after a state change so the list reflects the new playback
                    // state.
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("guru.sekumpul.lengkap.sekumpul.guru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Empty text shows no_track. While stopped, new text is blanked unless the
                    // title already shows no_track.
                    String nowPlayingText = intent.getStringExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                        nowPlayingText = getString(R.string.no_track);
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                    setTrackTitle(nowPlayingText);
                }
                else if ("guru.sekumpul.lengkap.sekumpul.guru.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The position uses the same unit as getDuration, which set the bar's maximum
                    // in updateSeekBar.
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("guru.sekumpul.lengkap.sekumpul.guru.broadcast.ERROR".equals(action))
                {
                    String errorMsg = intent.getStringExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.ERROR_MESSAGE");
                    if (errorMsg != null)
                        setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("guru.sekumpul.lengkap.sekumpul.guru.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("guru.sekumpul.lengkap.sekumpul.guru.SetRingtoneService.ERROR".equals(action))
            {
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

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("guru.sekumpul.lengkap.sekumpul.guru.Audio304482.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced: true when the service is
                // connected and has no list or holds one matching the old playlist, so the service
                // should move to the new one.
                boolean playingNewList = (audioService != null)
                    && ((audioService.getPlaylist() == null)
                    || audioService.getPlaylist().isSameAs(playlist));

                // new playlist, user current ordering
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The loaded list comes through the manager's static current playlist, not through
                // the intent. The saved repeat and shuffle modes then overwrite whatever modes it
                // carries.
                Playlist newPlaylist = Audio304482_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // After a load, the list is written back through savePlaylistToFile.
                    savePlaylistToFile();

                    if (playingNewList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinkHelper != null)
                                    blinkHelper.start();
                            }
                        }
                    }
                }
            }
            else if ("guru.sekumpul.lengkap.sekumpul.guru.Audio304482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved list was loaded, it is expanded from the resource arrays instead,
                // which again ends in a playlist broadcast.
                expandPlaylist();
            }
            else if ("guru.sekumpul.lengkap.sekumpul.guru.Audio304482.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same swap as for PLAYLIST_LOADED, without the save call, since expandPlaylist
                // asked the manager to save after expanding. Progress is hidden whether or not a
                // playlist came back.
                boolean playingNewList = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));

                // new playlist, user current ordering
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio304482_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (playingNewList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if ("guru.sekumpul.lengkap.sekumpul.guru.Audio304482.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // ignore
            }
            else if ("guru.sekumpul.lengkap.sekumpul.guru.Audio304482.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("guru.sekumpul.lengkap.sekumpul.guru.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // has an effect, closing the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // Only user drags act; progress set by code is ignored. The service seeks only when it
            // plays this playlist, but the time label follows the thumb whenever the service is
            // connected.
            if (fromUser)
            {
                if (audioService != null)
                {
                    if (isPlayingCurrentPlaylist())
                        audioService.seekTo(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }
    };

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * plays this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean enterPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (enterPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (enterPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the service. The bar is looked up on
     * every call because onStop clears the field. It is enabled only while the service plays this
     * playlist. A position or duration of -1 shows 0:00. While playing, progressUpdater is
     * scheduled one second later to keep the bar moving.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                // Without a loaded track the bar stays enabled but sits at 0, and no duration or
                // title is set.
                if (audioService.isTrackLoaded())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is set only when no title view is cached, as at start or after
                    // playTrackAt or onStop clear it, so an existing title is not overwritten on
                    // every refresh.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    // update seek bar and time indicators
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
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

                    // Only active playback schedules the updater; a paused track leaves the bar
                    // still.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);

            }
            else
                seekBar.setEnabled(false);
        }
    }

    /**
     * Looks the view up once and caches it; nothing happens if the layout has no such view.
     * setCurrentTimeText below works the same way.
     */
    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Polls the service once a second while it plays. Each run posts itself again only if playback
     * continues, so the chain ends on pause or stop and restarts through updateSeekBar. A null
     * seekBar, as after onStop, or a null service also ends it.
     */
    private final Runnable progressUpdater;
    {
        progressUpdater = new Runnable()
        {
            @Override
            public void run()
            {
                if (audioService == null)
                    return;

                if (seekBar != null)
                {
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

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        };
    }

    /**
     * Builds share text for an item, always passed through the listening_to format. A title gets
     * artist, album and year in parentheses, joined by commas with empty ones skipped, and a
     * remote item's URI after a space. With no title the URI alone is used, without extras.
     * Example: title "Dawn", artist "Band", year "2001", no album, local item gives the
     * listening_to text for "Dawn (Band, 2001)".
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String trackTitle = "";
        if (item != null)
        {
            trackTitle = item.title;
            if (trackTitle == null || trackTitle.length() == 0)
            {
                // try url
                String url = item.uri;
                if (url != null && url.length() > 0)
                    trackTitle = item.uri;
                else
                    trackTitle = "";
            }
            else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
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
                    {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                if (item.isRemote())
                {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += item.uri;
                }
            }
        }

        trackTitle = getString(R.string.listening_to, trackTitle);
        return trackTitle;
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Expands the refresh item's action view as the progress display. Before the menu exists, the
     * request is recorded instead and onCreateOptionsMenu replays it.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            // toolbar not ready yet
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if there is one and always clears any deferred request.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }


    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        String name;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
            {
                throw new IllegalArgumentException("Invalid type: "  + type);
            }
        }

        return name;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for ringtones a telephony device, with a toast for each failure. When all checks pass,
     * SetRingtoneService gets the item, the playlist folder and the type, and its outcome is
     * broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneForItem(int index, int type)
    {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    String typeName = getRingtoneTypeName(type);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Second step of the ringtone flow, after write-settings access. The code and index are stored
     * first because the grant returns later to onRequestPermissionsResult, which reads
     * pendingItemIndex. With storage permission already granted, the tone is set at once and the
     * pending state cleared; otherwise a rationale dialog or the system prompt asks, using the
     * code as request code. Code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
     * TYPE_ALARM; other codes set nothing.
     */
    private void setRingtoneWithPermission(int permissionCode, int itemIndex)
    {
        pendingPermissionCode = permissionCode;
        pendingItemIndex = itemIndex;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this
                , Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String prompt = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            // OK asks the system with the stored code, so the result comes back to
                            // the matching case of onRequestPermissionsResult.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(Audio304482.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;

                            // Cancel drops the pending request, as does dismissing the dialog
                            // through its cancel listener.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel
                            {
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showPermissionDialog(prompt, onClickListener, onCancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionCode);
            }
        }
        else
        {
            switch (permissionCode)
            {
                case 1:
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * The item id carries the playlist index and the group id selects the action (see
     * onCreateTrackContextMenu). An id of -1 is passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        boolean handled = false;

        int index = item.getItemId();
        if (index != -1)
        {
            handled = true;
            int groupId = item.getGroupId();
            switch (groupId)
            {
                // Groups 1 to 3 set a tone; without write-settings access the user is sent to the
                // system screen first. Example: Alarm sound on row 4 gives group 3 and id 4. If
                // canWriteSettings is false, requestWriteSettingsForItem(3, 4) runs, the return
                // reaches onActivityResult with code 50, then setRingtoneWithPermission(3, 4)
                // runs, and with storage granted setRingtoneForItem(4, TYPE_ALARM) follows.
                case 1:
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(1, index);
                        else
                            requestWriteSettingsForItem(1, index);
                    }
                    break;

                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(2, index);
                        else
                            requestWriteSettingsForItem(2, index);
                    }
                    break;

                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(3, index);
                        else
                            requestWriteSettingsForItem(3, index);
                    }
                    break;

                // Share builds the same text as buildNowPlayingText for the chosen row and sends
                // it as plain text; the app name is used when that text is empty.
                case 4:
                    if (shareAllowed)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem selItem = playlist.getItem(index);
                            if (selItem != null)
                            {
                                String shareText = buildNowPlayingText(selItem);
                                if (shareText.length() == 0)
                                {
                                    // no song; share tune message
                                    shareText = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                // Track info stores the item as pendingTrack and shows dialog 3; onPrepareDialog
                // for that dialog starts the fetch.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem selItem = playlist.getItem(index);
                        if (selItem != null)
                        {
                            selItem.type.isLiveStream();
                            pendingTrack = selItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Codes 11 and 12 request a download of a cacheable, non-live item, with autoplay
                // on for 11 and off for 12. When bound, the cache service is called directly;
                // otherwise an AudioCache DOWNLOAD intent starts it with the item URI.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem selItem = playlist.getItem(index);
                        if (selItem != null)
                        {
                            boolean canCache = selItem.isCacheable();
                            boolean isLiveStream = selItem.type.isLiveStream();
                            if (canCache && !isLiveStream)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.requestDownload(selItem.uri, false, true);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("guru.sekumpul.lengkap.sekumpul.guru.AudioCache.action.DOWNLOAD", null
                                            , getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.FROM_URI", selItem.uri);
                                    cacheIntent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null)
                    {
                        AudioItem selItem = playlist.getItem(index);
                        if (selItem != null)
                        {
                            boolean canCache = selItem.isCacheable();
                            boolean isLiveStream = selItem.type.isLiveStream();
                            if (canCache && !isLiveStream)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.requestDownload(selItem.uri, false, false);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("guru.sekumpul.lengkap.sekumpul.guru.AudioCache.action.DOWNLOAD", null
                                            , getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.FROM_URI", selItem.uri);
                                    cacheIntent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling works only while the cache service is bound; there is no intent path
                // for it.
                case 13:
                {
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem selItem = playlist.getItem(index);
                        if (selItem != null)
                            cacheService.cancelDownload(selItem.uri);
                    }
                    break;
                }

                // Codes 14 and 15 both start playback of the chosen row.
                case 14:
                {
                    playTrackAt(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15:
                {
                    playTrackAt(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Codes 16 and 17 pause or stop only when the row is the current track of the list
                // the service is playing.
                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean inSameList = (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrent(index);
                        if (inSameList)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(playerIntent);
                        }
                    }
                    break;
                }

                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean inSameList = (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrent(index);
                        if (inSameList)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(playerIntent);
                        }
                    }
                    break;
                }

                // Code 18 rewinds. A row that is the service's current track seeks to 0, and its
                // saved cache progress resets to 0 when the cache service is bound; for other rows
                // only the cache progress resets. The list redraws only if something changed.
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean inSameList = (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrent(index);
                        boolean listUpdated = false;
                        if (inSameList)
                        {
                            listUpdated = true;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getItemUri(index), 0);
                            listUpdated = true;
                        }

                        if ((playlist != null)  && listUpdated)
                        {
                            RecyclerView.Adapter plAdapter = recyclerView.getAdapter();
                            if (plAdapter != null)
                                plAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Code 19 deletes the cached file directly when bound, or through an AudioCache
                // DELETE intent otherwise.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem selItem = playlist.getItem(index);
                        if (selItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(selItem.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("guru.sekumpul.lengkap.sekumpul.guru.AudioCache.action.DELETE", null
                                        , getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.FROM_URI", selItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }

                default:
                    // Unknown groups are not handled here, so the superclass gets the item.
                    handled = false;
            }
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Builds the long-press menu for a valid row. Every entry uses the row index as item id and
     * the action code as group id, the pair that onContextItemSelected reads. Track info needs a
     * non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneAllowed && hasTelephony())
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by which; dismissing the dialog
     * goes to the cancel listener instead.
     */
    private void showPermissionDialog(String prompt
            , DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(prompt)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * First step of the ringtone flow, used when write-settings access is missing. The request is
     * stored, then a dialog explains. OK opens the system write-settings screen with request code
     * 50, and onActivityResult handles the return. Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsForItem(int permissionCode, int itemIndex)
    {
        pendingPermissionCode = permissionCode;
        pendingItemIndex = itemIndex;
        String prompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    // The package data URI makes the settings screen open for this app.
                    case DialogInterface.BUTTON_POSITIVE:
                        // send the user to the system settings screen
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:guru.sekumpul.lengkap.sekumpul.guru"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel
                    {
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(prompt, onClickListener, onCancelListener);
    }

    /**
     * Applies a shuffle mode to the local and service playlists, stores it under PLAYLIST_MODE and
     * redraws the indicator. The service list is reshuffled only when its order differs from the
     * local one; if both fields hold the same object, the first shuffle already changed it and
     * hasSameOrder prevents a second one. A toast appears only for non-empty text, which the
     * toolbar buttons pass and the menu entries do not.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist pl = audioService != null ? audioService.getPlaylist() : null;
        if (pl != null)
        {
            pl.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if ((playlist == null) || !pl.hasSameOrder(playlist))
                    pl.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getSharedPreferences("guru.sekumpul.lengkap.sekumpul.guru.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other mode
     * restore the plain shuffle icon in the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        // update UI
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service, the local playlist and the indicator, and stores it
     * under REPEAT_MODE, where loadRepeatMode reads it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getSharedPreferences("guru.sekumpul.lengkap.sekumpul.guru.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                String modeName = repeatMode.name();
                editor.putString("REPEAT_MODE", modeName);
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Reuses one Toast, so quick taps replace the text on screen instead of queueing a new toast
     * each time.
     */
    private void showToast(String toastText)
    {
        if (toastText != null && toastText.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(Audio304482.this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE and defaults to SEQUENTIAL when it is unset. A stored name that is not a
     * ShuffleMode constant makes valueOf throw. The fallback to the playlist, then the service,
     * then SEQUENTIAL applies only when no preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("guru.sekumpul.lengkap.sekumpul.guru.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Same lookup as loadShuffleMode, for REPEAT_MODE with OFF as the default.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("guru.sekumpul.lengkap.sekumpul.guru.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in
     * activeColor; OFF and any other mode show the plain icon in inactiveColor. For ALL_TRACKS the
     * second setColorFilter call replaces the first, so the final tint is activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        // update UI
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // toggles the current time view to make it blink while paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips the current-time view between visible and invisible. blinkHelper
            // starts on pause, and the preparing, playing and stopped handlers stop it and leave
            // the view visible.
            if (currentTimeView != null)
            {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Builds the two managed dialogs. Id 2 shows track details in the audio_track_info layout,
     * which onPrepareDialog fills later; OK or cancel clears showingTrackInfo. Id 3 is an
     * indeterminate progress dialog shown while details are fetched; cancelling it cancels the
     * fetch and removes the dialog, so it is built anew next time. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
            {
                LayoutInflater factory = LayoutInflater.from(Audio304482.this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(Audio304482.this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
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
            }

            case 3:
            {
                ProgressDialog pd = new ProgressDialog(Audio304482.this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog: for id 2 it copies the trackInfo fields into
     * the layout, and for id 3 it starts the fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                // Each section (artist, album, year, stream details and description) is hidden
                // with its heading and divider when its text is empty; an empty title shows
                // track_has_no_title instead.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                            textView.setText(getString(R.string.track_has_no_title));
                        else
                            textView.setText(trackInfoTitle);
                    }

                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0)
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0)
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0)
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the dialog's layout has
                                // measured the text; before that there is no content height to
                                // scroll within.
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
                }
                break;

            case 3:
                // Chooses the fetch by item kind. A live stream uses LoadCallbacks unless its URI
                // equals failedTrackUri, in which case empty results are shown at once. An asset
                // file is read through its descriptor by AssetInfoTask, and anything else uses
                // AudioInfoTask on the URI. The task is kept in trackInfoTask so that the dialog's
                // cancel and onDestroy can stop it.
                if (pendingTrack != null)
                {
                    AudioItem item = pendingTrack;
                    boolean isLiveStream = item.type.isLiveStream();
                    if (isLiveStream)
                    {
                        // A live stream is fetched only when its URI differs from failedTrackUri.
                        // Otherwise the basic item info is shown at once.
                        if (isNotFailedTrackUri(item.uri))
                        {
                            pendingTrack = item;
                            TrackLoadListener listener = new TrackLoadListener(this, item);
                            LoadCallbacks shoutcastTask = new LoadCallbacks(listener);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        }
                        else
                            showTrackInfo(item, ResolvedTrack.empty());
                    }
                    else
                    {
                        pendingTrack = item;
                        TrackInfoHandler listener = new TrackInfoHandler(this, item);
                        if (item.isAssetFile())
                        {
                            AssetInfoTask fileInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = fileInfoTask;
                            try
                            {
                                // Asset paths are relative to the playlist folder when one is set:
                                // folder "audio" and URI "a.mp3" open "audio/a.mp3".
                                String itemUri = item.uri;
                                String folderPath = playlist.folder;
                                if (folderPath != null
                                        && !"".equals(folderPath))
                                {
                                    itemUri = folderPath + "/" + itemUri;
                                }

                                fileInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(itemUri)});
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the fetch state is cleared and a
                                // ShowTrackInfoTask for the item is posted instead.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null)
                                    handler.post(new ShowTrackInfoTask(this, item));
                            }
                        }
                        else
                        {
                            AudioInfoTask htmlTask = new AudioInfoTask(listener);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // With no pending track there is nothing to fetch, so
                    // UnableToLoadTrackInfoTask is posted.
                    if (handler != null)
                        handler.post(new UnableToLoadTrackInfoTask(this));
                }
                break;
        }
    }

    /**
     * Compares the given string with failedTrackUri; callers pass the item URI. Null always gives
     * false.
     */
    private boolean isNotFailedTrackUri(String uri)
    {
        return uri != null && !uri.equals(failedTrackUri);
    }

    /**
     * Fills the track-info fields from an item and its fetch result and shows dialog 2. The fetch
     * state is cleared at once; the rest is posted to handler, where dialog 3 is removed first.
     * With an empty result only the title is set. Otherwise a non-empty current title follows two
     * line breaks, and the stream section lists online status, current and unique listeners, peak,
     * maximum and bitrate, one per line. Artist, album and year are always blanked.
     */
    void showTrackInfo(final AudioItem item, final ResolvedTrack resolved)
    {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null)
        {
            // Posting moves the dialog work onto the thread that created the activity, whichever
            // thread the caller runs on.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");

                    if (resolved == null || resolved == ResolvedTrack.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        if (resolved.getCurrentTitle().length() > 0)
                        {
                            // different info than what's in the titles
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + resolved.getCurrentTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = "";
                        trackInfoShoutcast += (resolved.online != 0)
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, resolved.currentListeners, resolved.uniqueListeners);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, resolved.peakListeners);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, resolved.maxListeners);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, resolved.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies these fields into the
                    // layout.
                    showDialog(2);

                    isNotFailedTrackUri(item.uri);
                }
            });
        }
    }

    /**
     * Called by the track-info callbacks (TrackInfoHandler, ShowTrackInfoTask) once dialog 3 is
     * gone: the fetch is over, so the task and pending track are cleared and a recreated activity
     * does not fetch again.
     */
    void resetTrackInfoState()
    {
        trackInfoTask = null;
        pendingTrack = null;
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
     * pendingTrack is saved only when set, so its absence on restore means no fetch was running.
     * The dialog's scroll offset is taken from the live view only while it is showing; otherwise
     * the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", failedTrackUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service and registers the receivers. Binding is guarded by serviceBound and
     * bindRequested and each receiver by its field, so repeated starts do not bind or register
     * twice; onStop undoes both. The seek bar is refreshed last from whatever service is
     * connected.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind the service when the activity starts
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // The START action with player type 0 serves as the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("guru.sekumpul.lengkap.sekumpul.guru.audio.action.START", null, this, AudioService.class);
            intent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter rxFilter = new IntentFilter("guru.sekumpul.lengkap.sekumpul.guru.broadcast.STATE_CHANGED");
            rxFilter.addAction("guru.sekumpul.lengkap.sekumpul.guru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            rxFilter.addAction("guru.sekumpul.lengkap.sekumpul.guru.broadcast.POSITION_CHANGED");
            rxFilter.addAction("guru.sekumpul.lengkap.sekumpul.guru.broadcast.TRACK_CHANGED");
            rxFilter.addAction("guru.sekumpul.lengkap.sekumpul.guru.broadcast.ERROR");
            rxFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, rxFilter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter rxFilter = new IntentFilter("guru.sekumpul.lengkap.sekumpul.guru.SetRingtoneService.RINGTONE_SET");
            rxFilter.addAction("guru.sekumpul.lengkap.sekumpul.guru.SetRingtoneService.ERROR");
            rxFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, rxFilter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter rxFilter = new IntentFilter("guru.sekumpul.lengkap.sekumpul.guru.Audio304482.PlaylistManager.broadcast.PLAYLIST_LOADED");
            rxFilter.addAction("guru.sekumpul.lengkap.sekumpul.guru.Audio304482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            rxFilter.addAction("guru.sekumpul.lengkap.sekumpul.guru.Audio304482.PlaylistManager.broadcast.PLAYLIST_SAVED");
            rxFilter.addAction("guru.sekumpul.lengkap.sekumpul.guru.Audio304482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            rxFilter.addAction("guru.sekumpul.lengkap.sekumpul.guru.Audio304482.PlaylistManager.broadcast.ERROR");
            rxFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, rxFilter);
        }

        updateSeekBar();
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles the cache service's entries with the playlist off the UI thread, reading
     * everything through its activity field. For each playlist item the cache holds, an entry
     * marked cached is marked unavailable when its file is missing. With an audio service present,
     * queued items are downloaded when allowed, stale playing or streaming marks become STOPPED,
     * and the service's current item gets PLAYING, STREAMING or PAUSED. Returns whether anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio304482 activity;

        @Override
        protected final Object doInBackground(Object[] parms)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean wifiOK = NetworkChecker.isWifiAvailable();
                boolean cellularOK = NetworkChecker.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    AudioItem svcItem = null;
                    // When the service is on another list, a placeholder from AudioItem.empty() is
                    // compared instead of a real current item.
                    boolean serviceInCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (serviceInCurrentList)
                        svcItem = activity.audioService.getCurrentItem();
                    else
                        svcItem = AudioItem.empty();
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems; i++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String toUri = item.uri;
                            boolean itemInUse = item.isSameTrack(svcItem);

                            if (activity.cacheService.contains(toUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(toUri);
                                if (cacheItem.cached)
                                {
                                    // is this asset really cached?
                                    boolean assetExists = false;
                                    // assetExists also needs wifiOK, so while NetworkChecker
                                    // reports no wifi every cached entry found is marked
                                    // unavailable.
                                    if (wifiOK && (activity.cacheService != null)
                                            && toUri != null && toUri.length() > 0
                                            && new File(activity.cacheService.getFilePath(toUri)).exists())
                                        assetExists = true;

                                    if (!assetExists)
                                    {
                                        activity.cacheService.setAvailable(toUri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded only when NetworkChecker allows
                                // downloads and the item is cacheable and not live.
                                if (cellularOK && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    // cache
                                    boolean canCache = item.isCacheable();
                                    boolean isLiveStream = item.type.isLiveStream();
                                    if (canCache && !isLiveStream)
                                        activity.cacheService.requestDownload(item.uri, false, false);
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark on a row the service is not
                                    // playing is reset to STOPPED.
                                    if (!serviceInCurrentList || !itemInUse)
                                    {
                                        activity.cacheService.setStatus(toUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The row the service is playing is marked from the service state;
                            // stopped playback leaves its mark unchanged.
                            if (serviceInCurrentList && itemInUse)
                            {
                                // check playing state
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(toUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(toUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(toUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems; i++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String toUri = item.uri;
                            if (activity.cacheService.contains(toUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(toUri);
                                if (cacheItem.cached)
                                {
                                    // is this asset really cached?
                                    boolean assetExists = false;
                                    if (wifiOK
                                            && (activity.cacheService != null)
                                            && toUri != null
                                            && toUri.length() > 0
                                            && new File(activity.cacheService.getFilePath(toUri)).exists())
                                        assetExists = true;

                                    if (!assetExists)
                                    {
                                        activity.cacheService.setAvailable(toUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService cacheSvc = activity.cacheService;
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Redraws the list only when something changed and the task was not cancelled.
            if (!isCancelled() && (Boolean) result)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving, the
     * cache sync is cancelled, the service is unbound and all three receivers are unregistered.
     * The cached title view and seek bar are dropped so they are looked up again, and refresh
     * progress is hidden.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio304482_PlaylistManager.isSaving(this))
            savePlaylistToFile();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still pending, and both flags are reset so the next onStart
        // binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Cancels any running track-info fetch and drops the pending track and the service reference.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

}
