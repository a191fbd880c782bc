/*
 * Tests AudioService under Robolectric by starting it with the intents the screens send, with each
 * of the three sample tracks registered as a 500 ms ShadowMediaPlayer medium. A receiver
 * registered in setUp collects every broadcast the service sends into received. states() reads the
 * STATE_CHANGED values and then empties that list, so tests call it between steps to see only the
 * newest transitions. Each send idles the main looper so that the player's prepare and start
 * callbacks and their broadcasts have run before the assertions. One test drives Playlist movement
 * directly for the shuffle and repeat rules.
 */
package guru.sekumpul.lengkap.sekumpul.guru;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** AudioService started with the screens' intents, playing through ShadowMediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every action and extra name: broadcasts are P + "broadcast." + name and extras are
     * P + "extra." + name, as the helpers below build them.
     */
    private static final String P = "guru.sekumpul.lengkap.sekumpul.guru.";
    /**
     * Loopback URL used as the remote track; it only keys the shadow's media info and, in one
     * test, an injected exception.
     */
    private static final String REMOTE = "http://127.0.0.1/remote.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order by the receiver from setUp; emptied by states() and by tests that
     * want only later broadcasts.
     */
    private final List<Intent> received = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        // An asset's descriptor differs on each open, so an asset source is known by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset" + offset);
        // Each asset is keyed as "asset" plus its start offset, matching the transform above, so a
        // source set from that asset's descriptor finds its 500 ms info.
        for (String asset : new String[] {"tone_440.wav", "tone_660.wav"}) {
            try (AssetFileDescriptor fd = app.getAssets().openFd(asset)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset" + fd.getStartOffset()), new MediaInfo(500, 0));
            }
        }
        // The remote track is also 500 ms long, so the 600 ms in endOfTrack is enough to finish
        // any of the three.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new MediaInfo(500, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Three tracks titled Low, High and Remote, two from assets and one remote;
        // getCurrentIndex and playbackState are read from this same object after the service acts.
        playlist = new Playlist.PlaylistExpander("list", "List").expand(
                new String[] {"tone_440.wav", "tone_660.wav", REMOTE}, new String[] {"Low", "High", "Remote"},
                new String[3], new String[] {"asset", "asset", "remote"}).build();
        // Only create() runs here; no start command arrives until a test calls send.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
    }

    /**
     * An index of -1 leaves out TRACK_INDEX, as for pause, next, previous and stop; the looper is
     * then idled so the queued prepare and broadcasts complete.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index >= 0) intent.putExtra(P + "extra.TRACK_INDEX", index);
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void endOfTrack() {
        // Advances the main looper's clock by 600 ms, past the 500 ms track length, so the
        // completion handling runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** The STATE extras broadcast since the last call. */
    private List<String> states() {
        // Keeps only STATE_CHANGED values, in the order they were sent.
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().endsWith("STATE_CHANGED")) states.add(intent.getStringExtra(P + "extra.STATE"));
        }
        received.clear();
        return states;
    }

    /**
     * Returns the first matching broadcast's extra through String.valueOf, so an int 200 reads
     * "200" and an absent extra reads "null"; returns null when no such broadcast came. Unlike
     * states(), it leaves received as it is.
     */
    private String extra(String action, String name) {
        for (Intent intent : received) {
            if (intent.getAction().equals(P + "broadcast." + action)) return String.valueOf(intent.getExtras().get(P + "extra." + name));
        }
        return null;
    }

    @Test
    public void playsTheTrackAtTheIndex() {
        send(service.getPlayAction(), 1);

        assertEquals("High", extra("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        // The first broadcast is expected to be a state change carrying the item now playing.
        Intent state = received.get(0);
        assertEquals("High", ((AudioItem) state.getParcelableExtra(P + "extra.CURRENT_ITEM")).title);
        // This call also empties received.
        assertEquals(asList("Preparing", "Playing"), states());
        assertEquals("High", service.getNowPlayingText());
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        // The duration comes from the 500 ms media info registered in setUp.
        assertEquals(500, service.getDuration());
    }

    @Test
    public void pausesResumesAndStops() {
        send(service.getPlayAction(), 2);
        // Drains Preparing and Playing so the next check sees only the pause.
        states();

        send(service.getPauseAction(), -1);
        assertEquals(asList("Paused"), states());
        assertTrue(service.isPaused());

        // Play while paused resumes: only Playing is sent, with no new Preparing.
        send(service.getPlayAction(), 2);
        assertEquals(asList("Playing"), states());

        send(service.getStopAction(), -1);
        assertEquals(asList("Stopped"), states());
        assertFalse(service.isTrackLoaded());
        // With no track loaded, position and duration both read -1.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void movesOnByNextPreviousAndTheRepeatModeAtTheEndOfATrack() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPrevAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        // Play 0, next to 1, then previous to 0 each prepare and start a track, giving three
        // Preparing and Playing pairs.
        assertEquals(asList("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing"), states());

        send(service.getPlayAction(), 2);
        states();
        // With the default repeat mode, the end of the last track stops playback and leaves the
        // index at 2.
        endOfTrack();
        assertEquals(asList("Stopped"), states());
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK: the end of track 1 prepares and plays track 1 again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        states();
        endOfTrack();
        assertEquals(asList("Preparing", "Playing"), states());
        assertEquals(1, playlist.getCurrentIndex());

        // ALL_TRACKS: the end of track 2 wraps to track 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        states();
        endOfTrack();
        assertEquals(asList("Preparing", "Playing"), states());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousFollowTheShuffledOrderAndStopAtTheEndsWithoutRepeat() {
        // Without shuffle or repeat, moving past either end returns false and leaves the index
        // where it was.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        playlist.setCurrentIndex(0);
        assertFalse(playlist.moveToPrevious());
        assertEquals(0, playlist.getCurrentIndex());

        // Shuffled from the middle track with repeat off, next still visits every other track.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        List<Integer> visited = new ArrayList<>(asList(1));
        for (int i = 0; i < 2; i++) {
            assertTrue(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
            visited.add(playlist.getCurrentIndex());
        }
        // After two moves all three tracks have been visited, so a third move without repeat
        // fails.
        assertFalse(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(new HashSet<>(asList(0, 1, 2)), new HashSet<>(visited));
        // With ALL_TRACKS, next wraps to the start of the shuffled order, which the test expects
        // to be track 1, where it began; previous then returns to the last track visited.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(visited.get(2), Integer.valueOf(playlist.getCurrentIndex()));
    }

    @Test
    public void seeksInTheLoadedTrack() {
        send(service.getPlayAction(), 0);
        // Drops the play broadcasts so extra() finds the seek's POSITION_CHANGED.
        received.clear();

        service.seekTo(200);
        // Idles so that the seek completes and its broadcast is delivered.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(200, service.getCurrentPosition());
        assertEquals("200", extra("POSITION_CHANGED", "SEEK_POSITION"));
    }

    @Test
    public void aTrackThatFailsToPrepareStopsAndBroadcastsTheError() {
        // ShadowMediaPlayer throws this IOException when the remote source is set, so preparing
        // that track fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
        send(service.getPlayAction(), 2);
        assertEquals("Unable to play Remote", extra("ERROR", "ERROR_MESSAGE"));
        // A failed prepare goes from Preparing straight to Stopped.
        assertEquals(asList("Preparing", "Stopped"), states());

        // Asset paths are taken under the playlist's folder, where these files aren't.
        playlist.folder = "elsewhere";
        send(service.getPlayAction(), 0);
        assertEquals("Unable to play Low", extra("ERROR", "ERROR_MESSAGE"));
        // The missing asset also ends in the stopped state.
        assertTrue(service.isStopped());
    }

    @Test
    public void interstitialReceiverKeepsTheItemOfTheFirstPauseAfterResumePending() {
        // Registered beside the test's own receiver, so the helper sees each STATE_CHANGED too.
        app.registerReceiver(new InterstitialHelperBase.AudioServiceReceiver(),
                new IntentFilter(P + "broadcast.STATE_CHANGED"));
        // Set before any playback so that the first pause is handled with a resume pending.
        InterstitialHelperBase.resumePending = true;

        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        send(service.getPlayAction(), 1);
        send(service.getPauseAction(), -1);

        // The item kept is Low, from the first pause; the flag is cleared, so the second pause, on
        // High, does not replace it.
        assertEquals("Low", InterstitialHelperBase.currentItem.title);
        assertFalse(InterstitialHelperBase.resumePending);
    }
}
