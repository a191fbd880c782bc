// Stand-in for the ad network's manager: it only records that ads were set up; no ad is loaded
// or shown.
package guru.sekumpul.lengkap.sekumpul.guru;

public final class AdManager {
    static boolean initialized;

    private AdManager() {
    }

    public static void initialize() {
        initialized = true;
    }

    public static void resume() {
    }
}
