package com.mivorio.dev455392.app1067059;

import android.os.AsyncTask;

/**
 * The common base of the track-info lookups behind dialog 3. A page keeps the running lookup
 * and cancels it with cancel(true) when the dialog is dismissed; a cancelled lookup calls back
 * nothing. The result reaches the caller on the main thread.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
