package guru.sekumpul.lengkap.sekumpul.guru;

import android.os.AsyncTask;

/**
 * A background task that fetches what the track-info dialog shows: a live stream's status
 * ({@link LoadCallbacks}) or a file's tags ({@link AssetInfoTask}, {@link AudioInfoTask}). The
 * player screens keep the running one in a field and cancel it through this type.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
