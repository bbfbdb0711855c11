/*
 * Starts account service requests for the email subscription settings and relays their results,
 * which arrive as local broadcasts, to one listener. The receiver only hears results between
 * register and unregister. setListener must be called before register, since every callback goes
 * straight to the listener. Fetches deliver the subscription taken from the returned user info;
 * saves deliver the subscription the service sends back.
 */
package com.solnenix.jalvazo.ui.profile.email_subscriptions;

import util.Logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import base.BaseInteractor;

import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.UserInfo;
import com.solnenix.jalvazo.services.AccountService;

public class EmailSubscriptionsInteractor extends BaseInteractor implements EmailSubscriptionsContract
{
    private LocalBroadcastManager broadcastManager;
    private EmailSubscriptionsListener listener;

    EmailSubscriptionsInteractor(Context context) {
        super(context);
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An exception extra takes priority over the action: any result carrying one, fetch or
            // save, goes to onError and nothing else is read.
            Exception exception = (Exception) intent.getSerializableExtra("com.solnenix.jalvazo.extras.EXTRA_EXCEPTION");
            if (exception != null) {
                listener.onError(exception);
                return;
            }

            if (intent.getAction() == null) return;

            switch (intent.getAction()) {

                case "com.solnenix.jalvazo.services.ACTION_FETCH_USER_INFO_FINISHED":
                    UserInfo userInfo = intent.getParcelableExtra(".extras.USER_INFO");
                    // A missing user info, or one without subscriptions, yields null, and a null
                    // subscription is not reported, so the listener hears nothing for that fetch.
                    UserInfo.Subscription subscription = userInfo != null ? userInfo.getSubscriptions() : null;
                    Logger.debug(EmailSubscriptionsInteractor.class.getSimpleName(), "Fetched subscriptions" + subscription);
                    if (subscription != null) {
                        listener.onSubscriptionsFetched(subscription);
                    }
                    break;

                case "com.solnenix.jalvazo.services.ACTION_SET_SUBSCRIPTIONS_FINISHED":
                    subscription = intent.getParcelableExtra(".extras.SUBSCRIPTIONS");
                    Logger.debug(EmailSubscriptionsInteractor.class.getSimpleName(), "Changed subscriptions to" + subscription);
                    // Unlike the fetch case, the subscription is forwarded even when the extra is
                    // absent.
                    listener.onSubscriptionsChanged(subscription);
                    break;
            }

        }
    };

    @Override
    public void unregister() {
        broadcastManager.unregisterReceiver(receiver);
    }

    @Override
    public void register() {
        // The filter lists the two finished actions the switch handles; the double-brace form adds
        // them in the initializer of an anonymous IntentFilter subclass.
        broadcastManager.registerReceiver(receiver, new IntentFilter() {{
            addAction("com.solnenix.jalvazo.services.ACTION_FETCH_USER_INFO_FINISHED");
            addAction("com.solnenix.jalvazo.services.ACTION_SET_SUBSCRIPTIONS_FINISHED");
        }});
    }

    @Override
    public void saveSubscriptions(AccountVO account, UserInfo.Subscription subscription) {
        AccountService.setSubscriptions(getContext(), account, subscription);
    }

    @Override
    public void setListener(EmailSubscriptionsListener listener) {
        this.listener = listener;
    }

    @Override
    public void fetchSubscriptions(AccountVO account) {
        AccountService.fetchUserInfo(getContext(), account);
    }
}
