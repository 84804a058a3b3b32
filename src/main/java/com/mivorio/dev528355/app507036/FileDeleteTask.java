/*
 * Deletes a set of paths on a background thread and hands one boolean to an optional callback on
 * the main thread.
 */
package com.mivorio.dev528355.app507036;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports true when every one is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onFileDeleted(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            File file = new File(path);
            // A path counts as failed only when delete() returns false and the file still exists,
            // so a path that was never there leaves the result true; an empty path list also gives
            // true.
            if (!file.delete() && file.exists()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null callback is allowed; the result is then dropped.
        if (callback != null) {
            callback.onFileDeleted(result);
        }
    }
}
