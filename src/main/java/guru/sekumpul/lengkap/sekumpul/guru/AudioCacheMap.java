package guru.sekumpul.lengkap.sekumpul.guru;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache as a map of uri to CacheItem. It travels between AudioCacheService and its
 * saver and loader as a Parcelable, and is stored as JSON; the status listener is not kept.
 */
public class AudioCacheMap implements AudioCacheHandle, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<>();
    private StatusListener listener;

    /**
     * The item of the uri, added when missing.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (null == item) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (null != item) ? item : CacheItem.empty();
    }

    /**
     * @return the folder "audio" in the app's cache directory
     */
    @Override
    public String getCacheDirectory() {
        return new File(AndromoApplication.getAppContext().getCacheDir(), "audio").getPath();
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    @Override
    public void updateItem(String uri, int progress, CacheItem.CacheState status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /**
     * The listener is told only when the state changes.
     */
    @Override
    public void setStatus(String uri, CacheItem.CacheState status) {
        CacheItem item = item(uri);
        if (item.state == status) return;
        item.state = status;
        if (null != listener) listener.onStatusChanged(uri, status);
    }

    @Override
    public void setFilePath(String uri, String filePath) {
        item(uri).filePath = filePath;
    }

    @Override
    public void setAvailable(String uri, boolean isCached) {
        item(uri).cached = isCached;
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    @Override
    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    @Override
    public String getFileName(String uri) {
        String path = getFilePath(uri);
        return (path.length() > 0) ? new File(path).getName() : "";
    }

    /**
     * A path in the cache directory that no file has yet: a name made from the uri's hash, with a
     * counter when taken, and the uri's file extension.
     */
    @Override
    public String createTargetPath(String uri) {
        String name = Integer.toHexString(uri.hashCode());
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        extension = (extension.length() > 0) ? "." + extension : "";
        File file = new File(getCacheDirectory(), name + extension);
        for (int i = 1; file.exists(); i++) {
            file = new File(getCacheDirectory(), name + "-" + i + extension);
        }
        return file.getPath();
    }

    /**
     * @return the items as a JSON object of uri to [state, progress, file path, cached]
     */
    String toJson() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONArray().put(item.state.name()).put(item.progress)
                        .put(item.filePath).put(item.cached));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONObject json = new JSONObject(text);
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            JSONArray fields = json.getJSONArray(uri);
            CacheItem item = map.item(uri);
            item.state = CacheItem.CacheState.valueOf(fields.getString(0));
            item.progress = fields.getInt(1);
            item.filePath = fields.getString(2);
            item.cached = fields.getBoolean(3);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toJson());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                return fromJson(source.readString());
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
