package com.mivorio.dev528355.app507036;

import java.util.HashSet;
import java.util.Set;

/**
 * Stands in for the in-app billing service. It answers unpaid: no SKU is bought unless a test sets
 * a purchase itself (setPurchased); nothing in the app does.
 */
public final class Billing {
	private static final Set<String> purchased = new HashSet<String>();

	private Billing() {
	}

	public static synchronized boolean isPurchased(String sku) {
		return purchased.contains(sku);
	}

	public static synchronized void setPurchased(String sku, boolean bought) {
		if (bought) {
			purchased.add(sku);
		} else {
			purchased.remove(sku);
		}
	}
}
