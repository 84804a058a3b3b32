/*
 * A single-method interface, so screens can pass a lambda or method reference.
 */
package com.mivorio.dev528355.app507036;

/**
 * Receives the tags read by an AssetInfoTask or FileInfoTask, on the main thread. The info is null
 * when the track couldn't be read. A cancelled task calls nothing.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
