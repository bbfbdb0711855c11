/*
 * Hosts the manage account screen: it reuses the fragment already in the container or adds a new
 * one, then builds a new interactor and presenter bound to it on each creation. Nothing is saved
 * across recreation. The presenter only receives the account when the base activity reports it
 * loaded.
 */
package com.solnenix.jalvazo.ui.profile.manage_account;

import android.os.Bundle;

import app.util.FragmentUtils;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.ui.BaseAccountActivity;

import manageaccount.BasePresenter;
import manageaccount.ManageAccountFragment;

public class ManageAccountActivity extends BaseAccountActivity
{
    private BasePresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.simple_fragment);
        ManageAccountFragment fragment = (ManageAccountFragment) getFragmentManager().findFragmentById(R.id.container);

        if (fragment == null) {
            fragment = ManageAccountFragment.newInstance();
            FragmentUtils.addFragment(getFragmentManager(), fragment, R.id.container);
        }

        ManageAccountInteractor interactor = new ManageAccountInteractor(this);
        presenter = new ManageAccountPresenter(fragment, interactor);
    }

    @Override
    public void onAccountLoaded(AccountVO account) {
        super.onAccountLoaded(account);
        // Only stores the account; the presenter's start shows and fetches it only if this has
        // already happened.
        presenter.setAccount(account);
    }

    @Override
    public String getGAScreenName() {
        return "Manage account";
    }
}
