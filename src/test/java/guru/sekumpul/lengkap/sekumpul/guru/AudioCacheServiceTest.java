/*
 * Exercises AudioCacheService only through the intents and broadcasts the screens use.
 * runStartedServices turns each started-service intent into a startCommand on one controller per
 * class. The await helper loops over that queue and the main looper until a matching broadcast
 * shows up, and then removes it. A local HttpServer serves a good file, a refused HTML page, a 404
 * and a slow file whose second half waits on a latch, so a download can be cancelled while it
 * runs. cacheService reaches the live service through its binder for state checks, so the service
 * must have been started first.
 */
package guru.sekumpul.lengkap.sekumpul.guru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * AudioCacheService started with its intents; the services it starts are run as Android would,
 * and its downloads come from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The package prefix of every action and extra name used below.
     */
    private static final String P = "guru.sekumpul.lengkap.sekumpul.guru.";
    /**
     * 20000 bytes of download content, filled in setUp so the cached file can be compared byte by
     * byte.
     */
    private static final byte[] SONG = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, reused for later starts, as Android keeps one instance of
     * a running service.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Broadcasts caught by the receiver, in arrival order; await takes matches out of this list.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Holds the slow download halfway until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Raised before each startCommand, so every start gets a new id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // Each byte is its index cut to 8 bits, for example 300 becomes 44, so a shifted or
        // truncated copy won't match.
        for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) i;
        // Port 0 lets the system choose a free port; url reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", ex -> reply(ex, 200, "audio/mpeg", SONG));
        server.createContext("/page.html", ex -> reply(ex, 200, "text/html; charset=utf-8", "<p>".getBytes()));
        server.createContext("/gone.mp3", ex -> reply(ex, 404, "text/plain", "no".getBytes()));
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Length 0 sends the body chunked with no size, so the client can't tell the file is
            // only half sent.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(SONG);
                // Flushes the first half, so the download starts while the rest is held back.
                out.flush();
                // Waits for release, at most 20 seconds; on timeout it sends the second half
                // anyway.
                release.await(20, TimeUnit.SECONDS);
                out.write(SONG);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An intent only matches a filter that lists all of its categories, so DEFAULT is added
        // for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        // Frees a slow handler that may still be waiting, so stopping the server doesn't wait on
        // it.
        release.countDown();
        server.stop(0);
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The body length is sent as Content-Length.
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts AudioCacheService with the action and extras, as the screens do. */
    private void send(String action, String extra, String value) {
        // An explicit intent, so Robolectric records it as a start of AudioCacheService; START
        // passes a null extra value.
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value));
        // Runs the start at once, so the service exists before the test goes on.
        runStartedServices();
    }

    /** Runs each service started since, each class as one instance, as Android does. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() {
        // Drains the shadow app's queue, which also holds starts that the service made itself
        // while handling a command.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> service = services.get(type);
                // Created only on the first start of a class; later starts reuse it.
                if (service == null) services.put(type, service = Robolectric.buildService(type, intent).create());
                service.withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The service as a screen gets it, through the binder it hands out. */
    private AudioCacheService cacheService() {
        // Fails with a null pointer if no start has yet created the service's controller.
        ServiceBinder<?> binder = (ServiceBinder<?>) services.get(AudioCacheService.class).get().onBind(null);
        return (AudioCacheService) binder.serviceRef.get();
    }

    /** Waits for the broadcast AudioCache.broadcast.ACTION (STATUS_CHANGE:STATE for a state) and takes it. */
    private Intent await(String action) throws InterruptedException {
        // Gives up after 20 seconds, since downloads run on other threads.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            runStartedServices();
            // Idling the main looper delivers broadcasts that have been queued for the receiver.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                // Strips the common prefix, for example leaving DOWNLOADED.
                String name = intent.getAction().substring((P + "AudioCache.broadcast.").length());
                String status = intent.getStringExtra(P + "extra.STATUS");
                // STATUS_CHANGE broadcasts are matched with their status, for example
                // STATUS_CHANGE:QUEUED; the rest by their name alone.
                if (action.equals(status == null ? name : name + ":" + status)) {
                    // Removing the match lets a later await for the same action wait for a new
                    // one; returning at once keeps the loop from going on over the changed list.
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        fail("no " + action + " in " + received);
        return null;
    }

    /**
     * Starts a download and returns the destination path named in its DOWNLOADING broadcast.
     */
    private String download(String path) throws InterruptedException {
        send("DOWNLOAD", "FROM_URI", url(path));
        // QUEUED has to arrive before DOWNLOADING.
        await("STATUS_CHANGE:QUEUED");
        return await("DOWNLOADING").getStringExtra(P + "extra.TO_PATH");
    }

    @Test
    public void downloadsIntoTheCacheThenDeletes() throws Exception {
        String uri = url("/song.mp3");
        String path = download("/song.mp3");
        Intent downloaded = await("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, downloaded.getStringExtra(P + "extra.TO_PATH"));
        await("STATUS_CHANGE:DOWNLOADED");
        AudioCacheService service = cacheService();
        // The file was written into the service's cache directory.
        assertEquals(new File(service.getCacheDirectory()), new File(path).getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getItem(uri).filePath);

        // A second request for a cached URI is answered with ALREADY_IN_CACHE and the same path,
        // and nothing is downloaded again.
        send("DOWNLOAD", "FROM_URI", uri);
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));

        send("DELETE", "FROM_URI", uri);
        assertEquals(path, await("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // After a delete the item stays known but goes back to READY.
        assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));
    }

    @Test
    public void refusedTypeAndFailingServerGiveErrorAndCancelStopsTheDownload() throws Exception {
        download("/page.html");
        // The server answered with text/html, which the service refuses; the error message names
        // the type.
        assertTrue(await("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cacheService().getStatus(url("/page.html")));

        download("/gone.mp3");
        // The 404 status shows up in the error message.
        assertTrue(await("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));

        String path = download("/slow.mp3");
        cacheService().cancelDownload(url("/slow.mp3"));
        // Runs any service starts that the cancel has caused.
        runStartedServices();
        // Releases the held half so the blocked transfer can end and the cancel can finish.
        release.countDown();
        await("STATUS_CHANGE:CANCELLED");
        // The partly written file is removed on cancel.
        assertFalse(new File(path).exists());
        assertFalse(cacheService().isCached(url("/slow.mp3")));
    }

    @Test
    public void failingDeleteGivesErrorAndNoDownloadWhenNotAllowed() throws Exception {
        String uri = url("/song.mp3");
        String path = download("/song.mp3");
        await("DOWNLOADED");
        // A non-empty folder in the file's place can't be deleted.
        assertTrue(new File(path).delete() && new File(path, "in").mkdirs());

        send("DELETE", "FROM_URI", uri);
        Intent error = await("ERROR");
        // The message is the app's unable-to-delete text with the path filled in, and the FILE
        // extra carries the URI.
        assertEquals(app.getString(R.string.unable_to_delete_file, path), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
        // A failed delete leaves the entry cached.
        assertTrue(cacheService().isCached(uri));

        // commit writes at once, so the service reads the new value on the next call.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(CachePreferences.CAN_DOWNLOAD, false).commit();
        assertFalse(cacheService().deleteCachedFile(uri));
        // With downloads not allowed the request is refused and no entry is added for it.
        assertFalse(cacheService().requestDownload(url("/gone.mp3"), false, false));
        assertFalse(cacheService().contains(url("/gone.mp3")));
    }

    @Test
    public void savesLoadsAndSwitchesTheCacheMap() throws Exception {
        String uri = url("/song.mp3");
        // Creates the service with no file name, so the test can set entries by hand.
        send("START", "FILENAME", null);
        AudioCacheService service = cacheService();
        service.setFilePath(uri, "/cache/song.mp3");
        service.setAvailable(uri, true);
        send("SAVE_CACHE", "FILENAME", "a.dat");
        assertEquals("a.dat", await("SAVED").getStringExtra(P + "extra.FILENAME"));
        // Cleared after saving, so the load below is seen restoring true.
        service.setAvailable(uri, false);

        send("LOAD_CACHE", "FILENAME", "a.dat");
        await("LOADED");
        assertTrue(service.isCached(uri));
        assertEquals("/cache/song.mp3", service.getFilePath(uri));

        // Switching saves a.dat and loads b.dat, not saved yet so empty; switching back brings a.dat back.
        service.setStatus(uri, CacheItem.CacheState.STOPPED);
        // The STOPPED state set just before is saved into a.dat by the switch and comes back with
        // it.
        service.switchCache("b.dat");
        await("SAVED");
        assertEquals("b.dat", await("LOADED").getStringExtra(P + "extra.FILENAME"));
        // b.dat didn't exist yet, so the loaded map is empty.
        assertFalse(service.contains(uri));
        service.switchCache("a.dat");
        await("SAVED");
        await("LOADED");
        assertEquals(CacheItem.CacheState.STOPPED, service.getStatus(uri));
        // The name is the last part of the saved path /cache/song.mp3.
        assertEquals("song.mp3", service.getFileName(uri));
    }
}
