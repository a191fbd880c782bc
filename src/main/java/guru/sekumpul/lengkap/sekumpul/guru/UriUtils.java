package guru.sekumpul.lengkap.sekumpul.guru;

import android.net.Uri;

/** Reads links: their kind and how they are shown to the user. */
final class UriUtils {
    /** Pages that ship with the app. */
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private UriUtils() {
    }

    /** A link to a screen of this app: andromo://ScreenClass/page. */
    static boolean isAppLink(Uri uri) {
        return "andromo".equals(uri.getScheme());
    }

    static boolean isLocalUri(Uri uri) {
        return "file".equals(uri.getScheme());
    }

    /** The link as a person reads it, escapes decoded. */
    static String getDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A local page's address without the app's asset folder. */
    static String formatForDisplay(String text) {
        return text.startsWith(ASSET_PREFIX) ? text.substring(ASSET_PREFIX.length()) : text;
    }

    /** A tel: link as a dialer takes it, its number escaped ('#' and all). */
    static Uri toDialUri(Uri uri) {
        return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
    }
}
