package guru.sekumpul.lengkap.sekumpul.guru;

import android.preference.PreferenceManager;

/**
 * The audio cache's setting, kept in the app's default shared preferences.
 */
public final class CachePreferences {

    /**
     * Key of the setting that allows downloads into the cache; it is on until set off.
     */
    static final String CAN_DOWNLOAD = "cache_can_download";

    private CachePreferences() {
    }

    public static boolean canDownload() {
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext())
                .getBoolean(CAN_DOWNLOAD, true);
    }
}
