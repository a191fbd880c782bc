/*
 * Reads an asset's audio tags with MediaMetadataRetriever in doInBackground and hands the
 * TrackInfo, or null if unreadable, to the callback in onPostExecute; cancellation calls
 * onAudioInfoTaskCancelled instead.
 */
package guru.sekumpul.lengkap.sekumpul.guru;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads the tags of an asset file, executed with its descriptor, which it closes. */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit the retriever to this asset's slice of the file; only the
            // first descriptor passed is used.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(),
                    files[0].getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null; // not a readable audio file
        } finally {
            // Runs on success and on failure; the descriptor is closed here, so the caller must
            // not reuse it.
            try {
                retriever.release();
                files[0].close();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    @Override
    protected void onCancelled() {
        callback.onAudioInfoTaskCancelled();
    }
}
