/*
 * Keeps an in-memory audio cache map, passes every AudioCacheHandle call through to it with a
 * default value when it is absent, and reaches the other cache services through intents and
 * broadcasts. A download request starts FileDownloader. Its broadcasts come back through
 * FileDownloaderReceiver, which updates the item and re-broadcasts under the AudioCache action
 * names. Saving and loading the map go through AudioCacheSaver and AudioCacheLoader. Their replies
 * count only when they name the file in savingFilename or loadingFilename. switchCache saves the
 * current file first and loads the new one once the saver replies, so a save and a load for a
 * switch always run in that order.
 */
package guru.sekumpul.lengkap.sekumpul.guru;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheHandle {
    /**
     * The cache to be handled by the service
     */
    private AudioCacheHandle cache = new AudioCacheMap();
    /**
     * The three receivers are created and registered in onCreate, then unregistered and set to
     * null in onDestroy; a non-null field means the receiver is registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of a cache file waiting to be loaded after the save of the current one replies; an
     * empty string means nothing is waiting.
     */
    private String pendingFilename = "";
    /**
     * Optional external listener; it is told of each status change after the STATUS_CHANGE
     * broadcast has been sent.
     */
    private AudioCacheHandle.StatusListener listener;
    private final Handler handler = new Handler();
    /**
     * Set when a save or load service is started and reset when its reply arrives, or in
     * onCreate/onDestroy; the filename fields are what incoming replies are matched against.
     */
    private boolean saving;
    private String savingFilename;
    private boolean loading;
    private String loadingFilename;
    /**
     * File whose content the cache map currently holds; it stays empty until the first LOADED
     * reply, switchCache compares against it, and onDestroy saves to it.
     */
    private String loadedFilename = "";

    public AudioCacheService() {
    }

    /**
     * From TIRAMISU on, registration passes RECEIVER_NOT_EXPORTED so these runtime receivers don't
     * accept broadcasts sent by other apps; older versions have no such flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Hands the whole map and the target name to AudioCacheSaver; the outcome comes back
     * asynchronously through AudioCacheSaverReceiver. It ignores empty names and a missing cache.
     */
    private void saveCache(String filename) {

        if (null == filename || filename.length() <= 0 || null == cache) return;

        // A second request for the file already being saved is dropped, so repeated calls start
        // only one saver run per filename.
        if (filename.equals(this.savingFilename)) return;


        Intent saverIntent = new Intent(this, AudioCacheSaver.class);

        // The map travels as an intent extra, which is why it is cast to the concrete
        // AudioCacheMap; a cache of any other AudioCacheHandle type would throw ClassCastException
        // here.
        saverIntent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
        saverIntent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.FILENAME", filename);

        // The state is recorded before startService, so the saver's reply can be matched against
        // savingFilename in AudioCacheSaverReceiver.
        saving = true;
        savingFilename = filename;

        startService(saverIntent);
    }

    /**
     * Get cached item
     *
     * @param uri input
     * @return CacheItem (empty if there is no cache)
     */
    @Override
    public final CacheItem getItem(final String uri) {
        // cache is set to null in onDestroy; this guard and the ones in the other delegating
        // methods return an empty or default value then instead of throwing.
        return (null != cache) ? cache.getItem(uri) : CacheItem.empty();
    }

    /**
     * Get the directory used to store cached files
     * @return the path of the directory (or empty String if not set)
     */
    @Override
    public final String getCacheDirectory() {
        return (null != cache) ? cache.getCacheDirectory() : "";
    }

    /**
     * Set the status listener of the service
     *
     * @param pListener AudioCacheHandle.StatusListener
     */
    @Override
    public final void setStatusListener(AudioCacheHandle.StatusListener pListener) {
        this.listener = pListener;
    }

    /**
     * Set the downloading progress of the item
     *
     * @param uri      String, the uri of the item
     * @param progress int progress
     */
    @Override
    public final void setProgress(String uri, int progress) {
        // Writes are silently dropped when there is no cache.
        if (null != this.cache) this.cache.setProgress(uri, progress);
    }

    /**
     * Update the item
     *
     * @param uri      String, the uri of the item
     * @param progress int progress
     * @param status   CacheItem.CacheState
     */
    @Override
    public final void updateItem(String uri, int progress, CacheItem.CacheState status) {
        if (null != this.cache) this.cache.updateItem(uri, progress, status);
    }

    /**
     * Set the status of the given uri
     *
     * @param uri    the uri of the item
     * @param status the status of the item
     */
    @Override
    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (null != this.cache) this.cache.setStatus(uri, status);
    }

    /**
     * Set the path where the cached file is stored
     *
     * @param uri      The uri of the item
     * @param filePath The local path of the file
     */
    @Override
    public final void setFilePath(String uri, String filePath) {
        if (null != this.cache) this.cache.setFilePath(uri, filePath);
    }

    /**
     * Mark the item as available/cached
     *
     * @param uri        The uri of the item
     * @param isCached   if true, it is available and cached, otherwise not
     */
    @Override
    public final void setAvailable(String uri, boolean isCached) {
        if (null != this.cache) this.cache.setAvailable(uri, isCached);
    }

    /**
     * Submit the given uri to the FileDownloader service for downloading and caching
     *
     * @param uri       String, the uri to be downloaded and cached
     * @param overwrite boolean if true overwrites the existing file
     * @param autoplay  boolean indicating that playing the media is expected after download
     * @return true if submitted for downloading
     */
    public final boolean requestDownload(String uri, boolean overwrite, boolean autoplay) {


        // Returns false without submitting anything for a missing cache or an empty or null uri.
        if (null == this.cache || null == uri || uri.length() <= 0)
            return false;

        String targetPath;

        // isCached only reflects the flag in the map, so the file is checked on disk before a hit
        // is served; a flagged item whose file is gone falls through and is downloaded again.
        if (!overwrite && this.cache.isCached(uri)) {

            targetPath = this.cache.getFilePath(uri);

            // On a real hit the item goes to READY, and ALREADY_IN_CACHE carries the same
            // FROM_URI/TO_PATH/AUTOPLAY extras as a DOWNLOADED broadcast, so a receiver can play
            // the file without a download; the method still returns true.
            if (new File(targetPath).exists()) {
                this.cache.setStatus(uri, CacheItem.CacheState.READY);

                Intent intent = new Intent();
                intent.setAction("guru.sekumpul.lengkap.sekumpul.guru.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.FROM_URI", uri);
                intent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.TO_PATH", targetPath);
                intent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }

        // The canDownload gate comes after the hit check, so files already cached are served even
        // when downloading is not allowed.
        if (!CachePreferences.canDownload()) return false;

        // QUEUED is set before the downloader starts; through the map's status listener it becomes
        // a STATUS_CHANGE broadcast.
        this.cache.setStatus(uri, CacheItem.CacheState.QUEUED);

        // The mkdirs result is ignored; the call only makes sure the cache directory exists before
        // a target path inside it is created.
        new File(this.cache.getCacheDirectory()).mkdirs();
        // The new path is stored on the item first and then read back for TO_PATH, so the intent
        // and the map name the same file.
        targetPath = this.cache.createTargetPath(uri);
        this.cache.setFilePath(uri, targetPath);

        Intent downloader = new Intent(this, FileDownloader.class);

        downloader.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.FROM_URI", uri);
        downloader.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.TO_PATH", this.cache.getFilePath(uri));
        downloader.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.ACCEPT_HEADER", "audio/*");
        downloader.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.AUTOPLAY", autoplay);
        // The overwrite argument only decides whether an existing cached file is reused above; the
        // downloader always receives false here.
        downloader.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.OVERWRITE", false);

        ArrayList<String> unaccepted = new ArrayList<>();
        unaccepted.add("text/html");
        downloader.putStringArrayListExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.UNACCEPTABLE_MIME_TYPES", unaccepted);

        startService(downloader);

        return true;
    }

    /**
     * Generic error broadcast with an empty FILE extra and no message; sent for loader and saver
     * failures and for download errors that carry no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("guru.sekumpul.lengkap.sekumpul.guru.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The state is sent as the enum constant's name, which CacheState.valueOf turns back into the
     * constant on the receiving side.
     */
    final void broadcastStatus(String uri, CacheItem.CacheState cacheStatus) {
        Intent intent = new Intent();
        intent.setAction("guru.sekumpul.lengkap.sekumpul.guru.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.STATUS", cacheStatus.name());
        intent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.FILE", uri);
        sendBroadcast(intent);

    }

    /**
     * Whether the given uri exists in the cache
     *
     * @param uri the uri to check
     * @return true if uri is in the cache, otherwise false
     */
    @Override
    public final boolean contains(String uri) {
        // False both when there is no cache and when the uri has no item.
        return (null != cache) && cache.contains(uri);
    }

    /**
     * Whether the item in the cache is marked cached (not necessarily exists in the filesystem)
     *
     * @param uri String
     * @return true iff marked cached, otherwise false
     */
    @Override
    public final boolean isCached(String uri) {
        return (null != cache) && cache.isCached(uri);
    }

    /**
     * Get the status of the item in the cache
     *
     * @param uri the uri of the item
     * @return CacheItem.CacheState
     */
    @Override
    public final CacheItem.CacheState getStatus(String uri) {
        // NONE stands in for the state whenever the cache is missing.
        return (null != cache) ? cache.getStatus(uri) : CacheItem.CacheState.NONE;
    }

    /**
     * Get the local file path where the cached file is stored
     *
     * @param uri the uri of the item
     * @return the file path as String (empty uri not found or otherwise not available)
     */
    @Override
    public final String getFilePath(String uri) {
        return (null != cache) ? cache.getFilePath(uri) : "";
    }

    /**
     * @param uri The uri of the item
     * @return The name of the local file without path
     */
    @Override
    public final String getFileName(String uri) {
        return (null != cache) ? cache.getFileName(uri) : "";
    }

    /**
     * Create a new local target path for the given uri
     *
     * @param uri the uri
     * @return new target path as String
     */
    @Override
    public final String createTargetPath(String uri) {
        // With no cache the path is an empty string, which requestDownload never reaches because
        // it returns early on a null cache.
        return (null != cache) ? cache.createTargetPath(uri) : "";
    }

    /**
     * Starts AudioCacheLoader for the file; the map is replaced only when a LOADED reply names
     * loadingFilename.
     */
    final void loadCache(String filename) {
        if (null == filename || filename.length() <= 0 || null == this.cache) return;

        // A load already running for the same file is not started twice.
        if (filename.equals(this.loadingFilename)) return;


        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.FILENAME", filename);

        this.loading = true;
        this.loadingFilename = filename;

        startService(loaderIntent);

        // Clearing the pending name here stops a later saver reply from loading the same file a
        // second time.
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }

    }

    /**
     * Given a filename, load and switch to it IFF it differs from loadedFilename
     *
     * @param pFilename (String)
     */
    public final void switchCache(String pFilename) {

        // pFilename must not be null; an empty name does nothing.
        if (pFilename.length() <= 0) return;

        if (null == loadedFilename || loadedFilename.length() == 0) {
            loadCache(pFilename);
        } else if (!pFilename.equals(loadedFilename)) {
            this.pendingFilename = pFilename;
            // The current map is saved under its own name before the switch, so changes to the old
            // file are not lost when the new map replaces it.
            saveCache(loadedFilename);
        } else {
            this.pendingFilename = "";
        }
    }


    /**
     * Submit cancellation of the download of the uri
     *
     * @param uri the uri whose download is to be cancelled
     */
    public final void cancelDownload(String uri) {
        // Only a DOWNLOADING item is cancelled; QUEUED and every other state are left alone. The
        // status changes later, when FileDownloader broadcasts CANCELLED.
        if (null == cache || null == uri || uri.length() <= 0) return;
        CacheItem.CacheState status = cache.getStatus(uri);

        if (status == CacheItem.CacheState.QUEUED) {
            //  DO NOT CANCEL
        } else if (status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("guru.sekumpul.lengkap.sekumpul.guru.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.FROM_URI", uri);
            startService(intent);
        }
    }

    /**
     * @param uri String the key
     * @return true if it has been submitted for deletion
     */
    public final boolean deleteCachedFile(String uri) {

        // Returns false, with nothing changed, when downloading is not allowed or the item is not
        // flagged as cached.
        if (null == cache
                || null == uri
                || uri.length() <= 0
                || !CachePreferences.canDownload()
                || !cache.isCached(uri)) {
            return false;
        }


        final String path = cache.getFilePath(uri);
        // An item flagged cached but with no path counts as submitted; the map is left unchanged.
        if (null == path || path.length() <= 0) return true;

        // Deletion of an existing file runs through FileDeleter, and the map and broadcasts are
        // updated in the callback; the true returned below means only that deletion was submitted.
        if (new File(path).exists()) {

            FileDeleter.DeleteCallback callback = new FileDeleter.DeleteCallback() {
                @Override
                public void onResult(boolean deleted) {
                    if (deleted) {
                        // On success the item stays in the map with its cached flag cleared and
                        // status READY, so it can be downloaded again.
                        cache.setAvailable(uri, false);
                        cache.setStatus(uri, CacheItem.CacheState.READY);

                        Intent intent = new Intent();
                        intent.setAction("guru.sekumpul.lengkap.sekumpul.guru.AudioCache.broadcast.DELETED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.FROM_URI", uri);
                        intent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.TO_PATH", path);
                        sendBroadcast(intent);
                    } else {
                        // The failure message is built from a string resource that includes the
                        // path, and sent with the uri in FILE.
                        String message = getString(R.string.unable_to_delete_file, path);

                        Intent intent = new Intent();
                        intent.setAction("guru.sekumpul.lengkap.sekumpul.guru.AudioCache.broadcast.ERROR");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.ERROR_MESSAGE", message);
                        intent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.FILE", uri);
                        sendBroadcast(intent);
                    }
                }
            };
            FileDeleter deleter = new FileDeleter(callback);
            deleter.execute(path);
        } else {
            // If the file is already gone, the flags are cleared at once and no DELETED broadcast
            // is sent.
            cache.setAvailable(uri, false);
            cache.setStatus(uri, CacheItem.CacheState.READY);
        }
        return true;
    }

    /**
     * Shared by loader and saver cancellations; the extra carries the cache filename, not a uri.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("guru.sekumpul.lengkap.sekumpul.guru.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a ServiceBinder built around this service, so they call the
        // AudioCacheHandle methods directly instead of through intents.
        return new ServiceBinder<>(AudioCacheService.this);
    }

    @Override
    public void onCreate() {
        // The map from the field initializer is kept; only a null cache or the AudioCacheMap.EMPTY
        // sentinel is replaced with a fresh map.
        if (null != cache && cache != AudioCacheMap.EMPTY) {
        } else {
            cache = new AudioCacheMap();
        }

        // Connects the map's status changes to a broadcast and the external listener; the loader
        // receiver repeats this for each map it swaps in.
        cache.setStatusListener(new StatusListener() {
            @Override
            public void onStatusChanged(String uri, CacheItem.CacheState state) {
                broadcastStatus(uri, state);
                if (null != listener) listener.onStatusChanged(uri, state);
            }
        });


        // Each receiver is registered only if its field is still null, so a receiver is never
        // registered twice.
        if (null == downloaderReceiver) {

            IntentFilter filter = new IntentFilter("guru.sekumpul.lengkap.sekumpul.guru.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("guru.sekumpul.lengkap.sekumpul.guru.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("guru.sekumpul.lengkap.sekumpul.guru.FileDownloader.broadcast.CANCELLED");
            filter.addAction("guru.sekumpul.lengkap.sekumpul.guru.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (null == saverReceiver) {

            IntentFilter filter = new IntentFilter("guru.sekumpul.lengkap.sekumpul.guru.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("guru.sekumpul.lengkap.sekumpul.guru.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("guru.sekumpul.lengkap.sekumpul.guru.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                registerAppReceiver(saverReceiver, filter);
                // Clears the save state at registration, so no stale savingFilename blocks the
                // first save or matches a reply.
                saving = false;
                savingFilename = "";
            }
        }

        if (null == loaderReceiver) {

            IntentFilter filter = new IntentFilter("guru.sekumpul.lengkap.sekumpul.guru.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("guru.sekumpul.lengkap.sekumpul.guru.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("guru.sekumpul.lengkap.sekumpul.guru.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                registerAppReceiver(loaderReceiver, filter);

                loading = false;
                loadingFilename = "";
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onDestroy() {

        // Receivers are removed first, so no reply can change state while the service is being
        // torn down.
        if (null != downloaderReceiver) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (null != saverReceiver) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;

            saving = false;
            savingFilename = "";
        }

        if (null != loaderReceiver) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loading = false;
            loadingFilename = "";
        }

        // Starts a final save of the current map under loadedFilename; it does nothing if no file
        // was ever loaded. savingFilename was just reset, so the duplicate check can't block it,
        // but its reply is no longer received here.
        saveCache(loadedFilename);

        // After the listener is detached and the map dropped, every getter returns its default and
        // every setter does nothing.
        if (null != this.cache) this.cache.setStatusListener(null);
        this.cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        final String action = intent.getAction();

        // START and SET_ITEM only make sure the service is running; they change nothing.
        if (action.equals("guru.sekumpul.lengkap.sekumpul.guru.AudioCache.action.START")) {
        } else if (action.equals("guru.sekumpul.lengkap.sekumpul.guru.AudioCache.action.SAVE_CACHE")) {

            // A missing or empty FILENAME extra falls back to the package-named default .dat file;
            // the same default is used for LOAD_CACHE.
            String filename = intent.getStringExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.FILENAME");
            if (null == filename || filename.length() == 0)
                filename = "guru.sekumpul.lengkap.sekumpul.guru_cache.dat";

            saveCache(filename);
        } else if (action.equals("guru.sekumpul.lengkap.sekumpul.guru.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.FILENAME");
            if (null == filename || filename.length() == 0)
                filename = "guru.sekumpul.lengkap.sekumpul.guru_cache.dat";
            loadCache(filename);
        } else if (action.equals("guru.sekumpul.lengkap.sekumpul.guru.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("guru.sekumpul.lengkap.sekumpul.guru.AudioCache.action.DOWNLOAD")) {
            boolean overwrite = intent.getBooleanExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.AUTOPLAY", false);
            String uri = intent.getStringExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.FROM_URI");

            // The result is not used; the caller learns the outcome only through status changes
            // and broadcasts.
            requestDownload(uri, overwrite, autoplay);

        } else if (action.equals("guru.sekumpul.lengkap.sekumpul.guru.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.FROM_URI");
            deleteCachedFile(uri);
        }


        // START_NOT_STICKY: if the process is killed, the service is not recreated unless further
        // start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Turns FileDownloader broadcasts into item updates and AudioCache broadcasts; a uri not in
     * the current map, such as one from a map that has since been switched out, is ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // This is a separate if, not part of the chain below; an intent has one action, so at
            // most one branch still runs.
            if ("guru.sekumpul.lengkap.sekumpul.guru.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.FROM_URI");

                if (null != uri && uri.length() > 0 && cache.contains(uri)) {
                    String targetPath = intent.getStringExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.TO_PATH");

                    // DOWNLOADING is set when the downloader reports that it has begun, replacing
                    // the QUEUED state set in requestDownload.
                    cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);

                    Intent downloading = new Intent();
                    downloading.setAction("guru.sekumpul.lengkap.sekumpul.guru.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.FROM_URI", uri);
                    downloading.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.TO_PATH", targetPath);
                    sendBroadcast(downloading);
                }
            }
            
            if ("guru.sekumpul.lengkap.sekumpul.guru.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            
                String uri = intent.getStringExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.FROM_URI");

                if (null != uri && uri.length() > 0 && cache.contains(uri)) {
                    String targetPath = intent.getStringExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.TO_PATH");
                    // Availability is set before the status change, so the status listener already
                    // sees the item as cached.
                    cache.setAvailable(uri, true);

                    cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

                    // AUTOPLAY is passed back unchanged from the request, so the DOWNLOADED
                    // broadcast says whether playback is expected.
                    boolean autoplay = intent.getBooleanExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.AUTOPLAY", false);

                    Intent downloaded = new Intent();
                    downloaded.setAction("guru.sekumpul.lengkap.sekumpul.guru.AudioCache.broadcast.DOWNLOADED");
                    downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                    downloaded.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.FROM_URI", uri);
                    downloaded.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.TO_PATH", targetPath);
                    downloaded.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.AUTOPLAY", autoplay);
                    sendBroadcast(downloaded);
                }

            } else if ("guru.sekumpul.lengkap.sekumpul.guru.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.FROM_URI");

                if (null != uri && uri.length() > 0 && cache.contains(uri)) {

                    // A cancel updates only the status; the STATUS_CHANGE broadcast from the
                    // listener is the only notice.
                    cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
                }
            } else if ("guru.sekumpul.lengkap.sekumpul.guru.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.FROM_URI");

                if (null != uri && uri.length() > 0 && cache.contains(uri)) {

                    // The status changes to ERROR before the error broadcast is sent, so the
                    // STATUS_CHANGE broadcast goes out first.
                    cache.setStatus(uri, CacheItem.CacheState.ERROR);

                    String message = intent.getStringExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.ERROR_MESSAGE");
                    // When the downloader's error carries a message, it is re-broadcast in the
                    // ERROR_MESSAGE extra. Otherwise the generic empty error is sent.
                    if (null != message && message.length() > 0) {

                        Intent error = new Intent();
                        error.setAction("guru.sekumpul.lengkap.sekumpul.guru.AudioCache.broadcast.ERROR");
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.ERROR_MESSAGE", message);
                        sendBroadcast(error);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Applies AudioCacheLoader replies; each outcome acts only when its FILENAME equals
     * loadingFilename, and then clears the load state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("guru.sekumpul.lengkap.sekumpul.guru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.FILENAME");
                // A reply for any other file is ignored, and so is any reply when no load is
                // running, since loadingFilename is then empty.
                if (null != filename && filename.equals(loadingFilename)) {

                    // The loaded map replaces the current one entirely, and loadedFilename now
                    // names the file that switchCache and onDestroy save to.
                    loadedFilename = filename;

                    cache = (AudioCacheMap) intent.getParcelableExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.AUDIO_CACHE");
                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }

                    // The new map has no listener of its own, so the status bridge must be
                    // attached again or its status changes would go unreported.
                    cache.setStatusListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String uri, CacheItem.CacheState state) {
                            broadcastStatus(uri, state);
                            if (null != listener) listener.onStatusChanged(uri, state);
                        }
                    });

                    Intent loaded = new Intent();
                    loaded.setAction("guru.sekumpul.lengkap.sekumpul.guru.AudioCache.broadcast.LOADED");
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    loaded.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.FILENAME", filename);
                    sendBroadcast(loaded);

                    // The load state is cleared only after the LOADED broadcast, so a later
                    // loadCache for this file is accepted again.
                    loading = false;
                    loadingFilename = "";
                }
            } else if ("guru.sekumpul.lengkap.sekumpul.guru.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.FILENAME");
                if (null != filename && filename.equals(loadingFilename)) {

                    // A cancelled load leaves the previous map and loadedFilename in place.
                    broadcastCancelled(filename);

                    loading = false;
                    loadingFilename = "";
                }
            } else if ("guru.sekumpul.lengkap.sekumpul.guru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.FILENAME");
                if (null != filename && filename.equals(loadingFilename)) {

                    // A failed load also keeps the previous map; only the generic error is
                    // broadcast.
                    broadcastError();

                    loading = false;
                    loadingFilename = "";
                }
            }

        }
    }

    /**
     * Applies AudioCacheSaver replies for savingFilename. SAVED, CANCELLED and ERROR each clear
     * the save state and then load any pending file, so a switch goes ahead even if the save
     * fails.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();


            if ("guru.sekumpul.lengkap.sekumpul.guru.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.FILENAME");
                if (null != filename && filename.equals(savingFilename)) {

                    Intent saved = new Intent();
                    saved.setAction("guru.sekumpul.lengkap.sekumpul.guru.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.FILENAME", filename);
                    // SAVED is re-broadcast with the filename before the pending load starts.
                    sendBroadcast(saved);

                    saving = false;
                    savingFilename = "";

                    // loadCache clears pendingFilename itself when it starts that load, so the
                    // reset below only matters when loadCache returns early.
                    if (null != pendingFilename && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("guru.sekumpul.lengkap.sekumpul.guru.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.FILENAME");
                if (null != filename && filename.equals(savingFilename)) {

                    broadcastCancelled(filename);

                    saving = false;
                    savingFilename = "";

                    if (null != pendingFilename && pendingFilename.length() > 0) {
                        // A cancelled save still moves on to the pending file, so the switch is
                        // not held up.
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("guru.sekumpul.lengkap.sekumpul.guru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("guru.sekumpul.lengkap.sekumpul.guru.extra.FILENAME");

                if (null != filename && filename.equals(savingFilename)) {

                    broadcastError();

                    saving = false;
                    savingFilename = "";

                    if (null != pendingFilename && pendingFilename.length() > 0) {
                        // After an error the pending file is still loaded, even though the old map
                        // may not have been written.
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

        }
    }
}
