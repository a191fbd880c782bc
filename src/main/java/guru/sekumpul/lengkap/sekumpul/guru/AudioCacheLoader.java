package guru.sekumpul.lengkap.sekumpul.guru;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the AudioCacheMap saved in the app's file FILENAME on its worker thread and broadcasts
 * LOADED with it as AUDIO_CACHE, or ERROR, with the FILENAME. A file not saved yet loads as an
 * empty map.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "guru.sekumpul.lengkap.sekumpul.guru.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        Intent loaded = new Intent("guru.sekumpul.lengkap.sekumpul.guru.AudioCacheLoader.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra(EXTRA + "FILENAME", filename);
        try (InputStream in = openFileInput(filename)) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                text.write(buffer, 0, count);
            }
            loaded.putExtra(EXTRA + "AUDIO_CACHE", AudioCacheMap.fromJson(text.toString("UTF-8")));
        } catch (FileNotFoundException e) {
            loaded.putExtra(EXTRA + "AUDIO_CACHE", new AudioCacheMap());
        } catch (IOException | JSONException e) {
            loaded.setAction("guru.sekumpul.lengkap.sekumpul.guru.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(loaded);
    }
}
