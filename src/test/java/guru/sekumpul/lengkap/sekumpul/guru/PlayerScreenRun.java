package guru.sekumpul.lengkap.sekumpul.guru;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * A player screen (Audio304480, Audio304482) run the way the app joins it, for the screens' tests:
 * opened from its launcher entry, bound to a real AudioService, each service it starts run as it is
 * started (the player; the playlist manager on its worker thread; the others are kept in
 * {@link #started}), its sample tracks played by ShadowMediaPlayer, TRACK_MS long each, and a live
 * stream's status page served on 127.0.0.1 (serve). Call close, which stops that server, after the test.
 */
final class PlayerScreenRun<A extends Activity> {
    static final String P = "guru.sekumpul.lengkap.sekumpul.guru.";
    static final int TRACK_MS = 125000;

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
    final AudioService service = player.get();
    /** The intents of the services started other than the player and the playlist manager. */
    final List<Intent> started = new ArrayList<>();
    final Class<A> type;
    ActivityController<A> controller;
    A screen;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private HttpServer server;
    private int startId;

    PlayerScreenRun(Class<A> type) throws IOException {
        this.type = type;
        // An asset's descriptor differs on each open, so an asset source is known by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset" + offset);
        for (String uri : new String[] {"tone_440.wav", "tone_660.wav", "http://localhost:8000/tone_440.wav"})
            ShadowMediaPlayer.addMediaInfo(source(uri), new MediaInfo(TRACK_MS, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
    }

    /** The data source of a track's URI (an asset's path or a URL), for the player and tag shadows. */
    DataSource source(String uri) throws IOException {
        if (uri.contains(":"))
            return DataSource.toDataSource(uri);
        try (AssetFileDescriptor fd = app.getAssets().openFd(uri)) {
            return DataSource.toDataSource("asset" + fd.getStartOffset());
        }
    }

    /** Opens the screen from its launcher entry and runs what it starts. */
    A open() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        int entry = Arrays.asList(app.getResources().getStringArray(R.array.launcher_entries)).indexOf(type.getName());
        controller = Robolectric.buildActivity(type, MainActivityTest.tap(launcher, entry)).setup();
        screen = controller.get();
        run();
        return screen;
    }

    /** Rotates the screen: a new instance from the old one's saved state. */
    A rotate() {
        screen = controller.recreate().get();
        run();
        return screen;
    }

    /** Idles the main looper and runs each service started, until no more is started. */
    void run() {
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null)
                return;
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                player.withIntent(intent).startCommand(0, ++startId);
            } else if (name.endsWith("_PlaylistManager")) {
                ServiceController<? extends Service> manager = services.computeIfAbsent(name, this::build);
                manager.withIntent(intent).startCommand(0, ++startId);
                shadowOf((Looper) ReflectionHelpers.getField(manager.get(), "mServiceLooper")).idle();
            } else {
                started.add(intent);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> build(String name) {
        try {
            return Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what was started, lets the given time pass (playback goes on), and runs what was started then. */
    void idle(long millis) {
        run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    void click(int viewId) {
        screen.findViewById(viewId).performClick();
        run();
    }

    void menu(int itemId) {
        shadowOf(screen).clickMenuItem(itemId);
        run();
    }

    String text(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    /** The playlist's row views, as the list shows them. */
    List<View> rows() {
        ViewGroup column = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < column.getChildCount(); i++)
            rows.add(column.getChildAt(i));
        return rows;
    }

    /** The rows' titles, the current row's marked with "*". */
    List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        for (View row : rows())
            titles.add(((TextView) row.findViewById(R.id.row_title)).getText() + (row.isActivated() ? "*" : ""));
        return titles;
    }

    boolean showing(int viewId) {
        return screen.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    /** A dialog's text view's text, or null while the view is hidden. */
    static String text(Dialog dialog, int viewId) {
        TextView view = dialog.findViewById(viewId);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Sets the app op that Settings.System.canWrite reads (AppOpsManager.MODE_ALLOWED or MODE_ERRORED). */
    void allowWriteSettings(int mode) {
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), mode);
    }

    /**
     * Goes through the steps that a set-as-sound pick starts while the app may not write settings:
     * OK on the prompt opens the write-settings screen; back from it allowed, the storage
     * permission is asked for and granted.
     */
    void allowSettingsThenStorage() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        run();
    }

    /** The track a row shows. */
    AudioItem item(int row) {
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    /** Long-presses the row and picks the context menu entry of that title. */
    void pick(int row, int titleId) {
        rows().get(row).performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItemAtPosition(i).toString().equals(screen.getString(titleId))) {
                entries.performItemClick(entries.getChildAt(i), i, i);
                run();
                return;
            }
        }
        throw new AssertionError("no entry " + screen.getString(titleId));
    }

    /** The dialog shown last, once it shows; gives the main looper time for tasks on other threads. */
    Dialog await(Predicate<Dialog> ready) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            run();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && ready.test(dialog))
                return dialog;
        }
        throw new AssertionError("no such dialog");
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Serves body at path on 127.0.0.1 and gives the server's address, "http://127.0.0.1:port". */
    String serve(String path, String body) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void close() {
        if (server != null)
            server.stop(0);
        server = null;
    }
}
