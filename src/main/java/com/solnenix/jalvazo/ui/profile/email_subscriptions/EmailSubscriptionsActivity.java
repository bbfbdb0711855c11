/*
 * Hosts the email subscriptions screen in a single-fragment layout and builds a new interactor and
 * presenter on each creation. The presenter owns the current subscription: the activity writes it
 * into the saved state bundle and hands it back after recreation. It also forwards the account to
 * the presenter once the base activity reports it loaded.
 */
package com.solnenix.jalvazo.ui.profile.email_subscriptions;

import android.os.Bundle;

import app.util.FragmentUtils;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.UserInfo;
import com.solnenix.jalvazo.ui.BaseAccountActivity;

import emailsubscriptions.BasePresenter;
import emailsubscriptions.EmailSubscriptionsFragment;

public class EmailSubscriptionsActivity extends BaseAccountActivity
{
    private BasePresenter presenter;

    private static final String EXTRA_SUBSCRIPTIONS = "EmailSubscriptionsActivity.EXTRA_SUBSCRIPTIONS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.simple_fragment);
        // After recreation the fragment manager brings back the old fragment, so it is looked up
        // first and only added when absent, which keeps a single copy in the container.
        EmailSubscriptionsFragment fragment = (EmailSubscriptionsFragment) getSupportFragmentManager().findFragmentById(R.id.container);

        if (fragment == null) {
            fragment = EmailSubscriptionsFragment.newInstance();
            FragmentUtils.addFragmentSupport(getSupportFragmentManager(), fragment, R.id.container);
        }

        EmailSubscriptionsInteractor interactor = new EmailSubscriptionsInteractor(this);
        // The presenter constructor makes itself the interactor's listener and the fragment's
        // presenter, so even a restored fragment is bound to this new presenter.
        presenter = new EmailSubscriptionsPresenter(interactor, fragment);

        if (savedInstanceState != null) {
            UserInfo.Subscription subscription = savedInstanceState.getParcelable(EXTRA_SUBSCRIPTIONS);
            presenter.restoreSubscription(subscription);
        }
    }

    @Override
    public void onAccountLoaded(AccountVO account) {
        super.onAccountLoaded(account);
        // Only stores the account; requests made by the presenter before this point use a null
        // account.
        presenter.setAccount(account);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(EXTRA_SUBSCRIPTIONS, presenter.getSubscription());
        super.onSaveInstanceState(outState);
    }

    @Override
    public String getGAScreenName() {
        return "Email Subscriptions";
    }
}
