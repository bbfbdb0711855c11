/*
 * Two switches bound to a presenter handed in through setPresenter; start runs on every resume and
 * stop on every pause. The presenter pushes state back with setLoading, showSubscriptions and
 * showError. One shared listener forwards user toggles, and it is attached only inside
 * showSubscriptions, so the switches report nothing until the first state has been shown.
 */
package emailsubscriptions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.solnenix.jalvazo.R;

/**
 * Two switches, news and promotions; each user toggle is sent to the presenter at once.
 */
public final class EmailSubscriptionsFragment extends Fragment implements EmailSubscriptionsView {

    /**
     * Must be set before resume; start, stop and the shared listener all dereference it.
     */
    private BasePresenter presenter;

    private View progressView;
    private CompoundButton newsSwitch;
    private CompoundButton promotionsSwitch;

    /**
     * Shared by both switches; any button other than newsSwitch is taken to be promotions, which
     * holds because it is attached to these two only.
     */
    private final CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            if (button == newsSwitch) presenter.onNewsChanged(isChecked);
            else presenter.onPromotionsChanged(isChecked);
        }
    };

    public static EmailSubscriptionsFragment newInstance() {
        return new EmailSubscriptionsFragment();
    }

    @Override
    public void setPresenter(Object presenter) {
        // Any object that is not this package's BasePresenter makes the cast throw
        // ClassCastException.
        this.presenter = (BasePresenter) presenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_email_subscriptions, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressView = view.findViewById(R.id.email_subscriptions_progress);
        newsSwitch = (CompoundButton) view.findViewById(R.id.email_subscriptions_news);
        // No listener is attached here; showSubscriptions attaches it after setting the first
        // values.
        promotionsSwitch = (CompoundButton) view.findViewById(R.id.email_subscriptions_promotions);
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with start in onResume, so each resume and pause gives exactly one start and one
        // stop.
        presenter.stop();
    }

    @Override
    public void setLoading(boolean loading) {
        progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
        // Both switches are disabled while loading, so the user cannot toggle one while a request
        // is running.
        newsSwitch.setEnabled(!loading);
        promotionsSwitch.setEnabled(!loading);
    }

    @Override
    public void showSubscriptions(Boolean news, Boolean promotions) {
        // Set without the listener, so showing the state sends nothing back.
        newsSwitch.setOnCheckedChangeListener(null);
        promotionsSwitch.setOnCheckedChangeListener(null);
        // Boolean.TRUE.equals turns null and false into unchecked; e.g. news null and promotions
        // true leave news off and promotions on.
        newsSwitch.setChecked(Boolean.TRUE.equals(news));
        promotionsSwitch.setChecked(Boolean.TRUE.equals(promotions));
        newsSwitch.setOnCheckedChangeListener(listener);
        promotionsSwitch.setOnCheckedChangeListener(listener);
    }

    @Override
    public void showError() {
        // Only a toast is shown; the switches keep the state they had.
        Toast.makeText(requireContext(), R.string.error_generic_request_failed, Toast.LENGTH_LONG).show();
    }
}
