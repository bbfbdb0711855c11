/*
 * Shows a login card for an OAuth2 provider and forwards its two buttons to the host activity. The
 * host must implement Oauth2ExtFragmentCallback, checked in onAttach; the positive button calls
 * onLoginClicked and the negative one onLogOutClicked. Arguments come from createArgs, and
 * handleIntent rejects a bundle without OAuth2 params. When the authorization URL contains
 * facebook.com, the button and legal texts switch to Facebook wording, and a current token flips
 * the header to its second view.
 */
package com.solnenix.jalvazo.pelraro.config.auth;

import app.util.OAuth2Utils;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.oauth2.OAuth2Params;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.ui.BaseFragment;

public class Oauth2ExtFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Argument and saved-state key for the OAuth2 params; createArgs, handleIntent and
     * onSaveInstanceState all repeat the same literal.
     */
    private static final String EXTRA_OAUTH2_PARAMS = "com.solnenix.jalvazo.pelraro.config.auth.Oauth2ExtFragment.EXTRA_OAUTH2_PARAMS";

    /**
     * Set in onAttach and cleared in onDetach, so clicks are only forwarded while attached.
     */
    private Oauth2ExtFragmentCallback mCallback;
    private Button mLoginButton;
    private OAuth2Params mOAuth2Params;

    public interface Oauth2ExtFragmentCallback {
        void onLogOutClicked();

        void onLoginClicked();
    }

    /**
     * Starts from AbstractOAuthLoginFragment's account arguments and adds the params, so the
     * bundle satisfies handleIntent.
     */
    public static Bundle createArgs(AccountVO account, OAuth2Params oAuth2Params) {
        Bundle extras = AbstractOAuthLoginFragment.createArgs(account);
        extras.putParcelable("com.solnenix.jalvazo.pelraro.config.auth.Oauth2ExtFragment.EXTRA_OAUTH2_PARAMS", oAuth2Params);
        return extras;
    }

    /**
     * Throws IllegalArgumentException for a null bundle or missing params; onViewCreated relies on
     * mOAuth2Params being set.
     */
    private void handleIntent(Bundle extras) {
        if (extras == null) {
            throw new IllegalArgumentException("Arguments must be supplied");
        }

        this.mOAuth2Params = extras.getParcelable("com.solnenix.jalvazo.pelraro.config.auth.Oauth2ExtFragment.EXTRA_OAUTH2_PARAMS");
        if (this.mOAuth2Params == null) {
            throw new IllegalArgumentException("EXTRA_OAUTH2_PARAMS must not be null");
        }
    }

    /**
     * Matching is done by OAuth2Utils on the authorization URL; null params count as not Facebook.
     */
    private boolean isFacebook() {
        return this.mOAuth2Params != null && OAuth2Utils.isAuthorizationUrlContaining(this.mOAuth2Params, "facebook.com");
    }

    private void updateUiForFacebook(View root) {
        this.mLoginButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_facebook_white_24dp, 0, 0, 0);
        this.mLoginButton.setText(R.string.fb_login);

        TextView legal1View = (TextView) root.findViewById(R.id.legal_1_text);
        TextView legal2View = (TextView) root.findViewById(R.id.legal_2_text);
        legal1View.setText(R.string.fb_legal_line_1);
        legal2View.setText(R.string.fb_legal_line_2);
    }

    /**
     * New arguments are validated and replace the stored params the same way as at creation.
     */
    public void onArgumentsChanged(@Nullable Bundle argsBundle) {
        super.onArgumentsChanged(argsBundle);

        this.handleIntent(argsBundle);
    }

    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Failing fast here keeps onClick from dereferencing a callback of the wrong type.
        if (!(context instanceof Oauth2ExtFragmentCallback)) {
            throw new RuntimeException(context.toString() + " must implement Oauth2ExtFragmentCallback");
        }

        this.mCallback = (Oauth2ExtFragmentCallback) context;
    }

    public void onClick(View v) {
        // Ids of any other views fall through and do nothing.
        switch (v.getId()) {
            case R.id.vg_card_separate_action_positive:
                this.mCallback.onLoginClicked();
                break;
            case R.id.vg_card_separate_action_negative:
                this.mCallback.onLogOutClicked();
        }
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.handleIntent(this.getArguments());
    }

    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v_login_fragment, container, false);
    }

    public void onDetach() {
        super.onDetach();
        this.mCallback = null;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("com.solnenix.jalvazo.pelraro.config.auth.Oauth2ExtFragment.EXTRA_OAUTH2_PARAMS", this.mOAuth2Params);
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The ViewFlipper shows its first child by default; child 1 is chosen only when a token
        // already exists.
        ViewFlipper header = (ViewFlipper) view.findViewById(R.id.vf_fragment_login_views);
        mLoginButton = (Button) view.findViewById(R.id.vg_card_separate_action_positive);
        mLoginButton.setOnClickListener(this);
        view.findViewById(R.id.vg_card_separate_action_negative).setOnClickListener(this);
        if (isFacebook()) {
            updateUiForFacebook(view);
        }

        if (this.mOAuth2Params.getCurrentToken() != null) {
            header.setDisplayedChild(1);
        }
    }
}
