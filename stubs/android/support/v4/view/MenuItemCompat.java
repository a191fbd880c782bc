// Stand-in for the support library's MenuItemCompat: b() expands a menu item's collapsible action
// view (a progress spinner, as the item's menu declares it) and a() collapses it again.
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {
    private MenuItemCompat() {
    }

    /** Collapses the item's action view; the item shows as a plain action again. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    /** Expands the item's action view in place of the item. */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
