/*
 * Opens each of the five playlist screens from the launcher under Robolectric, feeds every intent
 * the screen starts to its playlist manager through PlaylistManagerRun, and records each action
 * name. The tests then check the rows shown, the saved playlist file and the track information
 * dialog. reopen writes a change into the file the first opening saved and opens the screen again,
 * which lets tests rename a track, point one at a missing asset or send a stream to a local HTTP
 * server. Track information is fetched on other threads, so info polls the main looper until a
 * dialog other than a progress dialog shows.
 */
package guru.sekumpul.lengkap.sekumpul.guru;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The five playlist screens, Audio3044NN: each job runs through all five, opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreensTest {
    /**
     * Only the first five of PlaylistManagerRun.IDS; managers 80 and 82 run only in
     * PlaylistManagerTest.
     */
    static final String[] IDS = {"67", "68", "71", "72", "73"};
    /**
     * The row titles every screen is expected to show, in order.
     */
    static final List<String> TITLES = asList("Tone 440 Hz", "Tone 660 Hz", "Remote tone", "Live stream");

    /** The playlist manager actions the screens sent: LOAD, EXPAND. */
    private final List<String> actions = new ArrayList<>();
    private HttpServer server;

    @After
    public void stopServer() {
        // Null when the test started no server.
        if (server != null)
            server.stop(0);
    }

    /** Opens the screen from its launcher entry, and runs each intent it sends its playlist manager. */
    private Activity open(String id) throws Exception {
        // Built before the screen so that a service for this manager exists to run what the screen
        // starts.
        PlaylistManagerRun manager = new PlaylistManagerRun(id);
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        String name = PlaylistManagerRun.PACKAGE + "Audio3044" + id;
        // The launcher entries hold screen class names, and the position of this one is the row
        // tapped; the result is used as the screen's start intent.
        Intent start = MainActivityTest.tap(launcher, asList(launcher.getResources().getStringArray(R.array.launcher_entries)).indexOf(name));
        Activity screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), start).setup().get();
        // Each started service is taken once. Idling the main looper lets the screen react to the
        // manager's broadcasts, which may start another job, so the loop runs until no started
        // service is left.
        for (Intent sent; (sent = shadowOf(manager.app).getNextStartedService()) != null; ) {
            actions.add(sent.getAction().substring(sent.getAction().lastIndexOf('.') + 1));
            manager.send(sent);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return screen;
    }

    private static Playlist saved(String id) throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(RuntimeEnvironment.getApplication(), "Audio3044" + id + "_playlist.json");
        return loader.toPlaylist(null);
    }

    /** Opens the screen, changes the playlist file it saved, and opens it again. */
    private Activity reopen(String id, Consumer<Playlist> change) throws Exception {
        open(id);
        Playlist playlist = saved(id);
        change.accept(playlist);
        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), "Audio3044" + id + "_playlist.json");
        // Cleared so that the test sees only the second opening's actions.
        actions.clear();
        return open(id);
    }

    private static List<View> rows(Activity screen) {
        // The recycler's first child is taken as the column, and each of its children as one row.
        ViewGroup column = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < column.getChildCount(); i++)
            rows.add(column.getChildAt(i));
        return rows;
    }

    private static List<String> titles(Activity screen) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(screen))
            titles.add(text(row, R.id.row_title));
        return titles;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the row and waits (the tasks run on other threads) for the track information dialog. */
    private static View info(Activity screen, int row) throws InterruptedException {
        rows(screen).get(row).performClick();
        // Polls for up to 20 seconds, idling the main looper every 10 ms so that results the tasks
        // post there get delivered.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The progress dialog shown while fetching is passed over; the first other dialog
            // showing is taken as the information dialog.
            if (dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
                dialog.dismiss();
                return dialog.findViewById(R.id.scrollview);
            }
        }
        throw new AssertionError("no track information");
    }

    private static boolean shown(View info, int id) {
        return info.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensWithItsExpandedPlaylistAndSavesIt() throws Exception {
        for (int i = 0; i < IDS.length; i++) {
            Activity screen = open(IDS[i]);
            assertEquals(asList("LOAD", "EXPAND"), actions);
            actions.clear();
            // Screen i is titled "Playlist i+1", e.g. IDS[2] = "71" is "Playlist 3".
            assertEquals("Playlist " + (i + 1), screen.getActionBar().getTitle());
            // Still a ViewStub means the music controls were never inflated.
            assertTrue(screen.findViewById(R.id.music_controls) instanceof ViewStub);
            assertEquals(TITLES, titles(screen));
            // The saved id is the placeholder id followed by a suffix that ends in the screen's
            // id.
            assertEquals("Audio3044" + IDS[i] + "/playlist_786943_547916_3044" + IDS[i], saved(IDS[i]).id);
            assertEquals(4, saved(IDS[i]).size());
        }
    }

    @Test
    public void secondStartLoadsTheSavedFile() throws Exception {
        for (String id : IDS) {
            // The title is changed in the file only, so the screen can only show it through LOAD.
            Activity screen = reopen(id, playlist -> playlist.getItem(0).title = "Saved tone");
            // LOAD found the file, so no EXPAND followed.
            assertEquals(asList("LOAD"), actions);
            assertEquals("Saved tone", titles(screen).get(0));
        }
    }

    @Test
    public void fileTrackInfoShowsItsTags() throws Exception {
        // An asset's descriptor differs on each open, so its tags are known by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset" + offset);
        try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("tone_440.wav")) {
            // The asset's start offset gives the same key the transform will produce.
            DataSource source = DataSource.toDataSource("asset" + fd.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }
        for (String id : IDS) {
            View info = info(open(id), 0);
            // Audio304473 reads the title tag where the others read the year.
            boolean titleTag = id.equals("73");
            // For 73 the title tag follows the item's title after a blank line.
            assertEquals(titleTag ? "Tone 440 Hz\n\nSong" : "Tone 440 Hz", text(info, R.id.title_text));
            assertEquals("Band", text(info, R.id.artist_text));
            assertEquals("Album", text(info, R.id.album_text));
            assertEquals(!titleTag, shown(info, R.id.year_text));
            assertEquals(titleTag ? "" : "1999", text(info, R.id.year_text));
            // A file track shows no stream heading.
            assertEquals(false, shown(info, R.id.shoutcast_heading));
            assertTrue(text(info, R.id.description_text).startsWith("Placeholder track"));
        }
    }

    @Test
    public void liveStreamInfoShowsTheStatusFiguresOfItsPage() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The expected text below shows 12 as listeners, 40 as peak, 100 as most allowed, 9 as
            // unique, 128 as bitrate, and the last field as the song title.
            byte[] body = "<body>12,1,40,100,9,128,Band - Song</body>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The sample stream is on localhost:8000; its saved playlist points it at this server.
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        for (String id : IDS) {
            // Item 3 is the live stream; its uri is changed so that the page request reaches this
            // server.
            View info = info(reopen(id, playlist -> playlist.getItem(3).uri = stream), 3);
            assertEquals("Live stream\n\nBand - Song", text(info, R.id.title_text));
            assertEquals("The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                    + "Most listeners allowed: 100\nBitrate: 128 kbit/s", text(info, R.id.shoutcast_text));
            assertEquals(false, shown(info, R.id.artist_text));
        }
        // A page that can't be read shows the stream's item alone.
        server.stop(0);
        View info = info(open("67"), 3);
        assertEquals("Live stream", text(info, R.id.title_text));
        assertEquals(false, shown(info, R.id.shoutcast_text));
    }

    @Test
    public void trackWhoseAssetIsMissingShowsItsItemAlone() throws Exception {
        for (String id : IDS) {
            // "missing.wav" is not among the assets, so opening it fails.
            View info = info(reopen(id, playlist -> playlist.getItem(1).uri = "missing.wav"), 1);
            assertEquals("Tone 660 Hz", text(info, R.id.title_text));
            assertEquals(false, shown(info, R.id.artist_text));
            assertTrue(text(info, R.id.description_text).startsWith("Placeholder track"));
        }
    }

    @Test
    public void selectionWithNoTrackGivesTheFailureToast() throws Exception {
        for (String id : IDS) {
            Activity screen = open(id);
            // Reset so the latest toast can only come from this selection.
            ShadowToast.reset();
            ((PlaylistAdapter.TrackSelectListener) screen).onTrackSelected(4);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Unable to get track information", ShadowToast.getTextOfLatestToast());
        }
    }
}
