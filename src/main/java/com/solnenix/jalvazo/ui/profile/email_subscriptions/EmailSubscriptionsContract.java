/*
 * Defines the interactor side of the email subscriptions screen: calls that request a fetch or
 * save of an account's subscription and register for results, plus the listener that receives
 * those results or errors.
 */
package com.solnenix.jalvazo.ui.profile.email_subscriptions;

import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.UserInfo;

public interface EmailSubscriptionsContract
{
    interface EmailSubscriptionsListener
    {
        void onError(Exception exception);
        void onSubscriptionsFetched(UserInfo.Subscription subscription);
        void onSubscriptionsChanged(UserInfo.Subscription subscription);
    }

    void unregister();
    void register();
    void saveSubscriptions(AccountVO account, UserInfo.Subscription subscription);
    void setListener(EmailSubscriptionsListener listener);
    void fetchSubscriptions(AccountVO account);
}
