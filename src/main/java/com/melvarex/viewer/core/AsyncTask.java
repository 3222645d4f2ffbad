package com.melvarex.viewer.core;

/**
 * The viewer's own AsyncTask: work in doInBackground off the UI thread, result delivered to
 * onPostExecute on the UI thread. It is the platform task under the viewer's package name, so the
 * viewer code reads it unqualified.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
