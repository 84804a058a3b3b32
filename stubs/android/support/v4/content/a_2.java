package android.support.v4.content;

import android.content.Context;

/**
 * Stands in for an obfuscated Support Library name (the permission check of ContextCompat) that no
 * package serves. Hands on to the real ContextCompat.
 */
public final class a_2 {
	private a_2() {
	}

	public static int checkSelfPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission);
	}
}
