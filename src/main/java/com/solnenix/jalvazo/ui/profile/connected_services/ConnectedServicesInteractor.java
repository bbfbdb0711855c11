/*
 * Fetches the user's connected services for an account in the background and reports the outcome
 * to one listener on the main thread. loadServices cancels any unfinished fetch before starting a
 * new one, and a cancelled task never reaches the listener, because AsyncTask runs onCancelled
 * instead of onPostExecute. The task holds its interactor only weakly and drops the result if the
 * interactor has been collected. setListener must be called before a fetch completes, since the
 * callbacks use the listener without a null check.
 */
package com.solnenix.jalvazo.ui.profile.connected_services;

import util.Logger;

import android.content.Context;
import android.os.AsyncTask;

import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZoWeb;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.UserConnection;

import java.lang.ref.WeakReference;
import java.security.cert.CertificateException;
import java.util.List;

import base.BaseInteractor;

public class ConnectedServicesInteractor extends BaseInteractor implements ConnectedServicesView {
    private ConnectedServicesListener listener;

    private FetchServicesTask task;

    ConnectedServicesInteractor(final Context context) {
        super(context);
    }

    /**
     * Static, with a WeakReference to the interactor, so a running task does not keep the
     * interactor reachable.
     */
    private static final class FetchServicesTask extends AsyncTask<Void, Void, RequestResult<List<UserConnection>>> {
        private final WeakReference<ConnectedServicesInteractor> hostRef;
        private final AccountVO account;

        FetchServicesTask(final AccountVO account, final ConnectedServicesInteractor interactor) {
            this.account = account;
            hostRef = new WeakReference<>(interactor);
        }

        @Override
        protected RequestResult<List<UserConnection>> doInBackground(final Void... voids) {
            final Context context = hostRef.get().getContext();
            RequestResult<List<UserConnection>> result;
            try {
                result = JalvaZoWeb.User.getConnections(context, ApiClientFactory.getInstance(context).getDefaultRequestFactory(), account);
            } catch (CertificateException e) {
                // A certificate failure becomes a failed RequestResult, so onPostExecute sees it
                // through result.exception like any other request error.
                result = new RequestResult<>(e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(final RequestResult<List<UserConnection>> result) {
            final ConnectedServicesInteractor interactor = hostRef.get();
            if (interactor == null) {
                return;
            }

            // A result with no exception but a null list also counts as a failure. An empty list
            // passes, and the listener handles it.
            if (result.exception != null || result.result == null) {
                Logger.logError("ConnectedServicesInteractor", "Failed to get connected services", result.exception);
                interactor.listener.onLoadFailed();
                return;
            }
            Logger.log("ConnectedServicesInteractor", "Fetched connected services");
            interactor.listener.onServicesLoaded(result.result);
        }
    }

    private void cancelTask() {
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
    }

    private void startFetch(final AccountVO account) {
        task = new FetchServicesTask(account, this);
        // THREAD_POOL_EXECUTOR runs the fetch in parallel with other AsyncTasks instead of queuing
        // it on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void setListener(final ConnectedServicesListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadServices(final AccountVO account) {
        // Cancelling first keeps a slow earlier fetch from delivering stale results after a retry.
        cancelTask();
        startFetch(account);
    }

}
