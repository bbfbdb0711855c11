/*
 * Sends subscription changes through AccountService and reports the outcome through local
 * broadcasts. register installs a receiver for the finish action, and the receiver passes either
 * the result or a failure to the listener given to setListener. The listener must be set before a
 * broadcast arrives, and register must come before updateSubscriptions so the reply is not missed.
 */
package com.solnenix.jalvazo.ui.login.news_and_updates;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import base.BaseInteractor;

import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.UserInfo;
import com.solnenix.jalvazo.services.AccountService;

public class NewsAndUpdatesInteractor extends BaseInteractor implements NewsAndUpdatesContract {

    private LocalBroadcastManager localBroadcastManager;
    private NewsAndUpdatesListener listener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The exception extra is checked first, so any received intent that carries one counts
            // as a failure whatever its action.
            if ((Exception) intent.getSerializableExtra("com.solnenix.jalvazo.extras.EXTRA_EXCEPTION") != null) {
                listener.onUpdateFailed();
                return;
            }

            String action = intent.getAction();
            if (action != null && action.equals("com.solnenix.jalvazo.services.ACTION_SET_SUBSCRIPTIONS_FINISHED")) {
                UserInfo.Subscription subscription = intent.getParcelableExtra(".extras.SUBSCRIPTIONS");
                listener.onSubscriptionsUpdated(subscription);
            }
        }
    };

    /**
     * @param context The context.
     */
    NewsAndUpdatesInteractor(Context context) {
        super(context);

        localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void unregister() {
        localBroadcastManager.unregisterReceiver(receiver);
    }

    @Override
    public void register() {
        localBroadcastManager.registerReceiver(receiver, new IntentFilter() {
            {
                addAction("com.solnenix.jalvazo.services.ACTION_SET_SUBSCRIPTIONS_FINISHED");
            }
        });
    }

    @Override
    public void setListener(NewsAndUpdatesListener listener) {
        this.listener = listener;
    }

    @Override
    public void updateSubscriptions(boolean subscribe, AccountVO account) {
        // Both constructor flags take the same value, so one choice sets both fields of the
        // Subscription together.
        UserInfo.Subscription subscription = new UserInfo.Subscription(subscribe, subscribe);
        // No result is returned here; it arrives later as a broadcast to the receiver above.
        AccountService.setSubscriptions(getContext(), account, subscription);
    }
}
