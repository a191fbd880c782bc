/*
 * Robolectric tests that run LoadCallbacks, AudioInfoTask and AssetInfoTask with execute(), pump
 * the main looper until each task is finished, and then check what a shared Recorder heard, in
 * order. The status tests point the task at a stream URI on a local HttpServer that answers only
 * /7.html with a fixed page. The tag tests seed ShadowMediaMetadataRetriever per data source
 * before the task reads it.
 */
package guru.sekumpul.lengkap.sekumpul.guru;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /** Records every call of both listeners, in order. */
    static final class Recorder implements LoadCallbacks.LoadListener, TrackInfoCallback {
        /**
         * Each callback is stored as one string, so a single list comparison checks which
         * callbacks came and in what order; errors appear as "code uri". Both cancel callbacks
         * write the same "cancelled", so the cancel test expects one entry per task.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        ResolvedTrack track;
        TrackInfo info;

        @Override public void onTrackResolved(ResolvedTrack track) { this.track = track; calls.add("resolved"); }
        @Override public void onLoadError(String uri, int code) { calls.add(code + " " + uri); }
        @Override public void onHttpTaskCancelled() { calls.add("cancelled"); }
        @Override public void onTrackInfo(TrackInfo info) { this.info = info; calls.add("info"); }
        @Override public void onAudioInfoTaskCancelled() { calls.add("cancelled"); }
    }

    private HttpServer server;

    /** Serves the given status page at /7.html on 127.0.0.1 and gives a stream URI on that server. */
    private String serve(String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The length sent in the headers is the UTF-8 byte count of the body, which is what
            // the response stream then writes.
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The URI has the server's host and port with the path "/;stream.mp3", not the status page
        // path itself.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        // The server is null in tests that never served a page; stop(0) stops it without waiting
        // for open exchanges.
        if (server != null)
            server.stop(0);
    }

    /** Runs the main looper until the task has finished. */
    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Polls every 10 ms for up to 20 s; each pass runs the queued main-looper work, where
        // AsyncTask delivers onPostExecute or onCancelled before its status becomes FINISHED, so
        // the callbacks are recorded once this returns.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            if (task.getStatus() == AsyncTask.Status.FINISHED)
                return;
        }
        throw new AssertionError("task did not finish");
    }

    private static Recorder load(String uri) throws InterruptedException {
        Recorder recorder = new Recorder();
        LoadCallbacks task = new LoadCallbacks(recorder);
        task.execute(uri);
        finish(task);
        return recorder;
    }

    @Test
    public void statusPageIsParsedIntoItsFigures() throws Exception {
        // The figures map by position: 12 is currentListeners, 1 is online, 40 is peakListeners,
        // 100 is maxListeners, 9 is uniqueListeners and 128 is bitrate; the rest, "Band - Song,
        // live", becomes the title with its comma kept.
        Recorder recorder = load(serve("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Band - Song, live</body></html>"));
        assertEquals(Arrays.asList("resolved"), recorder.calls);
        ResolvedTrack track = recorder.track;
        assertEquals(1, track.online);
        assertEquals(12, track.currentListeners);
        assertEquals(9, track.uniqueListeners);
        assertEquals(40, track.peakListeners);
        assertEquals(100, track.maxListeners);
        assertEquals(128, track.bitrate);
        assertEquals("Band - Song, live", track.getCurrentTitle());
    }

    @Test
    public void unreachableOrMalformedPageGivesCodeAndUriThenNull() throws Exception {
        String malformed = serve("<html><body>Not found</body></html>");
        Recorder recorder = load(malformed);
        // A page without the figures gives onLoadError with -3 and the URI, then onTrackResolved
        // with null.
        assertEquals(Arrays.asList("-3 " + malformed, "resolved"), recorder.calls);
        assertNull(recorder.track);

        // With nothing listening, the connection fails, which is reported as -1 before the same
        // null result.
        server.stop(0); // nothing listens on its port now
        recorder = load(malformed);
        assertEquals(Arrays.asList("-1 " + malformed, "resolved"), recorder.calls);
        assertNull(recorder.track);
    }

    @Test
    public void cancelGivesTheCancelPath() throws Exception {
        Recorder recorder = new Recorder();
        // Both task kinds share one recorder and are cancelled at once after execute(), so only
        // their cancel callbacks may be recorded, with no "resolved" or "info".
        TrackInfoTask<?, ?>[] tasks = {new LoadCallbacks(recorder), new AudioInfoTask(recorder)};
        ((LoadCallbacks) tasks[0]).execute(serve("<body>1,1,1,1,1,64,x</body>"));
        ((AudioInfoTask) tasks[1]).execute("/music/song.mp3");
        for (TrackInfoTask<?, ?> task : tasks)
            task.cancel(true);
        for (TrackInfoTask<?, ?> task : tasks)
            finish(task);
        assertEquals(Arrays.asList("cancelled", "cancelled"), recorder.calls);
    }

    private static TrackInfo readUri(String uri) throws InterruptedException {
        Recorder recorder = new Recorder();
        AudioInfoTask task = new AudioInfoTask(recorder);
        task.execute(uri);
        finish(task);
        // Exactly one onTrackInfo call is required, even when the info it carries is null.
        assertEquals(Arrays.asList("info"), recorder.calls);
        return recorder.info;
    }

    @Test
    public void tagsOfAnAssetAndOfAUri() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        Files.write(file.toPath(), new byte[64]);
        // The asset covers bytes 16 to 47 of the 64-byte file; the DataSource is built from the
        // same descriptor, offset and length, so the metadata below is found when the task reads
        // that asset.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 16, 32);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
        Recorder recorder = new Recorder();
        AssetInfoTask task = new AssetInfoTask(recorder);
        task.execute(asset);
        finish(task);
        assertEquals(Arrays.asList("Song", "Band", "Album", "1999"), Arrays.asList(
                recorder.info.title, recorder.info.artist, recorder.info.album, recorder.info.year));

        // Only the artist is registered, so the other three fields come back as "" rather than
        // null.
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", METADATA_KEY_ARTIST, "Singer");
        TrackInfo tagged = readUri("/music/tagged.mp3");
        assertEquals(Arrays.asList("", "Singer", "", ""),
                Arrays.asList(tagged.title, tagged.artist, tagged.album, tagged.year));
    }

    @Test
    public void untaggedFileGivesEmptyFieldsAndUnreadableOneNull() throws Exception {
        TrackInfo untagged = readUri("/music/untagged.mp3");
        assertEquals(Arrays.asList("", "", "", ""),
                Arrays.asList(untagged.title, untagged.artist, untagged.album, untagged.year));

        // The shadow retriever throws for this source; the task still calls onTrackInfo, but with
        // null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/broken.mp3"),
                new IllegalArgumentException("not audio"));
        assertNull(readUri("/music/broken.mp3"));
    }
}
