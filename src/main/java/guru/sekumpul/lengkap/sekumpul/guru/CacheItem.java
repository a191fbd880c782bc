package guru.sekumpul.lengkap.sekumpul.guru;

/**
 * One entry of an audio cache: its state, download progress, local file path and whether the
 * file is cached.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    public int progress;
    public String filePath = "";
    public boolean cached;

    /**
     * @return a new item for a uri the cache doesn't hold
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
