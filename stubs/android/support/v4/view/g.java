/*
 * Stand-in for the support library's menu-item helper that the app calls under its shrunk name
 * android.support.v4.view.g: b shows an indeterminate progress in place of a menu item (the
 * refresh action), a takes it away again.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    public static void b(MenuItem item) {
        item.setActionView(com.EvteVex.R.layout.menu_item_progress);
    }
}
