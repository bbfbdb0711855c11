/*
 * Subclasses supply doInBackground. This base class only delivers the RequestResult it returns to
 * the callback on the main thread.
 */
package com.solnenix.jalvazo.client;

import android.os.AsyncTask;

/**
 * Runs a request in the background and hands its result to the callback on the main thread. A
 * cancelled task does not call back.
 */
public abstract class RequestCallbackTask extends AsyncTask<Object, Void, RequestResult> {

    public interface ResultCallback {
        void onResult(RequestResult result);
    }

    private final ResultCallback resultCallback;

    protected RequestCallbackTask(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    protected void onPostExecute(RequestResult result) {
        // A null callback is allowed and drops the result. AsyncTask does not call onPostExecute
        // after a cancel, which is why a cancelled task stays silent.
        if (resultCallback != null) {
            resultCallback.onResult(result);
        }
    }
}
