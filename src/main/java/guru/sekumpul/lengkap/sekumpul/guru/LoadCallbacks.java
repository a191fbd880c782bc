package guru.sekumpul.lengkap.sekumpul.guru;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from the status page of its server: "/7.html" on the stream's host
 * and port, whose body is "current listeners,online,peak listeners,max listeners,unique
 * listeners,bitrate,current title". Executed with the stream's URI.
 */
final class LoadCallbacks extends TrackInfoTask<String, ResolvedTrack> {

    interface LoadListener {
        /** On the main thread: the status, or null when it could not be read. */
        void onTrackResolved(ResolvedTrack track);

        /**
         * On the task's thread, before onTrackResolved(null): the stream's URI and -1 when the
         * page could not be fetched, -3 when it held no status.
         */
        default void onLoadError(String uri, int code) {
        }

        /** On the main thread, instead of onTrackResolved, once a cancelled task has stopped. */
        default void onHttpTaskCancelled() {
        }
    }

    private final LoadListener listener;

    LoadCallbacks(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ResolvedTrack doInBackground(String... uris) {
        String uri = uris[0];
        String page;
        try {
            page = fetch(new URL(new URL(uri), "/7.html"));
        } catch (IOException e) {
            return fail(uri, -1);
        }
        // The title is last and may hold commas.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length == 7) {
            try {
                return new ResolvedTrack(number(fields[1]), number(fields[0]), number(fields[4]),
                        number(fields[2]), number(fields[3]), number(fields[5]), fields[6].trim());
            } catch (NumberFormatException e) {
                // not a status page
            }
        }
        return fail(uri, -3);
    }

    private ResolvedTrack fail(String uri, int code) {
        if (!isCancelled())
            listener.onLoadError(uri, code);
        return null;
    }

    private static int number(String field) {
        return Integer.parseInt(field.trim());
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Stream servers answer clients that don't name a browser with the audio, not the page.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // Bounded, so that a cancelled read ends and frees the tasks' shared thread.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                page.write(buffer, 0, n);
            return page.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(ResolvedTrack track) {
        listener.onTrackResolved(track);
    }

    @Override
    protected void onCancelled() {
        listener.onHttpTaskCancelled();
    }
}
