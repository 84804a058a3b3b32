package com.mivorio.dev528355.app507036;

import android.util.Log;

/**
 * Stands in for the analytics service: events are written to the log, nothing is sent.
 */
public final class Analytics {
	private Analytics() {
	}

	public static void logEvent(String category, String action, String label) {
		Log.d("Analytics", category + "/" + action + "/" + label);
	}
}
