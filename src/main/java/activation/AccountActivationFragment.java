/*
 * Fragment side of the activation screen. It inflates the layout, sends resend taps to the
 * ScreenPresenter, and starts and stops that presenter in onResume and onPause. The presenter
 * calls back through the AccountActivationScreen methods to show the address, toggle loading,
 * report results and, once the account is active, close the screen. setPresenter must be called
 * before the fragment resumes, because onResume and the resend button call the presenter directly.
 */
package activation;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.ui.device.list.DeviceListActivity;

/**
 * Waiting screen for an account whose email is not confirmed yet: shows the address the
 * activation email went to and lets the user send it again.
 */
public final class AccountActivationFragment extends Fragment implements AccountActivationScreen
{
    private static final String ARG_ACCOUNT = "EXTRA_NOT_ACTIVATED_ACCOUNT";

    private ScreenPresenter presenter;

    private TextView emailView;
    private View resendButton;
    private View progressView;

    /**
     * The account goes into the arguments bundle, which the framework keeps when the fragment is
     * recreated.
     */
    public static AccountActivationFragment newInstance(AccountVO account)
    {
        AccountActivationFragment fragment = new AccountActivationFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ACCOUNT, account);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setPresenter(ScreenPresenter presenter)
    {
        this.presenter = presenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_account_activation, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        emailView = (TextView) view.findViewById(R.id.activation_email);
        progressView = view.findViewById(R.id.activation_progress);
        resendButton = view.findViewById(R.id.activation_resend);
        resendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                presenter.resend();
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The activity wires the presenter in its onCreate, before the fragment resumes.
        presenter.start();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Each start in onResume is paired with a stop here, so the presenter only works while the
        // screen is in the foreground.
        presenter.stop();
    }

    @Override
    public void showAccountEmail(String email)
    {
        emailView.setText(email);
    }

    @Override
    public void setLoading(boolean loading)
    {
        // While loading, the resend button is disabled so a second tap cannot start another
        // request.
        progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
        resendButton.setEnabled(!loading);
    }

    @Override
    public void showResendFinished()
    {
        showToast(R.string.activation_email_sent);
    }

    @Override
    public void showError()
    {
        // Loading is ended before the toast so the resend button can be used again after a
        // failure.
        setLoading(false);
        showToast(R.string.activation_error);
    }

    /**
     * The account is active now, so the user goes on to the device list with the login screens
     * cleared from the task.
     */
    @Override
    public void closeScreen()
    {
        Activity activity = getActivity();
        // The activity is null once the fragment is detached, and the finishing check keeps a
        // second close from starting the device list twice.
        if (activity != null && !activity.isFinishing())
        {
            // makeRestartActivityTask sets NEW_TASK and CLEAR_TASK, so the device list becomes the
            // only activity in the task.
            activity.startActivity(Intent.makeRestartActivityTask(new ComponentName(activity, DeviceListActivity.class)));
            activity.finish();
        }
    }

    private void showToast(int resId)
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            Toast.makeText(activity, resId, Toast.LENGTH_LONG).show();
        }
    }
}
