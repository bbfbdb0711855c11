/*
 * Fragment view of the change-email flow, driven by a Presenter it receives untyped through
 * setPresenter. onViewCreated routes the submit, resend and confirm buttons to the presenter, and
 * onResume and onPause start and stop it. The presenter answers through the PresenterView methods:
 * the address is shown as current or pending, a sent change opens EmailChangedActivity and
 * finishes this activity, and results and errors appear as toasts.
 */
package changeemail;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.ui.profile.manage_account.change_email.email_changed.EmailChangedActivity;

/**
 * Shows the current (or pending) e-mail, takes a new address, and for a pending one offers to
 * resend its activation mail or to confirm it.
 */
public final class ChangeEmailFragment extends Fragment implements PresenterView {

    private Presenter presenter;

    private View progressView;
    private TextView currentView;
    private EditText newEmailField;
    private View pendingGroup;

    public static ChangeEmailFragment newInstance() {
        return new ChangeEmailFragment();
    }

    @Override
    public void setPresenter(Object presenter) {
        // Throws ClassCastException for anything other than a Presenter; it must be set before
        // onResume and before any button tap.
        this.presenter = (Presenter) presenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_email, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressView = view.findViewById(R.id.change_email_progress);
        currentView = (TextView) view.findViewById(R.id.change_email_current);
        newEmailField = (EditText) view.findViewById(R.id.change_email_new_text);
        pendingGroup = view.findViewById(R.id.change_email_pending_group);
        view.findViewById(R.id.change_email_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leading and trailing whitespace is removed before the address reaches the
                // presenter.
                presenter.submitNewEmail(newEmailField.getText().toString().trim());
            }
        });
        view.findViewById(R.id.change_email_resend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onResendActivationClicked();
            }
        });
        view.findViewById(R.id.change_email_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.confirmEmailChange();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The presenter is started on every resume and stopped on every pause, so it only works
        // while the screen is in front.
        presenter.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.stop();
    }

    @Override
    public void setLoading(boolean loading) {
        // Only the progress indicator changes; the buttons stay enabled.
        progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showError(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showCurrentEmail(String email) {
        currentView.setText(email);
        // Current and pending addresses share one text view, so only the pending group's
        // visibility tells them apart.
        pendingGroup.setVisibility(View.GONE);
    }

    @Override
    public void showPendingEmail(String email) {
        currentView.setText(email);
        pendingGroup.setVisibility(View.VISIBLE);
    }

    /** The change was sent: the confirmation screen tells where the activation mail went. */
    @Override
    public void showNewEmail(String email) {
        Activity activity = getActivity();
        // There is no activity once the fragment is detached, so there is nothing to start or
        // finish.
        if (activity == null) return;
        EmailChangedActivity.start(activity, email);
        // Finishing removes this screen from the back stack, so pressing back on the confirmation
        // screen does not return here.
        activity.finish();
    }

    @Override
    public void showResendFinished() {
        Toast.makeText(getActivity(), R.string.change_email_activation_sent, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showEmailRemoved() {
        // The text view still shows the removed address; only the pending actions are hidden.
        pendingGroup.setVisibility(View.GONE);
        Toast.makeText(getActivity(), R.string.change_email_removed, Toast.LENGTH_LONG).show();
    }
}
