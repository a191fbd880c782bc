package guru.sekumpul.lengkap.sekumpul.guru;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. The uri is an asset path (under the playlist's folder) for an asset
 * file, and a URL for a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** The kind of a track, from its value in a track-types array: "asset", "remote" or "live". */
    public enum TrackType {
        ASSET_FILE("asset"),
        REMOTE_FILE("remote"),
        LIVE_STREAM("live");

        private final String value;

        TrackType(String value) {
            this.value = value;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** Any other value is an asset file. */
        static TrackType fromValue(String value) {
            for (TrackType type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return ASSET_FILE;
        }
    }

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    AudioItem(String title, String uri, String description, TrackType type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    /** An item with no title, URI or description, for "no track". */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET_FILE);
    }

    /** Whether the track comes over the network (a remote file or a live stream), its URI a web address. */
    public boolean isRemote() {
        return type != TrackType.ASSET_FILE;
    }

    public boolean isAssetFile() {
        return type == TrackType.ASSET_FILE;
    }

    /** Whether the track is a remote file, which can be downloaded into the audio cache. */
    public boolean isCacheable() {
        return type == TrackType.REMOTE_FILE;
    }

    /** Whether other is the same track: the same URI, title and type. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    /** Whether a and b are the same track, or both null. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("title", title)
                .put("uri", uri)
                .put("description", description)
                .put("artist", artist)
                .put("album", album)
                .put("year", year)
                .put("type", type.name());
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        AudioItem item = new AudioItem(json.optString("title", null), json.getString("uri"),
                json.optString("description", null), TrackType.valueOf(json.getString("type")));
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
