/*
 * Hosts the connected-services fragment and, in onCreate, wires it to a presenter and an
 * interactor. The account arrives later through onAccountLoaded and is passed to the presenter,
 * which uses it for every load. If loading the account fails, the screen closes.
 */
package com.solnenix.jalvazo.ui.profile.connected_services;

import app.util.FragmentUtils;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.ui.BaseAccountActivity;

import connectedservices.ConnectedServicesFragment;
import connectedservices.ConnectedServicesScreenPresenter;

public class ConnectedServicesActivity extends BaseAccountActivity {

    private ConnectedServicesScreenPresenter presenter;

    @Override
    public String getGAScreenName() {
        return "Connected Services";
    }

    @Override
    protected void onAccountLoadFailed() {
        super.onAccountLoadFailed();
        finish();
    }

    @Override
    public void onAccountLoaded(final AccountVO account) {
        super.onAccountLoaded(account);
        // The presenter is created in onCreate, and the account set here is the one passed to each
        // later loadServices call.
        presenter.setAccount(account);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_container);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager has restored the fragment, so a new one is added
        // only when the container is empty. Either way the presenter is rebuilt around the current
        // fragment.
        ConnectedServicesFragment fragment = (ConnectedServicesFragment) fragmentManager.findFragmentById(R.id.fragment_container);
        if (fragment == null) {
            fragment = ConnectedServicesFragment.newInstance();
            FragmentUtils.addFragmentSupport(fragmentManager, fragment, R.id.fragment_container);
        }

        ConnectedServicesView interactor = new ConnectedServicesInteractor(this);
        presenter = new ConnectedServicesPresenter(interactor, fragment);
    }
}
