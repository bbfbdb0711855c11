/*
 * Builds the change-password screen by reusing or adding the fragment in the content frame and
 * linking it to a new interactor through a presenter. It then passes the account that
 * BaseAccountActivity loads on to that presenter.
 */
package com.solnenix.jalvazo.ui.profile.manage_account.change_password;

import android.app.FragmentManager;
import android.os.Bundle;

import changepassword.ChangePasswordFragment;
import changepassword.Presenter;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.ui.BaseAccountActivity;
import app.util.FragmentUtils;

public class ChangePasswordActivity extends BaseAccountActivity {

    private Presenter presenter;

    @Override
    public void onAccountLoaded(AccountVO account) {
        super.onAccountLoaded(account);
        // Relies on the presenter built in onCreate, which here always creates one, unlike the
        // change-email screen.
        presenter.setAccount(account);
    }

    @Override
    public String getGAScreenName() {
        return "Change password";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_frame);

        FragmentManager fragmentManager = getFragmentManager();
        // Looked up first so that a recreated activity reuses the restored fragment instead of
        // adding a second one.
        ChangePasswordFragment changePasswordFragment = (ChangePasswordFragment) fragmentManager.findFragmentById(R.id.content_frame);

        if (changePasswordFragment == null) {
            changePasswordFragment = ChangePasswordFragment.newInstance();

            FragmentUtils.addFragment(fragmentManager, changePasswordFragment, R.id.content_frame);
        }

        ChangePasswordInteractor interactor = new ChangePasswordInteractor(this);

        presenter = new ChangePasswordPresenter(changePasswordFragment, interactor);
    }
}
