package guru.sekumpul.lengkap.sekumpul.guru;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP into the file TO_PATH, one request at a time on its worker
 * thread. It sends the Accept header ACCEPT_HEADER, refuses the UNACCEPTABLE_MIME_TYPES, keeps an
 * existing file unless OVERWRITE, and broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR
 * (with ERROR_MESSAGE), each carrying the request's extras. The action CANCEL stops the download
 * of its FROM_URI.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "guru.sekumpul.lengkap.sekumpul.guru.extra.";
    private static final String BROADCAST = "guru.sekumpul.lengkap.sekumpul.guru.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "guru.sekumpul.lengkap.sekumpul.guru.FileDownloader.action.CANCEL";

    /**
     * Uris whose download is to stop: marked at once, cleared when the cancel request's own turn
     * comes on the worker thread, after the download it stopped.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(uri);
            return;
        }
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            broadcast("DOWNLOADED", intent, null);
            return;
        }
        broadcast("DOWNLOADING", intent, null);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (null != accept) connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            if (code / 100 != 2) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

            String type = connection.getContentType();
            String mimeType = (null == type) ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (null != unacceptable && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType);
            }

            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    if (cancelled.contains(uri)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                }
            }
            if (stopped) {
                target.delete();
                broadcast("CANCELLED", intent, null);
            } else {
                broadcast("DOWNLOADED", intent, null);
            }
        } catch (IOException e) {
            target.delete();
            broadcast("ERROR", intent, e.getMessage());
        } finally {
            if (null != connection) connection.disconnect();
        }
    }

    private void broadcast(String what, Intent request, String message) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (null != message) intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
