/*
 * Stand-in for android.support.v4.content.c, the obfuscated name under which some playlist managers
 * use the Support Library's LocalBroadcastManager. No package serves this name; each member hands on
 * to the real LocalBroadcastManager.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class c {
	private final LocalBroadcastManager manager;

	private c(LocalBroadcastManager manager) {
		this.manager = manager;
	}

	/** LocalBroadcastManager.getInstance. */
	public static c a(Context context) {
		return new c(LocalBroadcastManager.getInstance(context));
	}

	/** LocalBroadcastManager.sendBroadcast. */
	public boolean a(Intent intent) {
		return manager.sendBroadcast(intent);
	}
}
