package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

/**
 * Stands in for an obfuscated Support Library name (LocalBroadcastManager) that no package serves.
 * Hands on to the real LocalBroadcastManager: a(Context) is getInstance, a(Intent) sendBroadcast.
 */
public final class c {
	private final LocalBroadcastManager manager;

	private c(LocalBroadcastManager manager) {
		this.manager = manager;
	}

	public static c a(Context context) {
		return new c(LocalBroadcastManager.getInstance(context));
	}

	public boolean a(Intent intent) {
		return manager.sendBroadcast(intent);
	}
}
