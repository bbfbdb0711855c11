/*
 * Shows one user connection, passed in as a Parcelable extra, and lets the fragment's presenter
 * delete it for the loaded account. onCreate sets up the fragment, interactor and presenter and
 * only then reads the intent, because handleIntent writes the connection into the presenter. The
 * account arrives later through onAccountLoaded. The current connection is written into the saved
 * state under the same key as the launch extra.
 */
package com.solnenix.jalvazo.ui.profile.connected_services.connected_service_details;

import app.connectedservice.details.ConnectedServiceDetailsFragment;
import app.connectedservice.details.ConnectionDetailsPresenter;
import app.util.FragmentUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.UserConnection;
import com.solnenix.jalvazo.ui.BaseAccountActivity;

public final class ConnectedServiceDetailsActivity extends BaseAccountActivity {

    public static Intent newIntent(final Context context, final UserConnection userConnection) {
        Intent intent = new Intent(context, ConnectedServiceDetailsActivity.class);
        intent.putExtra("extras.EXTRA_USER_CONNECTION", userConnection);
        return intent;
    }

    private ConnectionDetailsPresenter presenter;

    private void handleIntent(final Intent intent) {
        // A missing extra is treated as a programming error and throws, rather than showing an
        // empty screen.
        UserConnection connection = intent.getParcelableExtra("extras.EXTRA_USER_CONNECTION");
        if (connection == null) {
            throw new IllegalArgumentException("EXTRA_USER_CONNECTION not passed");
        }

        presenter.setConnection(connection);
    }

    @Override
    public String getGAScreenName() {
        return "User Connection";
    }

    @Override
    public void onAccountLoaded(final AccountVO account) {
        super.onAccountLoaded(account);
        presenter.setAccount(account);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Reuses the fragment that the fragment manager restored after recreation, and adds a new
        // one only when the container is empty.
        ConnectedServiceDetailsFragment fragment = (ConnectedServiceDetailsFragment) fragmentManager.findFragmentById(R.id.fragment_container);
        if (fragment == null) {
            fragment = ConnectedServiceDetailsFragment.newInstance();
            FragmentUtils.addFragmentSupport(fragmentManager, fragment, R.id.fragment_container);
        }
        ConnectedServiceDetailsView interactor = new ConnectedServiceDetailsInteractor(this);
        presenter = new ConnectedServiceDetailsPresenter(interactor, fragment);

        // Reads the launch intent each time, including after recreation, so the connection shown
        // is the one the activity was started with.
        handleIntent(getIntent());
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putParcelable("extras.EXTRA_USER_CONNECTION", presenter.getConnection());
        super.onSaveInstanceState(outState);
    }
}
