/*
 * Drives one playlist manager IntentService under Robolectric for the tests. The constructor
 * resolves the manager class from its id and creates the service. The intent builders shape LOAD,
 * EXPAND and other actions with the manager's extras. send starts one command and idles the
 * service's worker looper, so the job has run before send returns, and it reads only the
 * broadcasts added during that call. Reflection reaches the manager's static current playlist,
 * which is class state and carries over between runs built for the same id, and the status it
 * keeps in shared preferences.
 */
package guru.sekumpul.lengkap.sekumpul.guru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * One instance of a screen's playlist manager (Audio3044NN_PlaylistManager), sent intents the way
 * its screen sends them; send returns what the manager broadcast while it handled the intent.
 */
final class PlaylistManagerRun {
    /**
     * Each id names a manager class Audio3044<id>_PlaylistManager in PACKAGE and that manager's
     * playlist file and resource arrays.
     */
    static final String[] IDS = {"67", "68", "71", "72", "73", "80", "82"};
    static final String PACKAGE = "guru.sekumpul.lengkap.sekumpul.guru.";
    static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used as a LOAD age limit.
     */
    static final long DAY = 86400000L;

    final String id;
    final String file;
    final Application app = RuntimeEnvironment.getApplication();
    final Class<?> type;
    private final ServiceController<? extends IntentService> controller;
    private int startId;

    @SuppressWarnings("unchecked")
    PlaylistManagerRun(String id) throws ClassNotFoundException {
        this.id = id;
        // The file the tests expect in the app's files directory; LOAD, EXPAND and SAVE all pass
        // this same name.
        file = "Audio3044" + id + "_playlist.json";
        type = Class.forName(PACKAGE + "Audio3044" + id + "_PlaylistManager");
        // create runs onCreate, which for an IntentService starts its worker thread; commands come
        // later, one per send.
        controller = Robolectric.buildService((Class<? extends IntentService>) type).create();
    }

    /**
     * The action is the manager's own prefix plus the action name, e.g. id "67" and "LOAD" give
     * ...Audio304467.PlaylistManager.action.LOAD; the explicit class makes it reach this manager.
     */
    Intent intent(String action) {
        return new Intent(PACKAGE + "Audio3044" + id + ".PlaylistManager.action." + action, null, app, type);
    }

    /**
     * The tests show a maxAge of 0 accepting a file of any age.
     */
    Intent load(long maxAge) {
        return intent("LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Each RES_ID extra is a resource id found by name at run time, so the manager reads this
     * screen's own track arrays.
     */
    Intent expand(boolean save) {
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    int array(String name) {
        // getIdentifier returns 0 when no array of that name exists, so a missing resource reaches
        // the manager as id 0 instead of failing here.
        return app.getResources().getIdentifier("Audio3044" + id + "_track_" + name, "array", app.getPackageName());
    }

    /** Starts the intent and waits until the manager's worker thread has handled it. */
    List<Intent> send(Intent intent) {
        // The same list object is read again after the command, so its size now marks where this
        // call's broadcasts begin.
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        int before = all.size();
        // Each call gets the next start id, counting from 1.
        controller.withIntent(intent).startCommand(0, ++startId);
        // IntentService keeps its worker looper in the private field mServiceLooper; idling it
        // runs the queued onHandleIntent before send returns.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
        // Copied so the result does not change when later sends add broadcasts.
        return new ArrayList<>(all.subList(before, all.size()));
    }

    /** The last part of each broadcast's action: PLAYLIST_LOADED, ERROR, ... */
    static List<String> names(List<Intent> broadcasts) {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps the text after the last dot; an action with no dot stays whole, since
            // lastIndexOf gives -1 and the substring starts at 0.
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    String storedStatus() {
        // Mode 0 is a private file; the result is null when no status has been stored yet.
        return app.getSharedPreferences(PACKAGE + "Audio3044" + id + ".PlaylistManager", 0).getString("STATUS", null);
    }

    Playlist current() {
        // getCurrentPlaylist is static, so the playlist belongs to the manager class, not to this
        // service instance.
        return ReflectionHelpers.callStaticMethod(type, "getCurrentPlaylist");
    }

    void setCurrent(Playlist playlist) {
        ReflectionHelpers.callStaticMethod(type, "setCurrentPlaylist", ClassParameter.from(Playlist.class, playlist));
    }

    /** The playlist a screen hands its manager before EXPAND: an id and no tracks yet. */
    Playlist placeholder() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistId = "Audio3044" + id + "/playlist";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        return expander.build();
    }
}
