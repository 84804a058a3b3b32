/*
 * Reads the tags of one bundled asset into a TrackInfo in doInBackground; onPostExecute passes
 * whatever TrackInfo it receives, null included, to the listener.
 */
package com.mivorio.dev528355.app507036;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of a bundled asset, given as the descriptor AssetManager.openFd returned. The
 * descriptor is closed when done.
 */
public class AssetInfoTask extends TrackInfoTask<TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(Object... params) {
        // params[0] must be an AssetFileDescriptor; anything else throws ClassCastException before
        // the try.
        AssetFileDescriptor afd = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit the retriever to this asset's bytes inside the file the
            // descriptor opens.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to do with it
            }
            try {
                afd.close();
            } catch (IOException e) {
                // nothing left to do with it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
