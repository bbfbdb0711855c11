/*
 * Runs a request supplied by a subclass on a background thread and drives a three-child view from
 * its result. onViewCreated starts the first load when an account exists and wires the retry
 * button to cancel any running load and start a new one. onDestroy also cancels. When the task
 * finishes, an error shows the error child, with a dialog for certificate failures. A non-null
 * list that differs from the one kept in items replaces it and is handed to onItemsLoaded.
 */
package app.landing.ui;

import app.util.NetworkUtils;
import util.Preconditions;
import app.util.ViewUtils;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ViewAnimator;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.ui.BaseActivity;
import com.solnenix.jalvazo.ui.MessageDialogFragment;
import com.solnenix.jalvazo.ui.store.ArgsFragment;

import java.security.cert.CertificateException;
import java.util.List;

/**
 * Loads a list on a background thread and switches stateAnimator between children: 0 before a
 * retry, 1 on error, 2 (the list) from showList.
 */
public abstract class BaseListFragment<T> extends ArgsFragment {
    /**
     * Last list passed to onItemsLoaded; each new result is compared with it so an equal list is
     * not rendered again.
     */
    private List<T> items;
    private ViewAnimator stateAnimator;
    private LoadTask loadTask;

    private void cancelLoad() {
        // Only unfinished tasks are cancelled; cancel(true) may interrupt the fetch, and AsyncTask
        // does not call onPostExecute for a cancelled task.
        if (this.loadTask != null && this.loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.loadTask.cancel(true);
        }
    }

    private void startLoad(AccountVO account) {
        // No task starts while the fragment has no activity, because the task holds the activity
        // to check whether it is finishing.
        if (getBaseActivity() != null) {
            this.loadTask = new LoadTask(getBaseActivity());
            // The thread pool executor lets this load run alongside other AsyncTasks instead of
            // queuing behind them on the serial executor.
            this.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    protected abstract RequestResult fetchResult();

    /**
     * Subclasses override this to render the list; this default just shows the list child.
     */
    protected void onItemsLoaded(List<T> cls) {
        showList();
    }

    protected void showError() {
        ViewUtils.setDisplayedChildIfChanged(stateAnimator, 1);
    }

    protected void showList() {
        ViewUtils.setDisplayedChildIfChanged(stateAnimator, 2);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelLoad();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.stateAnimator = (ViewAnimator) view.findViewById(R.id.state_animator);
        ((View) Preconditions.requireNonNull(view.findViewById(R.id.retry_button))).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BaseListFragment.this.getAccount() != null) {
                    // Retry shows child 0 first, then replaces any running task so that only one
                    // load delivers a result.
                    ViewUtils.setDisplayedChildIfChanged(stateAnimator, 0);
                    cancelLoad();
                    startLoad(BaseListFragment.this.getAccount());
                }
            }
        });
        if (getAccount() != null) {
            startLoad(getAccount());
        }
    }

    private class LoadTask extends AsyncTask {
        private final BaseActivity activity;

        LoadTask(BaseActivity activity) {
            this.activity = activity;
        }

        protected RequestResult fetch(Void... params) {
            return BaseListFragment.this.fetchResult();
        }

        protected void handleResult(RequestResult result) {
            // Results that arrive after the activity began finishing are dropped.
            if (!this.activity.isFinishing()) {
                if (result.exception != null) {
                    // Only certificate errors get a dialog; every error shows the error child.
                    if (result.exception instanceof CertificateException) {
                        MessageDialogFragment.show(this.activity, BaseListFragment.this.getText(NetworkUtils.getErrorStringRes(result.exception, false)));
                    }
                    BaseListFragment.this.showError();
                    return;
                }
                List newItems = (List) result.result;
                // A null list, or one equal to the last, skips onItemsLoaded, so the animator
                // keeps whichever child it was showing.
                if (newItems != null && !newItems.equals(BaseListFragment.this.items)) {
                    BaseListFragment.this.items = newItems;
                    BaseListFragment.this.onItemsLoaded(BaseListFragment.this.items);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] objArr) {
            return fetch((Void[]) objArr);
        }

        @Override
        protected void onPostExecute(Object obj) {
            handleResult((RequestResult) obj);
        }
    }
}
