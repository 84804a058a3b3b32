package com.mivorio.dev528355.app507036;

import android.os.AsyncTask;

/**
 * A track-info lookup running in the background: a screen keeps the running one (StreamInfoTask,
 * AssetInfoTask or FileInfoTask) in one field so it can cancel it when the dialog goes away. Its
 * parameter is taken as Object, so a screen may also start the task through that field.
 */
public abstract class TrackInfoTask<Result> extends AsyncTask<Object, Void, Result> {
}
