/*
 * Welcome screen for use without a signed-in account: its two buttons open the sign-in or the
 * account-creation screen, and a launch whose intent carries the logout flag first shows a long
 * toast saying the user was logged out.
 */
package com.solnenix.jalvazo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.ui.login.LoginActivity;
import com.solnenix.jalvazo.ui.login.NewAccountActivity;

/**
 * Entry screen without a signed-in account: offers signing in or creating an account.
 */
public final class WelcomeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set by JalvaZoWeb when the cloud rejected the session (HTTP 401) and the user was logged out.
     */
    private static final String EXTRA_SHOW_LOGOUT_MESSAGE =
            "com.solnenix.jalvazo.ui.SplashActivity.EXTRA_SHOW_LOGOUT_MESSAGE";

    @Override
    public String getGAScreenName() {
        return "Welcome";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // Both buttons share this activity as listener; onClick tells them apart by view id, and
        // clicks from any other view do nothing.
        findViewById(R.id.welcome_login).setOnClickListener(this);
        findViewById(R.id.welcome_create_account).setOnClickListener(this);
        // Only on first creation, so a rotation does not repeat the message.
        if (savedInstanceState == null
                && getIntent().getBooleanExtra(EXTRA_SHOW_LOGOUT_MESSAGE, false)) {
            // The extra defaults to false, so a launch without it shows no toast.
            Toast.makeText(this, R.string.welcome_logged_out, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.welcome_login) {
            startActivity(new Intent(this, LoginActivity.class));
        } else if (v.getId() == R.id.welcome_create_account) {
            startActivity(new Intent(this, NewAccountActivity.class));
        }
    }
}
