// Stand-in for the support library's MenuItemCompat: expandActionView() expands a menu item's
// collapsible action view (a progress spinner, as the item's menu declares it) and
// collapseActionView() collapses it again.
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {
    private MenuItemCompat() {
    }

    /** Collapses the item's action view; the item shows as a plain action again. */
    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }

    /** Expands the item's action view in place of the item. */
    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }
}
