package com.mivorio.dev528355.app507036;

/**
 * Stands in for the ad service's pending ad request; AdLoader's placeholder ads load at once.
 */
public final class AdLoaderTask {
}
