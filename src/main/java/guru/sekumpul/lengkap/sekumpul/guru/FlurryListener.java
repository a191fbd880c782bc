package guru.sekumpul.lengkap.sekumpul.guru;

import android.util.Log;

/**
 * Listens to the analytics agent that AndromoApplication starts.
 */
public class FlurryListener implements com.flurry.android.FlurryAgentListener {
    private static final String TAG = "FlurryListener";

    @Override
    public void onSessionStarted() {
        Log.d(TAG, "Analytics session started");
    }
}
