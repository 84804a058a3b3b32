package com.mivorio.dev528355.app507036;

/**
 * Stands in for the ad service's holder of a loaded ad; the placeholder ads of AdLoader need none.
 */
public final class AdHolder {
}
