/*
 * E-mail opt-in screen built on the platform Fragment. Each of the two buttons calls
 * presenter.onSubscribeChosen, with true or false. The presenter answers through
 * setProgressVisible, showSuccess and showError. It is started in onResume and stopped in onPause,
 * so setPresenter must have been called before the fragment resumes.
 */
package newsupdates;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.solnenix.jalvazo.R;

/**
 * Asks whether the user wants news and updates by e-mail. Either answer is sent to the presenter;
 * once it is stored the screen closes.
 */
public final class NewsAndUpdatesFragment extends Fragment implements SubscriptionView {

    /**
     * Every click path and lifecycle path uses it without a null check.
     */
    private SubscriptionPresenter presenter;

    private View progressView;
    private View yesButton;
    private View noButton;

    public static NewsAndUpdatesFragment newInstance() {
        return new NewsAndUpdatesFragment();
    }

    @Override
    public void setPresenter(SubscriptionPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news_and_updates, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressView = view.findViewById(R.id.news_and_updates_progress);
        yesButton = view.findViewById(R.id.news_and_updates_yes);
        noButton = view.findViewById(R.id.news_and_updates_no);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onSubscribeChosen(true);
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onSubscribeChosen(false);
            }
        });
        // The screen starts with progress hidden and both buttons enabled.
        setProgressVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity wires the presenter in its onCreate, before the fragment resumes.
        presenter.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.stop();
    }

    @Override
    public void setProgressVisible(boolean visible) {
        progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
        // While progress shows, both buttons are disabled, so a second answer cannot be sent while
        // one is in flight.
        yesButton.setEnabled(!visible);
        noButton.setEnabled(!visible);
    }

    @Override
    public void showSuccess() {
        Activity activity = getActivity();
        // getActivity is null once the fragment is detached. The isFinishing check avoids
        // finishing twice.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    @Override
    public void showError() {
        Activity activity = getActivity();
        // The toast is skipped when detached. The buttons stay disabled until the presenter calls
        // setProgressVisible(false).
        if (activity != null) {
            Toast.makeText(activity, R.string.news_and_updates_error, Toast.LENGTH_LONG).show();
        }
    }
}
