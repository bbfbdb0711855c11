/*
 * Keeps the account and the last known subscription for the email subscriptions screen and
 * connects view events to interactor calls. start registers for results and fetches with whatever
 * account is set at that moment. Each toggle changes the held subscription and saves it at once.
 * Fetched or saved results replace the held subscription and redraw the view, and an error redraws
 * the last known state before showing the error.
 */
package com.solnenix.jalvazo.ui.profile.email_subscriptions;

import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.UserInfo;

import emailsubscriptions.BasePresenter;
import emailsubscriptions.EmailSubscriptionsView;

public class EmailSubscriptionsPresenter implements BasePresenter, EmailSubscriptionsContract.EmailSubscriptionsListener
{
    private final EmailSubscriptionsContract interactor;
    private final EmailSubscriptionsView view;

    private AccountVO account;
    private UserInfo.Subscription subscription;

    EmailSubscriptionsPresenter(EmailSubscriptionsContract interactor, EmailSubscriptionsView view) {
        this.interactor = interactor;
        this.view = view;

        interactor.setListener(this);
        view.setPresenter(this);
    }

    private void saveSubscription() {
        interactor.saveSubscriptions(account, subscription);
    }

    @Override
    public void start() {
        interactor.register();
        fetchSubscriptions();
    }

    @Override
    public void stop() {
        interactor.unregister();
    }

    @Override
    public void setAccount(AccountVO account) {
        this.account = account;
    }

    public void fetchSubscriptions() {
        view.setLoading(true);
        interactor.fetchSubscriptions(account);
    }

    @Override
    public void onNewsChanged(boolean isChecked) {
        // The held object is changed in place before saving; the server's answer later arrives
        // through onSubscriptionsChanged and replaces it.
        subscription.setNews(isChecked);
        saveSubscription();
    }

    @Override
    public void onPromotionsChanged(boolean isChecked) {
        subscription.setPromotions(isChecked);
        saveSubscription();
    }

    @Override
    public UserInfo.Subscription getSubscription() {
        return subscription;
    }

    @Override
    public void restoreSubscription(UserInfo.Subscription subscription) {
        this.subscription = subscription;
        // A restored subscription is sent to the server again only if the account is already
        // known; otherwise it is just held until a toggle or a fetch result.
        if (account != null && subscription != null) {
            saveSubscription();
        }
    }

    private void bindSubscription(UserInfo.Subscription subscription) {
        // This is the only path that clears the loading state on success, for both fetch and save
        // results.
        this.subscription = subscription;

        view.setLoading(false);
        view.showSubscriptions(subscription.isNewsSubscribed(), subscription.isPromotionsSubscribed());
    }

    @Override
    public void onError(Exception exception) {
        // Revert the view to the last known state
        if (this.subscription != null) {
            bindSubscription(this.subscription);
        } else {
            view.setLoading(false);
        }
        view.showError();
    }

    @Override
    public void onSubscriptionsFetched(UserInfo.Subscription subscription) {
        bindSubscription(subscription);
    }

    @Override
    public void onSubscriptionsChanged(UserInfo.Subscription subscription) {
        bindSubscription(subscription);
    }
}
