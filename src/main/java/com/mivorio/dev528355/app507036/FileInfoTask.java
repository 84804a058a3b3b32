/*
 * Reads a track's tags off the main thread with MediaMetadataRetriever and hands a TrackInfo, or
 * null on failure, to the listener on the main thread. The retriever is released on every path.
 */
package com.mivorio.dev528355.app507036;

import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of a track that isn't an asset, given by its path or URI (a file, or a remote
 * file that MediaMetadataRetriever reads over the network).
 */
public class FileInfoTask extends TrackInfoTask<TrackInfo> {
    private final TrackInfoListener listener;

    public FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // params[0] must be a String; any other type throws ClassCastException, which as a
            // RuntimeException also ends in null.
            retriever.setDataSource((String) params[0]);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // release() declares IOException with this SDK, hence the nested catch.
                retriever.release();
            } catch (IOException e) {
                // nothing left to do with it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // The listener must accept null, which stands for any failure to read the source.
        listener.onTrackInfo(trackInfo);
    }
}
