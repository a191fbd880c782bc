package guru.sekumpul.lengkap.sekumpul.guru;

/**
 * A cache of audio files: for each uri, its state, download progress, local file path and
 * whether it is cached. AudioCacheMap holds one; AudioCacheService hands the calls on to its map.
 */
public interface AudioCacheHandle {

    /**
     * Told of each change of an item's state.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }

    CacheItem getItem(String uri);

    String getCacheDirectory();

    void setStatusListener(StatusListener listener);

    void setProgress(String uri, int progress);

    void updateItem(String uri, int progress, CacheItem.CacheState status);

    void setStatus(String uri, CacheItem.CacheState status);

    void setFilePath(String uri, String filePath);

    void setAvailable(String uri, boolean isCached);

    boolean contains(String uri);

    boolean isCached(String uri);

    CacheItem.CacheState getStatus(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);

    String createTargetPath(String uri);
}
