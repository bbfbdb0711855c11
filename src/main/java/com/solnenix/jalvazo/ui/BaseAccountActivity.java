/*
 * Base activity that loads the signed-in account before subclasses use it. onCreate sends the user
 * to the welcome screen and finishes when the stored account id is -1. onStart reads the account
 * from the content provider and hands it to onAccountLoaded; if the lookup returns null or throws,
 * it calls onAccountLoadFailed, which restarts the task at the welcome screen. Subclasses that
 * override onAccountLoaded must call super, or getAccountVO stays null.
 */
package com.solnenix.jalvazo.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.content.provider.ProviderReturnedNullException;

import settings.AppSettings;

public abstract class BaseAccountActivity extends BaseActivity {

    /**
     * Null until onStart's lookup succeeds, and null again in each new instance.
     */
    AccountVO mAccount;

    public final AccountVO getAccountVO() {
        return mAccount;
    }

    protected void onAccountLoadFailed() {
        Intent mainActivity = Intent.makeRestartActivityTask(new ComponentName(this, WelcomeActivity.class));
        startActivity(mainActivity);
    }

    public void onAccountLoaded(final @NonNull AccountVO account) {
        mAccount = account;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppSettings.getInstance(this).getAccountId() == -1L) {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The null check limits the lookup to once per instance. isFinishing skips it after
        // onCreate has already redirected.
        if (mAccount == null && !isFinishing()) {
            AccountVO account = null;
            try {
                account = AccountVO.getById(getContentResolver(), AppSettings.getInstance(this).getAccountId());
            } catch (ProviderReturnedNullException e) {
                // handled below as a failed load
            }
            if (account != null) {
                onAccountLoaded(account);
            } else {
                onAccountLoadFailed();
            }
        }
    }
}
