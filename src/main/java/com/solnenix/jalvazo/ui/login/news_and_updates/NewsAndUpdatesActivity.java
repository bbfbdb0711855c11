/*
 * Hosts the news-and-updates screen. It shows the subscription fragment in the container and
 * builds an interactor plus a presenter that wires itself to both. It then hands the presenter
 * each account the base activity loads, so a subscription choice is sent for that account.
 */
package com.solnenix.jalvazo.ui.login.news_and_updates;

import android.os.Bundle;

import app.util.FragmentUtils;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.ui.BaseAccountActivity;

import newsupdates.NewsAndUpdatesFragment;
import newsupdates.SubscriptionPresenter;

/**
 * Define the behaviour of News & Updates activity.
 *
 */
public final class NewsAndUpdatesActivity extends BaseAccountActivity {

    private SubscriptionPresenter presenter;

    @Override
    public String getGAScreenName() {
        return "News & Updates";
    }

    @Override
    public void onAccountLoaded(AccountVO account) {
        super.onAccountLoaded(account);
        presenter.setAccount(account);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.news_and_updates_activity);

        // After a configuration change the fragment manager restores the fragment, so an existing
        // one is reused and a new one is added only on first creation.
        NewsAndUpdatesFragment view = (NewsAndUpdatesFragment) getFragmentManager().findFragmentById(R.id.container);
        if(view == null){
            view = NewsAndUpdatesFragment.newInstance();
            FragmentUtils.addFragment(getFragmentManager(), view, R.id.container);
        }

        NewsAndUpdatesInteractor interactor = new NewsAndUpdatesInteractor(this);
        presenter = new NewsAndUpdatesPresenter(view, interactor);
    }
}
