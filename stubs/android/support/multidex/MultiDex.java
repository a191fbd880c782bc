// Stand-in for the support library's MultiDex: the platform loads every dex file itself, so
// installing is a no-op here.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
