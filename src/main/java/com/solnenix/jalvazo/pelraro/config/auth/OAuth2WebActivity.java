/*
 * Hosts an OAuth2 web login screen and hands its outcome back to the activity that started it. The
 * launching intent must carry OAuth2 parameters, which handleIntent stores. When the account
 * loads, an OAuth2WebFragment built from that account and those parameters fills the content
 * frame. The fragment reports through callbackToken, which returns token and exception as the
 * result and finishes.
 */
package com.solnenix.jalvazo.pelraro.config.auth;

import app.util.FragmentNavigator;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.oauth.OAuthException;
import com.solnenix.jalvazo.client.oauth2.OAuth2Params;
import com.solnenix.jalvazo.client.oauth2.OAuth2Token;
import com.solnenix.jalvazo.pelraro.config.preference.WidgetPreferenceActivity;
import com.solnenix.jalvazo.model.local.AccountVO;

public class OAuth2WebActivity extends WidgetPreferenceActivity implements OAuth2WebFragment.TokenCallback {

    private static final String GA_SCREEN_NAME = "Widget Settings OAuth2 Login";


    public static final String KEY_TOKEN = "token";
    public static final String KEY_TOKEN_EXCEPTION = "token_exception";

    private static final String TAG_FRAGMENT_OAUTH = "TAG_FRAGMENT_OAUTH";

    private OAuth2Params mOAuth2Params;

    @Override
    protected boolean shouldReportGAScreen() {
        return true;
    }

    @Override
    public String getGAScreenName() {
        return GA_SCREEN_NAME;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_frame);
    }

    @Override
    protected void handleIntent(Intent intent) {
        // A missing extra fails fast here instead of letting the fragment start with null
        // parameters.
        mOAuth2Params = intent.getParcelableExtra("EXTRA_OAUTH2_PARAMS");
        if (mOAuth2Params == null) {
            throw new IllegalArgumentException("EXTRA_OAUTH2_PARAMS must not be null");
        }
    }

    @Override
    public void onBackPressed() {
        // Uses the same tag as showFragment; before the fragment exists the lookup fails and
        // normal back handling runs.
        Fragment fragmentOAuth2 = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_OAUTH);
        if (fragmentOAuth2 instanceof OAuth2WebFragment) {
            OAuth2WebFragment oAuth2WebFragment = (OAuth2WebFragment) fragmentOAuth2;
            // True means the fragment consumed the press by closing its web view, so the activity
            // stays open.
            if (oAuth2WebFragment.closeWebViewIfShown()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onAccountLoaded(AccountVO currentAccount) {
        super.onAccountLoaded(currentAccount);
        showFragment(currentAccount);
    }

    /**
     * Passes mOAuth2Params as stored, so handleIntent must have set it before the account arrives.
     */
    void showFragment(AccountVO currentAccount) {
        showSupportFragment(new FragmentNavigator.FragmentSpec.FragmentSpecBuilder()
                .setContainerId(R.id.fragment_container)
                .setTag(TAG_FRAGMENT_OAUTH)
                .setFragmentClass(OAuth2WebFragment.class)
                .setArgs(OAuth2WebFragment.createArgs(currentAccount, mOAuth2Params))
                .build()
        );
    }

    @Override
    public void callbackToken(OAuth2Token token, OAuthException exception) {
        Intent intent = new Intent();
        // Both extras are put regardless of outcome and the result is always RESULT_OK, so callers
        // tell failure from success by reading KEY_TOKEN_EXCEPTION.
        intent.putExtra(KEY_TOKEN, token);
        intent.putExtra(KEY_TOKEN_EXCEPTION, exception);

        setResult(RESULT_OK, intent);
        finish();
    }
}
