package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stands in for an obfuscated Support Library name (menu item helper) that no package serves.
 * Hands on to the real MenuItemCompat: b shows the item's action view (the refresh progress), a
 * hides it again.
 */
public final class g {
	private g() {
	}

	public static boolean a(MenuItem item) {
		return MenuItemCompat.collapseActionView(item);
	}

	public static boolean b(MenuItem item) {
		return MenuItemCompat.expandActionView(item);
	}
}
