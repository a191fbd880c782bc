package guru.sekumpul.lengkap.sekumpul.guru;

import android.net.Uri;

/** Builds the URIs that links hand to other apps. */
final class UriIntentBuilder {
    private UriIntentBuilder() {
    }

    /** The URI to hand on for a link; the link's kind code leaves it as it is. */
    static Uri buildUri(Uri uri, int kind) {
        return uri;
    }

    /** The URI a browser gets for a remote link: its scheme in lower case. */
    static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
