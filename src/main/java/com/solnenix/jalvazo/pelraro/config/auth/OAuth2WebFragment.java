/*
 * Hosts an OAuth2 sign-in flow in a fragment whose ViewFlipper has three pages: a login page (0),
 * the authorization web view (1) and a page shown when the params already carry a token (2).
 * Params arrive in the fragment arguments built by createArgs. handleArgs reads them in onCreate
 * or onArgumentsChanged, saved instance state may replace them, and onViewCreated hands them to
 * the OAuth2WebView. The web view's listener toggles a progress spinner while pages load and
 * forwards a retrieved token or an error to the host. onAttach requires the host to implement
 * TokenCallback.
 */
package com.solnenix.jalvazo.pelraro.config.auth;

import util.Logger;
import app.util.OAuth2Utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.oauth.OAuthException;
import com.solnenix.jalvazo.client.oauth.OAuthWebViewBase;
import com.solnenix.jalvazo.client.oauth2.OAuth2Params;
import com.solnenix.jalvazo.client.oauth2.OAuth2Token;
import com.solnenix.jalvazo.client.oauth2.OAuth2WebView;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.ui.BaseFragment;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

public class OAuth2WebFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "LoginPreferenceFragment";

    /**
     * Bundle key under which onSaveInstanceState stores the InstanceState parcel and onCreate
     * looks it up, so both sides must use this same key.
     */
    private static final String KEY_INSTANCE_STATE = "com.solnenix.jalvazo.pelraro.config" +
            ".auth.OAuth2WidgetPreferenceFragment.KEY_INSTANCE_STATE";

    private ViewFlipper mViewFlipper;
    private OAuth2WebView mOAuth2WebView;
    private Button mLoginButton;
    private TokenCallback mTokenCallback;
    private CircularProgressBar circularProgressBardWeb;

    private OAuth2Params mOAuth2Params;
    /**
     * Saved and restored together with mOAuth2Params; while it is true, argument updates through
     * onArgumentsChanged leave mOAuth2Params unchanged.
     */
    private boolean mSetOAuth2ParamsCalled;

    /**
     * Receives callbacks from mOAuth2WebView once onViewCreated registers it; request start and
     * cancel are ignored, so only a token, an error or page-load events reach the spinner or the
     * host.
     */
    private final OAuthWebViewBase.Listener<OAuth2Token> mOAuthListener = new OAuthWebViewBase.Listener<OAuth2Token>() {
        @Override
        public void onTokenRequestStarted() {
        }

        @Override
        public void onTokenRequestCanceled() {
        }

        @Override
        public void onTokenRetrieved(OAuth2Token token) {
            // The token goes to the host with a null exception, and onError sends the reverse
            // pair, so the host tells success from failure by which argument is non-null.
            mTokenCallback.callbackToken(token, null);
            Logger.debug(TAG, "Access token retrieved");
        }

        @Override
        public void onError(OAuthException exception) {
            mTokenCallback.callbackToken(null, exception);
        }

        @Override
        public void onPageStarted() {
            setCircularProgressBar(true);
        }

        @Override
        public void onPageFinished() {
            setCircularProgressBar(false);
        }
    };

    /**
     * Extends the account arguments from AbstractOAuthLoginFragment with the params under
     * EXTRA_OAUTH2_PARAMS, the key that handleArgs reads back.
     */
    public static Bundle createArgs(AccountVO account, OAuth2Params params) {
        Bundle args = AbstractOAuthLoginFragment.createArgs(account);
        args.putParcelable(OAuth2WidgetPreference.EXTRA_OAUTH2_PARAMS, params);
        return args;
    }

    /**
     * Loads mOAuth2Params from args and throws when args or the params in them are missing. When
     * internalCall is true and mSetOAuth2ParamsCalled is set, the current params are kept and args
     * are only checked for null.
     */
    private void handleArgs(final Bundle args, final boolean internalCall) {
        if(args == null) {
            throw new IllegalArgumentException("Arguments must be supplied");
        }

        if(!internalCall || !mSetOAuth2ParamsCalled) {
            mOAuth2Params = args.getParcelable(OAuth2WidgetPreference.EXTRA_OAUTH2_PARAMS);
            if(mOAuth2Params == null) {
                throw new IllegalArgumentException(
                        OAuth2WidgetPreference.EXTRA_OAUTH2_PARAMS + " must not be null");
            }
        }
    }

    private boolean isFacebook() {
        return mOAuth2Params != null && OAuth2Utils.isAuthorizationUrlContaining(mOAuth2Params,
                "facebook.com");
    }

    /**
     * Shows the spinner while a web page loads; when loading finishes it hides the spinner and
     * stops its animation through progressiveStop.
     */
    private void setCircularProgressBar(boolean bShow) {
        if (bShow) {
            circularProgressBardWeb.setVisibility(View.VISIBLE);
            circularProgressBardWeb.getProgressDrawable();
        } else {
            circularProgressBardWeb.setVisibility(View.GONE);
            circularProgressBardWeb.progressiveStop();
        }
    }

    /**
     * Swaps the login button's icon and label and the tip header and body texts for the Facebook
     * variants. The view must be the inflated layout so the tip views can be found, and
     * mLoginButton must already be bound.
     */
    private void updateUiForFacebook(View view) {

        mLoginButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_f2f2f2_background, 0, 0,
                0);
        mLoginButton.setText(R.string.btn_login_facebook);

        final TextView mTipHeaderText = (TextView) view.findViewById(R.id.tip_header_text);
        final TextView mTipBodyText = (TextView) view.findViewById(R.id.tip_body_text);
        mTipHeaderText.setText(R.string.facebook_login_permissions_tip_header);
        mTipBodyText.setText(R.string.facebook_login_permissions_tip_body);
    }

    /**
     * Goes back from the web view page to the login page; false when the web view is not shown.
     */
    public boolean closeWebViewIfShown() {
        if (mViewFlipper == null || mViewFlipper.getDisplayedChild() != 1) {
            return false;
        }
        mViewFlipper.setDisplayedChild(0);
        return true;
    }

    public OAuth2Params getOAuth2Params() {
        return mOAuth2Params;
    }

    @Override
    public void onArgumentsChanged(Bundle args) {
        super.onArgumentsChanged(args);
        handleArgs(args, true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context itself becomes the callback, so attaching to a context without
        // TokenCallback throws here instead of failing later when the first token arrives.
        if(!(context instanceof TokenCallback)) {
            throw new RuntimeException(context.toString() + " must implement TokenCallback");
        }

        mTokenCallback = (TokenCallback) context;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_done: {
                // Done reports a (null, null) pair, meaning no token and no error.
                mTokenCallback.callbackToken(null, null);
                break;
            }

            case R.id.btn_login: {
                // The web view page is shown before authorization starts so the provider's page is
                // visible while it loads; closeWebViewIfShown flips back to page 0.
                mViewFlipper.setDisplayedChild(1);
                mOAuth2WebView.startAuthorization();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read first so that any saved state below overrides them; after a
        // recreation, the saved params and flag win over the original arguments.
        handleArgs(getArguments(), false);

        if(savedInstanceState != null) {
            InstanceState state = savedInstanceState.getParcelable(KEY_INSTANCE_STATE);
            if(state != null) {
                mOAuth2Params = state.mOAuth2Params;
                mSetOAuth2ParamsCalled = state.mSetOAuth2ParamsCalled;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_oauth2_web, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mTokenCallback = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the params together with the flag so that onCreate can restore both after the
        // fragment is recreated.
        InstanceState state = new InstanceState();
        state.mOAuth2Params = mOAuth2Params;
        state.mSetOAuth2ParamsCalled = mSetOAuth2ParamsCalled;
        outState.putParcelable(KEY_INSTANCE_STATE, state);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mViewFlipper = (ViewFlipper) view.findViewById(R.id.content_View_Flipper);
        circularProgressBardWeb = (CircularProgressBar) view.findViewById(R.id.circularprogressbar_web);
        mOAuth2WebView = (OAuth2WebView) view.findViewById(R.id.account_oauth_web_view);

        mOAuth2Params = getOAuth2Params();
        if (mOAuth2Params.getCurrentToken() != null) {
            // A token is already present: switch to the third page.
            mViewFlipper.setDisplayedChild(2);
        }

        // The web view needs the params and the listener before the login button can call
        // startAuthorization on it.
        mOAuth2WebView.setOAuth2Params(getOAuth2Params());
        mOAuth2WebView.setListener(mOAuthListener);

        mLoginButton = (Button) view.findViewById(R.id.btn_login);
        mLoginButton.setOnClickListener(this);

        final Button done = (Button) view.findViewById(R.id.btn_done);
        done.setOnClickListener(this);

        // Facebook is detected by whether the params' authorization URL contains the text
        // facebook.com; any other provider keeps the layout's default texts.
        if(isFacebook()) {
            updateUiForFacebook(view);
        }
    }

    /**
     * Parcelable holder for the fragment's params and flag across recreation. writeToParcel and
     * the Parcel constructor must use the same order: params first, then the flag as an int,
     * written as 1 or 0 and read as true for any non-zero value.
     */
    private static final class InstanceState implements Parcelable {
        OAuth2Params mOAuth2Params;

        boolean mSetOAuth2ParamsCalled;

        InstanceState() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(mOAuth2Params, 0);
            dest.writeInt(mSetOAuth2ParamsCalled ? 1 : 0);
        }

        InstanceState(Parcel in) {
            mOAuth2Params = in.readParcelable(OAuth2Params.class.getClassLoader());
            mSetOAuth2ParamsCalled = in.readInt() != 0;
        }

        public static final Creator<InstanceState> CREATOR = new Creator<InstanceState>() {
            @Override
            public InstanceState createFromParcel(Parcel source) {
                return new InstanceState(source);
            }

            @Override
            public InstanceState[] newArray(int size) {
                return new InstanceState[size];
            }
        };
    }

    /**
     * Implemented by the host context. It receives a token with a null exception on success, a
     * null token with the exception on failure, and two nulls from the Done button.
     */
    public interface TokenCallback {
        void callbackToken(OAuth2Token token, OAuthException e);
    }
}
