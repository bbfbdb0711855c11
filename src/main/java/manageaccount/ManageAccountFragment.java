/*
 * Manage-account screen built on the platform Fragment. It gets its presenter through
 * setPresenter, starts it in onResume, stops it in onPause, and shows what the presenter reports
 * through the ManageAccountView callbacks. The name change and the deletion share one text dialog
 * built by askText. The e-mail change opens an activity. The password change opens a dialog only
 * after showAccount has stored an account. The progress view appears when a name change is sent,
 * and showAccount or hideLoading hides it again.
 */
package manageaccount;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.ui.profile.manage_account.change_email.ChangeEmailActivity;
import com.solnenix.jalvazo.ui.profile.manage_account.change_password.change_password_dialog.ChangePasswordDialog;

/**
 * Shows the account's name and e-mail and offers the name, e-mail and password changes and the
 * account deletion.
 */
public final class ManageAccountFragment extends Fragment implements ManageAccountView {

    /**
     * Must be set before onResume and before any button is tapped. Every one of those paths calls
     * it without a null check.
     */
    private BasePresenter presenter;
    /**
     * Null until the first showAccount, so until then the password button does nothing.
     */
    private AccountVO account;

    private View progressView;
    private TextView nameView;
    private TextView emailView;

    public static ManageAccountFragment newInstance() {
        return new ManageAccountFragment();
    }

    @Override
    public void setPresenter(Object presenter) {
        // Anything other than this package's BasePresenter fails the cast with a
        // ClassCastException.
        this.presenter = (BasePresenter) presenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_manage_account, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressView = view.findViewById(R.id.manage_account_progress);
        nameView = (TextView) view.findViewById(R.id.manage_account_name);
        emailView = (TextView) view.findViewById(R.id.manage_account_email);
        view.findViewById(R.id.manage_account_change_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens prefilled with the name the presenter currently holds.
                askText(R.string.manage_account_change_name, presenter.getName(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, false);
            }
        });
        view.findViewById(R.id.manage_account_change_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ChangeEmailActivity.class));
            }
        });
        view.findViewById(R.id.manage_account_change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (account != null) new ChangePasswordDialog(getActivity(), account).show();
            }
        });
        view.findViewById(R.id.manage_account_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No prefill. The password input type masks what is typed, and askText adds the
                // password hint.
                askText(R.string.manage_account_delete_account, null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, true);
            }
        });
    }

    /** Asks for the new name, or for the password that confirms the deletion. */
    private void askText(int titleId, String text, int inputType, final boolean delete) {
        final EditText field = new EditText(getActivity());
        field.setId(android.R.id.edit);
        field.setInputType(inputType);
        field.setText(text);
        if (delete) field.setHint(R.string.password);
        new AlertDialog.Builder(getActivity())
                .setTitle(titleId)
                .setView(field)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        // A deletion sends the password untrimmed, while a name is trimmed, so "
                        // Ann " is sent as "Ann". Only the name change shows progress, and only
                        // showAccount or hideLoading hides it again.
                        String value = field.getText().toString();
                        if (delete) {
                            presenter.deleteAccount(value);
                        } else {
                            progressView.setVisibility(View.VISIBLE);
                            presenter.changeName(value.trim());
                        }
                    }
                })
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with stop in onPause, so the presenter runs only while the screen is in the
        // foreground.
        presenter.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.stop();
    }

    @Override
    public void showAccount(AccountVO account) {
        this.account = account;
        // A fresh account also ends any progress started by a name change.
        progressView.setVisibility(View.GONE);
        nameView.setText(account.name);
        emailView.setText(account.login);
    }

    @Override
    public void hideLoading() {
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void showError(String message) {
        // A null message falls back to the generic error string.
        Toast.makeText(getActivity(), message != null ? message : getString(R.string.error), Toast.LENGTH_LONG).show();
    }

    @Override
    public void showFailure() {
        // Always shows the deletion-failed text, whatever the cause.
        Toast.makeText(getActivity(), R.string.manage_account_delete_failed, Toast.LENGTH_LONG).show();
    }
}
