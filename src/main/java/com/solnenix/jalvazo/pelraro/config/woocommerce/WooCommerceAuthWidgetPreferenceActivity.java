/*
 * Waits for two asynchronous events, the preference data and the account, and shows the
 * WooCommerce login fragment once both have arrived. Both callbacks call showLoginFragment, which
 * proceeds only when both are present, so the two events may arrive in either order. The use_ssl
 * flag from the launching intent is forwarded into the fragment arguments.
 */
package com.solnenix.jalvazo.pelraro.config.woocommerce;

import app.util.FragmentNavigator;

import android.content.Intent;
import android.os.Bundle;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.pelraro.config.preference.WidgetPreferenceActivity;
import com.solnenix.jalvazo.model.local.AccountVO;

/**
 * The preference activity for editing the WooCommerce widget. After the data and the account are
 * loaded, the login fragment will be shown.
 */
public final class WooCommerceAuthWidgetPreferenceActivity extends WidgetPreferenceActivity {

    // ==============================================================================================
    // Private Fields
    // ==============================================================================================
    private boolean useSsl;
    /**
     * Set once onDataRetrieved has run; together with a loaded account, this allows the login
     * fragment to be shown.
     */
    private boolean dataLoaded;

    // ==============================================================================================
    // Private Methods
    // ==============================================================================================

    /**
     * Shows the login fragment after data retrieved.
     */
    private void showLoginFragment() {
        // If the account arrives first, this returns without effect; the later onDataRetrieved
        // call then shows the fragment under the tag "TAG_FRAGMENT_LOGIN" in the R.id.fragment
        // container.
        if (dataLoaded && getAccountVO() != null) {
            showSupportFragment(new FragmentNavigator.FragmentSpec.FragmentSpecBuilder().
                    setTag("TAG_FRAGMENT_LOGIN").
                    setContainerId(R.id.fragment).
                    setFragmentClass(WooCommerceAuthLoginFragment.class).
                    setArgs(
                            WooCommerceAuthLoginFragment.createFragmentArgs(getPreferenceData(),
                                    getAccountVO(), useSsl)).
                    build());
        }
    }
    // ==============================================================================================
    // Overriding Methods
    // ==============================================================================================

    @Override
    public String getGAScreenName() {
        return "Widget Settings WooCommerce Log In";
    }

    @Override
    protected void handleIntent(Intent intent) {
        super.handleIntent(intent);
        // The flag defaults to false when the intent has no "use_ssl" extra.
        this.useSsl = intent.getBooleanExtra("use_ssl", false);
    }

    @Override
    public void onAccountLoaded(AccountVO accountVO) {
        super.onAccountLoaded(accountVO);
        showLoginFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the layout that holds the R.id.fragment container used by showLoginFragment.
        setContentView(R.layout.activity);
    }

    @Override
    protected void onDataRetrieved(ActivityWidgetPreference.ActivityPreferenceData data) {
        super.onDataRetrieved(data);
        dataLoaded = true;
        showLoginFragment();
    }

    @Override
    protected boolean shouldReportGAScreen() {
        return true;
    }
}
