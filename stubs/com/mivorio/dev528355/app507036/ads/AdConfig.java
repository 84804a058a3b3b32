package com.mivorio.dev528355.app507036.ads;

/**
 * Stands in for the ad service's request settings; the placeholder ads have one kind only.
 */
public final class AdConfig {
	public static final AdConfig DEFAULT = new AdConfig();

	private AdConfig() {
	}
}
