package com.mivorio.dev528355.app507036;

import android.os.AsyncTask;

/**
 * A track-info lookup running in the background: a screen keeps the running one (StreamInfoTask,
 * AssetInfoTask or FileInfoTask) in one field so it can cancel it when the dialog goes away.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
