/*
 * Describes the model side of the subscription screen: a call to change subscriptions,
 * registration for results, and a listener that gets either the updated subscription or a failure.
 */
package com.solnenix.jalvazo.ui.login.news_and_updates;

import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.UserInfo;

/**
 * Define a contract between a model and a presenter.
 *
 */
public interface NewsAndUpdatesContract {

    void updateSubscriptions(boolean subscribe, AccountVO account);

    void setListener(NewsAndUpdatesListener listener);
    void register();

    void unregister();

    interface NewsAndUpdatesListener {
        void onSubscriptionsUpdated(UserInfo.Subscription subscription);
        void onUpdateFailed();
    }
}
