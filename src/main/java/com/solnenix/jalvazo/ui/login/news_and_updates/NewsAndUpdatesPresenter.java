/*
 * Links the subscription view and the interactor. The constructor makes this object the view's
 * presenter and the interactor's listener. A subscribe choice shows progress and forwards the
 * request with the stored account, and either outcome hides progress and then shows success or an
 * error. start and stop register and unregister the interactor's receiver.
 */
package com.solnenix.jalvazo.ui.login.news_and_updates;

import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.UserInfo;

import newsupdates.SubscriptionPresenter;
import newsupdates.SubscriptionView;

/**
 * Define a presenter which links UI and model layers of the activity.
 *
 */
public class NewsAndUpdatesPresenter
        implements SubscriptionPresenter, NewsAndUpdatesContract.NewsAndUpdatesListener {

    private final NewsAndUpdatesContract interactor;
    private final SubscriptionView view;
    private AccountVO account;

    /**
     * @param view The reference to corresponding view.
     * @param interactor The reference to corresponding repository.
     */
    NewsAndUpdatesPresenter(SubscriptionView view, NewsAndUpdatesContract interactor) {
        this.view = view;
        this.view.setPresenter(this);

        this.interactor = interactor;
        this.interactor.setListener(this);
    }

    @Override
    public void onUpdateFailed() {
        view.setProgressVisible(false);
        view.showError();
    }

    @Override
    public void onSubscriptionsUpdated(UserInfo.Subscription subscription) {
        // The returned subscription is not used; only success is shown.
        view.setProgressVisible(false);
        view.showSuccess();
    }

    @Override
    public void setAccount(AccountVO account) {
        this.account = account;
    }

    @Override
    public void start() {
        interactor.register();
    }

    @Override
    public void stop() {
        interactor.unregister();
    }

    @Override
    public void onSubscribeChosen(boolean subscribe) {
        view.setProgressVisible(true);
        // account is whatever setAccount last stored, and null if no account has been loaded yet.
        interactor.updateSubscriptions(subscribe, account);
    }
}
