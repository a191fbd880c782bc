package guru.sekumpul.lengkap.sekumpul.guru;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks a player screen shows, with the current index, the shuffle and repeat modes, the asset
 * folder and a few descriptive fields. A PlaylistExpander builds one from the four track arrays of a
 * screen, and a PlaylistLoader saves it as a JSON file in the app's files dir and reads it back.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the cursor moves on: a next/previous press, or the end of the track being played. */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    public enum ExpansionMode { AUTOMATIC }

    public String id;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String tags;
    /** Asset paths of the tracks are relative to this folder when it is not empty. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state while this list is played; AudioService keeps it up to date. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;
    /** The play order in shuffle mode: the item indexes in a random order. */
    private final List<Integer> shuffledOrder = new ArrayList<>();

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** -1 while the list is empty; the first track once it has tracks. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Whether the track at index is the current one. */
    public boolean isCurrent(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The URI of the track at index, or null. */
    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** The index of the first track that is the same as item (AudioItem.areSame), or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first track with this URI, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Whether other is the same list as this one: the same playlist id, as a list keeps it when it
     * is saved, loaded and expanded again (its tracks may have changed).
     */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** Whether other is this very object. */
    public boolean isSameObject(Object other) {
        return other == this;
    }

    /** Whether other is the same list, with the same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (!isSameAs(other) || other.size() != size() || !shuffledOrder.equals(other.shuffledOrder)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether a screen has a playlist to expand from its resources: its track types and files
     * arrays exist and hold tracks.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        return resources.getStringArray(trackTypesResId).length > 0
                && resources.getStringArray(filesResId).length > 0;
    }

    /**
     * Called before a screen compares its playlist with the service's. A playlist holds no state
     * that has to be made ready first, so there is nothing to do.
     */
    public static void prepare() {
    }

    /**
     * Draws a new random play order, which next and previous follow in shuffle mode. The current
     * track leads it, so that every other track follows.
     */
    public void shuffle() {
        shuffledOrder.clear();
        for (int i = 0; i < items.size(); i++) {
            shuffledOrder.add(i);
        }
        Collections.shuffle(shuffledOrder);
        if (shuffledOrder.remove(Integer.valueOf(currentIndex))) {
            shuffledOrder.add(0, currentIndex);
        }
    }

    /**
     * Moves the cursor to the next track in play order. At the end of a track with repeat
     * ONE_TRACK it stays on that track; past the last track it wraps only with repeat ALL_TRACKS.
     *
     * @return false, with the cursor left alone, when there is no track to move to
     */
    public boolean moveToNext(AdvanceReason reason) {
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        return move(1);
    }

    /** Moves the cursor to the previous track in play order, wrapping only with repeat ALL_TRACKS. */
    public boolean moveToPrevious() {
        return move(-1);
    }

    private boolean move(int step) {
        if (items.isEmpty()) {
            return false;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        if (shuffled && shuffledOrder.size() != items.size()) {
            shuffle();
        }
        int position = (shuffled ? shuffledOrder.indexOf(currentIndex) : currentIndex) + step;
        if (!isValidIndex(position)) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = (position + items.size()) % items.size();
        }
        currentIndex = shuffled ? shuffledOrder.get(position) : position;
        return true;
    }

    private JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(item.toJson());
        }
        return new JSONObject()
                .put("id", id)
                .put("title", title)
                .put("description", description)
                .put("author", author)
                .put("imageUrl", imageUrl)
                .put("tags", tags)
                .put("folder", folder)
                .put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name())
                .put("currentIndex", currentIndex)
                .put("items", array);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.title = json.optString("title", null);
        playlist.description = json.optString("description", null);
        playlist.author = json.optString("author", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.tags = json.optString("tags", null);
        playlist.folder = json.optString("folder", null);
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            playlist.items.add(AudioItem.fromJson(array.getJSONObject(i)));
        }
        playlist.currentIndex = json.getInt("currentIndex");
        return playlist;
    }

    /**
     * Reads a playlist from a file in the app's files dir (load, then toPlaylist) or writes one to
     * it (save). The file holds the time it was saved, which load puts in timestamp. A file that is
     * not a saved playlist leaves the loader failed; a missing file throws FileNotFoundException.
     * Cancelling (state = CANCELLED, from another thread) makes a load that has not finished keep
     * nothing.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded or saved file was written, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                Playlist loaded = fromJson(json);
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                state = LoaderState.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
            }
        }

        /** The playlist that load read (or the one given to save), or null when there is none. */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            long now = System.currentTimeMillis();
            byte[] text;
            try {
                text = playlist.toJson().put("timestamp", now).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text);
            }
            timestamp = now;
            state = LoaderState.FINISHED;
        }
    }

    /**
     * Builds a playlist from the four track arrays of a screen (files, titles, descriptions and
     * track types, one entry per track in each), given as arrays or as resource ids. Cancelling
     * stops an expansion in progress and leaves the expander cancelled.
     */
    public static class PlaylistExpander {

        public String playlistId;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String tags;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ExpansionMode expansionMode;
        public String ownerClassName;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        /** For a screen that sets the fields itself. */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander loadResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(titles[i], files[i], descriptions[i],
                        AudioItem.TrackType.fromValue(trackTypes[i])));
            }
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.tags = tags;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
