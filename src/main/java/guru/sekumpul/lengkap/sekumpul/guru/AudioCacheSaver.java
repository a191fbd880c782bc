package guru.sekumpul.lengkap.sekumpul.guru;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap of AUDIO_CACHE as JSON to the app's file FILENAME on its worker thread,
 * and broadcasts SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "guru.sekumpul.lengkap.sekumpul.guru.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
        String result = "SAVED";
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            out.write(map.toJson().getBytes("UTF-8"));
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent saved = new Intent("guru.sekumpul.lengkap.sekumpul.guru.AudioCacheSaver.broadcast." + result);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA + "FILENAME", filename);
        sendBroadcast(saved);
    }
}
