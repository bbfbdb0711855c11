/*
 * Asks whether the user wants news and promotions, saves the answer through AccountService, and
 * closes when the service broadcasts that it is done. Allow or deny sets both subscription flags
 * to the same value and switches the animator to its progress child. resultReceiver closes with an
 * error toast when the broadcast carries an exception, or closes quietly on the finished action.
 * The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.solnenix.jalvazo.ui.device.list;

import app.util.ToastHelper;
import app.util.ViewUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.web.UserInfo;
import com.solnenix.jalvazo.services.AccountService;
import com.solnenix.jalvazo.ui.BaseAccountActivity;

public class NewAndPromotionsActivity
        extends BaseAccountActivity
        implements View.OnClickListener {

    protected final ToastHelper toaster = ToastHelper.getInstance();

    private ViewAnimator animator;

    private LocalBroadcastManager broadcastManager;
    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The exception extra is checked first, so a failure shows the error even when the
            // action matches.
            Exception ex =
                    (Exception) intent.getSerializableExtra("com.solnenix.jalvazo.extras.EXTRA_EXCEPTION");
            if (ex != null) {
                showErrorAndFinish();
                return;
            }

            if (intent.getAction() != null
                    && intent.getAction()
                    .equals("com.solnenix.jalvazo.services.ACTION_SET_SUBSCRIPTIONS_FINISHED")) {
                finishSilently();
            }
        }
    };

    private void showErrorAndFinish() {
        toaster.showToast(this, R.string.error_set_subscription, Toast.LENGTH_LONG).show();
        showProgress(false);
        finish();
    }

    private void finishSilently() {
        showProgress(false);
        finish();
    }

    private void showProgress(boolean show) {
        // Child 1 is the progress state and child 0 the choice buttons.
        ViewUtils.setDisplayedChildIfChanged(animator, show ? 1 : 0);
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, NewAndPromotionsActivity.class));
    }

    /**
     * Without an account a click does nothing and the screen stays open. Deny sends
     * Subscription(false, false), and allow sends both flags as true.
     */
    private void saveSubscriptions(boolean subscribed) {
        if (getAccountVO() != null) {
            showProgress(true);
            UserInfo.Subscription subscription =
                    new UserInfo.Subscription(subscribed, subscribed);
            AccountService.setSubscriptions(
                    this,
                    getAccountVO(),
                    subscription
            );
        }
    }

    @Override
    public String getGAScreenName() {
        return "News & Updates";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.allow_button:
                saveSubscriptions(true);
                break;
            case R.id.deny_button:
                saveSubscriptions(false);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        animator = (ViewAnimator) findViewById(R.id.animator);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(
                resultReceiver,
                new IntentFilter("com.solnenix.jalvazo.services.ACTION_SET_SUBSCRIPTIONS_FINISHED")
        );

        findViewById(R.id.allow_button).setOnClickListener(this);
        findViewById(R.id.deny_button).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(resultReceiver);
    }

}
