package guru.sekumpul.lengkap.sekumpul.guru;

import java.util.Locale;

/** Shows a playback time. */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as minutes and seconds, "m:ss": 0 gives "0:00", 61000 gives "1:01". */
    static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
