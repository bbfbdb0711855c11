/*
 * Hosts the Facebook login screen for a widget setting. It reads the OAuth2 parameters from the
 * launching intent and waits until both the preference data and the account have been delivered.
 * Only then does it add the login fragment into the root container. The callbacks onDataRetrieved
 * and onAccountLoaded can arrive in either order, so each one calls showLoginFragment, which goes
 * ahead only once dataLoaded is set and an account is present. Back presses go to the login
 * fragment first, so an open web view closes before the activity does.
 */
package com.solnenix.jalvazo.pelraro.config.facebook;

import app.util.FragmentNavigator;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.oauth2.OAuth2Params;
import com.solnenix.jalvazo.pelraro.config.auth.AbstractOAuthLoginFragment;
import com.solnenix.jalvazo.pelraro.config.auth.OAuth2WidgetPreferenceFragment;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.pelraro.config.preference.WidgetPreferenceActivity;
import com.solnenix.jalvazo.model.local.AccountVO;

public final class FacebookLoginPreferenceActivity extends WidgetPreferenceActivity {

	 /**
	  * Set in handleIntent, which throws when the extra is absent, and passed on in the fragment's
	  * arguments.
	  */
	 private OAuth2Params oauth2Params;

	 /**
	  * Becomes true once onDataRetrieved has run; with a non-null account it gates
	  * showLoginFragment.
	  */
	 private boolean dataLoaded;

	 private void showLoginFragment() {
		 if (dataLoaded && getAccountVO() != null) {
			 showSupportFragment(new FragmentNavigator.FragmentSpec.FragmentSpecBuilder().setTag("TAG_FRAGMENT_LOGIN").setContainerId(R.id.root)
					 .setFragmentClass(FacebookLoginPreferenceFragment.class).setArgs(OAuth2WidgetPreferenceFragment.createArgs(getPreferenceData(), getAccountVO(), oauth2Params))
					 .build());
		 }
	 }

	 @Override
	 public String getGAScreenName() {
		 return "Widget Settings Facebook Login";
	 }

	 @Override
	 protected void handleIntent(Intent intent) {
		 super.handleIntent(intent);
		 oauth2Params = intent.getParcelableExtra("EXTRA_OAUTH2_PARAMS");
		 if (oauth2Params == null) {
			 throw new IllegalArgumentException("EXTRA_OAUTH2_PARAMS must not be null");
		 }
	 }

	 @Override
	 public void onAccountLoaded(AccountVO accountVO) {
		 super.onAccountLoaded(accountVO);
		 showLoginFragment();
	 }

	 @Override
	 public void onBackPressed() {
		 boolean handled = false;

		 Fragment fragment = getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_LOGIN");
		 if (fragment instanceof AbstractOAuthLoginFragment) {
			 AbstractOAuthLoginFragment loginFragment = (AbstractOAuthLoginFragment) fragment;
			 if (loginFragment.closeWebViewIfShown()) {
				 handled = true;
			 }
		 }

		 if (!handled) {
			 super.onBackPressed();
		 }
	 }

	 @Override
	 protected void onCreate(@Nullable Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_facebook_login_preference);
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
