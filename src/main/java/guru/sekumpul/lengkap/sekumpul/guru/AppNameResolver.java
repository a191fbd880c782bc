package guru.sekumpul.lengkap.sekumpul.guru;

import android.content.Context;

/** Finds the app's name. */
final class AppNameResolver {
    private AppNameResolver() {
    }

    /** The string resource id of the app's name, as the manifest labels the application. */
    static int resolve(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name from the string resource id that resolve(Context) gave. */
    static String getAppName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
