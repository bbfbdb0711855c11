/*
 * Shows the change password screen and forwards its one button to the presenter, which
 * setPresenter hands in before use. The presenter is started in onResume and stopped in onPause,
 * so it pushes loading, success and error states only while the fragment is in the foreground.
 * While loading, the progress view shows and the button is disabled, so a tap cannot start a
 * second request.
 */
package changepassword;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.solnenix.jalvazo.R;

/**
 * Offers to send a password reset mail for the account, and tells when it was sent or failed.
 */
public final class ChangePasswordFragment extends Fragment implements PresenterView {

    /**
     * Set through setPresenter, and dereferenced by the click listener and both lifecycle
     * callbacks, so it must be set before onResume runs.
     */
    private Presenter presenter;

    private View progressView;
    private View changeButton;

    public static ChangePasswordFragment newInstance() {
        return new ChangePasswordFragment();
    }

    @Override
    public void setPresenter(Object presenter) {
        // The cast throws ClassCastException when the object is not this package's Presenter.
        this.presenter = (Presenter) presenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both views are looked up once here; setLoading uses them, so it must not be called
        // before onViewCreated.
        progressView = view.findViewById(R.id.change_password_progress);
        changeButton = view.findViewById(R.id.change_password_submit);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onChangePasswordClicked();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.stop();
    }

    @Override
    public void setLoading(boolean loading) {
        progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
        changeButton.setEnabled(!loading);
    }

    @Override
    public void showPasswordChanged() {
        // A long toast with a fixed string, shown on the activity this fragment is attached to.
        Toast.makeText(getActivity(), R.string.change_password_reset_sent, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showError(int errorId) {
        Toast.makeText(getActivity(), errorId, Toast.LENGTH_LONG).show();
    }
}
