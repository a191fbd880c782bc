package guru.sekumpul.lengkap.sekumpul.guru;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells the audio cache which network the device is on, through the application's context. */
final class NetworkChecker {
    private NetworkChecker() {
    }

    /** Whether the device is connected over Wi-Fi. */
    static boolean isWifiAvailable() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Whether downloads can run now: a network is connected (the cache service checks its own setting). */
    static boolean isDownloadAllowed() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    private static NetworkInfo activeNetwork() {
        Context context = AndromoApplication.getAppContext();
        ConnectivityManager manager = (context != null)
                ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }
}
