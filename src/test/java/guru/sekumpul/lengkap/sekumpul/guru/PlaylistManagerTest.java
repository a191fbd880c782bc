/*
 * Tests the seven playlist manager classes through PlaylistManagerRun, running each test once per
 * id. EXPAND builds a four-track playlist from the screen's arrays and saves it. LOAD reports a
 * missing, fresh, stale or unreadable file through a status extra and the stored status. SAVE
 * followed by LOAD gives back an equal playlist, CANCEL makes later LOAD and EXPAND jobs report
 * cancellation, and the static boolean queries answer from the stored status. The tests set the
 * static current playlist before a job and read it afterwards, so the order of setCurrent, send
 * and current carries the checks.
 */
package guru.sekumpul.lengkap.sekumpul.guru;

import static guru.sekumpul.lengkap.sekumpul.guru.PlaylistManagerRun.DAY;
import static guru.sekumpul.lengkap.sekumpul.guru.PlaylistManagerRun.EXTRA;
import static guru.sekumpul.lengkap.sekumpul.guru.PlaylistManagerRun.IDS;
import static guru.sekumpul.lengkap.sekumpul.guru.PlaylistManagerRun.names;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Parcel;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each job runs through all seven playlist managers, since each is its own copy of the code. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    @Test
    public void expandBuildsTheScreensArraysInOrderAndSavesThem() throws Exception {
        for (String id : IDS) {
            PlaylistManagerRun manager = new PlaylistManagerRun(id);
            // EXPAND works on the manager's current playlist, so the placeholder must be set
            // before the job is sent.
            manager.setCurrent(manager.placeholder());
            List<Intent> sent = manager.send(manager.expand(true));
            // The id is the assertion message, so a failure names its manager. Expanded comes
            // before saved because SAVE_AFTER_EXPANDING is true.
            assertEquals(id, asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names(sent));
            assertEquals("Audio3044" + id + "/playlist", sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals("SAVED", manager.storedStatus());
            Playlist playlist = manager.current();
            assertEquals("Audio3044" + id + "/playlist", playlist.id);
            assertEquals(4, playlist.size());
            assertEquals(0, playlist.getCurrentIndex());
            // The same uris and types are expected from every manager's arrays, one pair per track
            // in order.
            String[] uris = {"tone_440.wav", "tone_660.wav", "http://localhost:8000/tone_440.wav", "http://localhost:8000/stream"};
            AudioItem.TrackType[] types = {AudioItem.TrackType.ASSET_FILE, AudioItem.TrackType.ASSET_FILE,
                    AudioItem.TrackType.REMOTE_FILE, AudioItem.TrackType.LIVE_STREAM};
            for (int i = 0; i < 4; i++) {
                assertEquals(uris[i], playlist.getItem(i).uri);
                assertEquals(types[i], playlist.getItem(i).type);
            }
            assertEquals("Tone 660 Hz", playlist.getItem(1).title);
            assertTrue(playlist.getItem(3).description.startsWith("Placeholder track"));
            assertTrue(new File(manager.app.getFilesDir(), manager.file).isFile());
            // The asset tracks are there to be played.
            manager.app.getAssets().open(playlist.getItem(0).uri).close();
        }
    }

    @Test
    public void loadReportsAFileByItsAge() throws Exception {
        for (String id : IDS) {
            PlaylistManagerRun manager = new PlaylistManagerRun(id);
            File file = new File(manager.app.getFilesDir(), manager.file);
            // Deleting first makes the first LOAD see no file, whatever an earlier run left;
            // delete just returns false when there is none.
            file.delete();
            List<Intent> sent = manager.send(manager.load(DAY));
            assertEquals(asList("PLAYLIST_NOT_LOADED"), names(sent));
            assertEquals("NOT_FOUND", sent.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals(manager.file, sent.get(0).getStringExtra(EXTRA + "FILENAME"));

            Playlist saved = manager.placeholder();
            // The file is written by the loader directly, so only the manager's LOAD is under
            // test.
            new Playlist.PlaylistLoader(saved).save(manager.app, manager.file);
            // With the current playlist cleared, the id check below can only pass if LOAD set it
            // from the file.
            manager.setCurrent(null);
            assertEquals(asList("PLAYLIST_LOADED"), names(manager.send(manager.load(DAY))));
            assertEquals("FRESH", manager.storedStatus());
            assertEquals(saved.id, manager.current().id);

            // Saved two days ago: stale for a day's limit, accepted with no limit (0).
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // The timestamp is set two days back: 2 × 86400000 ms of age exceeds the 86400000 ms
            // limit, so LOAD calls it stale.
            write(file, json.put("timestamp", System.currentTimeMillis() - 2 * DAY).toString());
            sent = manager.send(manager.load(DAY));
            assertEquals(asList("PLAYLIST_NOT_LOADED"), names(sent));
            assertEquals("STALE", sent.get(0).getStringExtra(EXTRA + "STATUS"));
            manager.setCurrent(null);
            // Limit 0 accepts the same two-day-old file.
            assertEquals(asList("PLAYLIST_LOADED"), names(manager.send(manager.load(0))));
            assertEquals(saved.id, manager.current().id);

            // A file that is not a saved playlist leaves the loader failed: not loaded, ERROR_LOADING.
            write(file, "not a playlist");
            // The limit is 0, so age cannot be what rejects this file.
            sent = manager.send(manager.load(0));
            assertEquals(asList("PLAYLIST_NOT_LOADED"), names(sent));
            assertEquals("ERROR_LOADING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
            // Unlike STALE, which is only checked in the broadcast, ERROR_LOADING is also checked
            // as the stored status.
            assertEquals("ERROR_LOADING", manager.storedStatus());
        }
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylist() throws Exception {
        // Kept past the loop so the parcel check uses the last manager's loaded playlist.
        Playlist loaded = null;
        for (String id : IDS) {
            PlaylistManagerRun manager = new PlaylistManagerRun(id);
            // Every field that describe compares gets a value, so a field lost in save or load
            // changes the text.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio3044" + id + "/playlist", "Title");
            expander.description = "About";
            expander.author = "Author";
            expander.imageUrl = "http://localhost:8000/cover.png";
            expander.tags = "tones";
            expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            Playlist playlist = expander.loadResources(manager.app, manager.array("files"), manager.array("titles"),
                    manager.array("descriptions"), manager.array("types")).build();
            playlist.folder = "audio";
            // A nonzero index, so a current index lost in save or load would show.
            playlist.setCurrentIndex(2);
            playlist.getItem(1).artist = "Artist";
            playlist.getItem(1).album = "Album";
            playlist.getItem(1).year = "2024";
            manager.setCurrent(playlist);
            // SAVE needs only FILENAME; it writes the manager's current playlist.
            List<Intent> sent = manager.send(manager.intent("SAVE").putExtra(EXTRA + "FILENAME", manager.file));
            assertEquals(asList("PLAYLIST_SAVED"), names(sent));
            assertEquals(manager.file, sent.get(0).getStringExtra(EXTRA + "FILENAME"));

            manager.setCurrent(null);
            assertEquals(asList("PLAYLIST_LOADED"), names(manager.send(manager.load(DAY))));
            loaded = manager.current();
            // The current playlist was cleared before LOAD, and a different object shows that the
            // result was read back from the file.
            assertNotSame(playlist, loaded);
            assertEquals(describe(playlist), describe(loaded));
        }
        // An item also survives a parcel, as the screens keep one in their saved state.
        AudioItem item = loaded.getItem(1);
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinding to position 0 lets the creator read from the start of what was written.
        parcel.setDataPosition(0);
        assertEquals(describe(item), describe(AudioItem.CREATOR.createFromParcel(parcel)));
    }

    @Test
    public void afterCancelLaterJobsOfThatInstanceReportCancelled() throws Exception {
        for (String id : IDS) {
            PlaylistManagerRun manager = new PlaylistManagerRun(id);
            Playlist placeholder = manager.placeholder();
            manager.setCurrent(placeholder);
            new Playlist.PlaylistLoader(placeholder).save(manager.app, manager.file);
            // CANCEL itself broadcasts nothing.
            assertEquals(asList(), manager.send(manager.intent("CANCEL")));

            // The file exists and limit 0 would accept it, so the ERROR can only come from the
            // earlier cancel.
            List<Intent> sent = manager.send(manager.load(0));
            assertEquals(asList("ERROR"), names(sent));
            assertEquals("CANCELLED_LOADING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals(manager.file, sent.get(0).getStringExtra(EXTRA + "FILENAME"));

            // With no expander in that instance yet, the cancelled report is the only one.
            sent = manager.send(manager.expand(true));
            assertEquals(asList("ERROR"), names(sent));
            assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals("CANCELLED_EXPANDING", manager.storedStatus());
            // The cancelled EXPAND reports the current playlist's id and leaves that same object
            // as current.
            assertEquals(placeholder.id, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertSame(placeholder, manager.current());
        }
    }

    @Test
    public void statusQueriesReadTheStoredStatus() throws Exception {
        for (String id : IDS) {
            PlaylistManagerRun manager = new PlaylistManagerRun(id);
            // Each status is stored in turn, then every query is checked against it.
            for (PlaylistStatus status : PlaylistStatus.values()) {
                manager.app.getSharedPreferences(PlaylistManagerRun.PACKAGE + "Audio3044" + id + ".PlaylistManager", 0)
                        .edit().putString("STATUS", status.name()).commit();
                int queries = 0;
                for (Method query : manager.type.getDeclaredMethods()) {
                    // Only static methods returning boolean count as status queries; everything
                    // else is skipped.
                    if (!Modifier.isStatic(query.getModifiers()) || query.getReturnType() != boolean.class) {
                        continue;
                    }
                    // isLoading or isLoadingOrExpanding, isSaving or isSavingOrExpanding, isExpanding.
                    String name = query.getName();
                    // The name prefix picks the status the query is true for, e.g.
                    // isSavingOrExpanding maps to SAVING; any name not starting with isLoading or
                    // isSaving maps to EXPANDING.
                    String busy = name.startsWith("isLoading") ? "LOADING" : name.startsWith("isSaving") ? "SAVING" : "EXPANDING";
                    // EXPANDING is expected to make every query true; any other status makes only
                    // the query of its own name true.
                    boolean expected = status.name().equals(busy) || status == PlaylistStatus.EXPANDING;
                    // The query takes the context as its one argument; the message gives id, query
                    // and status of a failure.
                    assertEquals(id + " " + name + " " + status, expected, query.invoke(null, (ContextWrapper) manager.app));
                    queries++;
                }
                // Exactly three queries per class, so adding or removing a static boolean method
                // fails here.
                assertEquals(3, queries);
            }
        }
    }

    private static void write(File file, String text) throws IOException {
        // FileOutputStream truncates an existing file, so the new text replaces all of the old
        // content.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String describe(Playlist p) {
        // String.join writes "null" for a null field, so two playlists that both lack a field
        // still compare equal.
        StringBuilder text = new StringBuilder(String.join("|", p.id, p.title, p.description, p.author, p.imageUrl,
                p.tags, p.folder, p.shuffleMode.name(), p.repeatMode.name(), String.valueOf(p.getCurrentIndex())));
        for (int i = 0; i < p.size(); i++) {
            // Each item goes on its own line after the playlist's fields, so item order is
            // compared too.
            text.append('\n').append(describe(p.getItem(i)));
        }
        return text.toString();
    }

    private static String describe(AudioItem item) {
        // Covers every field the tests set on an item; a null type would throw here.
        return String.join("|", item.title, item.uri, item.description, item.artist, item.album, item.year, item.type.name());
    }
}
