/*
 * Deletes one user connection for an account on a background thread and reports success or failure
 * to one listener on the main thread. deleteConnection cancels any unfinished delete before
 * starting a new one, and a cancelled task never calls the listener, because AsyncTask runs
 * onCancelled instead of onPostExecute. The task keeps only a weak reference to the interactor and
 * returns just the request's exception, where null means success. The listener must be set before
 * a delete completes.
 */
package com.solnenix.jalvazo.ui.profile.connected_services.connected_service_details;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZoWeb;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.UserConnection;

import java.lang.ref.WeakReference;
import java.security.cert.CertificateException;

import base.BaseInteractor;

public class ConnectedServiceDetailsInteractor extends BaseInteractor
        implements ConnectedServiceDetailsView {

    private ConnectedServiceDetailsListener listener;
    private DeleteConnectionTask task;

    public ConnectedServiceDetailsInteractor(final Context context) {
        super(context);
    }

    /**
     * The result type is the Exception itself, because only whether the request failed is needed,
     * not a response body.
     */
    private static final class DeleteConnectionTask extends AsyncTask<Void, Void, Exception> {
        private final WeakReference<ConnectedServiceDetailsInteractor> hostRef;
        private final AccountVO account;
        private final UserConnection connection;

        DeleteConnectionTask(final ConnectedServiceDetailsInteractor interactor,
                             final AccountVO account, final UserConnection connection) {
            hostRef = new WeakReference<>(interactor);
            this.account = account;
            this.connection = connection;
        }

        @Override
        protected Exception doInBackground(final Void... args) {
            final Context context = hostRef.get().getContext();
            RequestResult<?> result;

            try {
                result = JalvaZoWeb.User.deleteConnectionById(
                        context,
                        ApiClientFactory.getInstance(context).getDefaultRequestFactory(),
                        account,
                        connection.getId());
            } catch (CertificateException e) {
                // A certificate failure is wrapped like any other request error, so it reaches
                // onPostExecute as a non-null exception.
                result = new RequestResult<>(e);
            }

            return result.exception;
        }

        @Override
        protected void onPostExecute(final Exception exception) {
            final ConnectedServiceDetailsInteractor interactor = hostRef.get();
            // If the interactor has been collected, the outcome is dropped and no listener is
            // called.
            if (interactor == null) {
                return;
            }
            if (exception != null) {
                Log.d("ConnectedServiceDetailsInteractor", "Failed to delete user connection", exception);
                interactor.listener.onDeleteFailed();
                return;
            }

            Log.d("ConnectedServiceDetailsInteractor", "Did delete user connection");
            interactor.listener.onDeleted();
        }
    }

    private void cancelTask() {
        // Passing true to cancel interrupts the worker thread if the request is already running.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
    }

    private void startDelete(final AccountVO account, final UserConnection connection) {
        task = new DeleteConnectionTask(this, account, connection);
        // Runs on the shared thread pool instead of the default serial executor, so the delete
        // does not wait behind other AsyncTasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void deleteConnection(final AccountVO account, final UserConnection connection) {
        cancelTask();
        startDelete(account, connection);
    }

    @Override
    public void setListener(final ConnectedServiceDetailsListener listener) {
        this.listener = listener;
    }

}
