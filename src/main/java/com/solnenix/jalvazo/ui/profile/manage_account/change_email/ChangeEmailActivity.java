/*
 * Hosts the change-email screen and wires its parts together. onCreate either handles a link that
 * opened the activity or builds the fragment, the interactor and the presenter. The account that
 * BaseAccountActivity loads later is passed on to the presenter. The fragment serves as the
 * presenter's view, and the interactor reports service results back to the presenter.
 */
package com.solnenix.jalvazo.ui.profile.manage_account.change_email;

import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import changeemail.ChangeEmailFragment;
import changeemail.Presenter;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.UriStatusResult;
import com.solnenix.jalvazo.ui.BaseAccountActivity;
import com.solnenix.jalvazo.ui.profile.manage_account.ManageAccountActivity;
import app.util.FragmentUtils;

public final class ChangeEmailActivity extends BaseAccountActivity {

    /**
     * Stays null when the activity was opened with a data Uri, because onCreate then builds no
     * presenter; onAccountLoaded checks for that case.
     */
    private Presenter presenter;

    @Override
    public void onAccountLoaded(AccountVO account) {
        super.onAccountLoaded(account);
        if (presenter != null) {
            presenter.setAccount(account);
        }
    }

    @Override
    public String getGAScreenName() {
        return "Change Email";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_frame);
        // A non-null result means the launching intent carried a data Uri, which is wrapped in a
        // UriStatusResult whose message is shown.
        UriStatusResult uriStatusResult = parseVerificationIntent(getIntent());
        if (uriStatusResult != null) {
            // Opened with a result link: report it and return to account management
            showToast(uriStatusResult.getMessage());
            startActivity(new Intent(this, ManageAccountActivity.class));
        } else {
            FragmentManager fragmentManager = getFragmentManager();
            // After recreation the fragment manager already holds the fragment, so it is looked up
            // first and added only when missing, which keeps a single fragment in the content
            // frame.
            ChangeEmailFragment changeEmailFragment = (ChangeEmailFragment) fragmentManager.findFragmentById(R.id.content_frame);

            if (changeEmailFragment == null) {
                changeEmailFragment = ChangeEmailFragment.newInstance();

                FragmentUtils.addFragment(fragmentManager, changeEmailFragment, R.id.content_frame);
            }

            ChangeEmailInteractor interactor = new ChangeEmailInteractor(this);

            // A new presenter is built on every onCreate, and its constructor links it to both the
            // fragment and the interactor.
            presenter = new ChangeEmailPresenter(changeEmailFragment, interactor);

        }
    }

    private UriStatusResult parseVerificationIntent(Intent intent) {
        Uri data = intent.getData();
        return data != null
                ? new UriStatusResult(data)
                : null;
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
