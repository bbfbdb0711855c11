/*
 * Runs a two-step OAuth2 redirect. Launched with a data URI and an "EXTRA_OAUTH2_PARAMS" extra but
 * no VIEW action, onCreate keeps the preference data, params and account in fields and opens the
 * URI with an ACTION_VIEW intent. When an ACTION_VIEW intent carries a "state" query parameter,
 * handleIntent Base64-decodes the state to UTF-8 JSON and reads "type_app". It then returns the
 * redirect URI as this activity's result (when no preference data is held) or starts the matching
 * login screen with it, and finishes.
 */
package com.solnenix.jalvazo.pelraro.config.auth;

import util.Logger;

import codec.Base64Util;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.Gson;
import com.solnenix.jalvazo.client.oauth2.OAuth2Params;
import com.solnenix.jalvazo.pelraro.config.calendar.GCLoginPreferenceActivity;
import com.solnenix.jalvazo.pelraro.config.email.SMTPCredentialsPreferenceActivity;
import com.solnenix.jalvazo.pelraro.config.googleanalytics.GALoginPreferenceActivity2;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.pelraro.config.preference.WidgetPreferenceActivity;
import com.solnenix.jalvazo.model.local.AccountVO;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuth2RedirectActivity extends WidgetPreferenceActivity {

    /**
     * Extra keys used only when forwarding to the email credentials screen, filled from the OAuth2
     * params.
     */
    static final String EXTRA_CLIENT_ID = "EXTRA_CLIENT_ID";
    static final String EXTRA_CLIENT_SECRET = "EXTRA_CLIENT_SECRET";
    private static final String EXTRA_DATA = "com.solnenix.jalvazo.ui.preference.ActivityPreference.extras.EXTRA_DATA";
    static final String EXTRA_SCOPE = "EXTRA_SCOPE";

    private static final String TAG = "OAuth2RedirectActivity";

    /**
     * Filled only on the non-VIEW launch path; on an instance that never ran it they stay null,
     * and a null mData selects the web-settings result path.
     */
    private ActivityWidgetPreference.ActivityPreferenceData mData;
    private OAuth2Params mOAuth2Params;
    private AccountVO mAccountVO;

    @Override
    protected void handleIntent(Intent intent) {
        super.handleIntent(intent);
        // Redirects without data or without a state parameter, or whose state yields no intent,
        // are ignored, and the activity stays open because finish is never reached.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            Uri dataUri = getIntent().getData();
            if (dataUri != null) {
                if (dataUri.getQueryParameter("state") != null) {
                    Intent intentResult = generateIntent(dataUri.getQueryParameter("state"));
                    if (intentResult != null) {
                        // The full redirect URI, including any query parameters, travels on the
                        // outgoing intent for the receiver to read.
                        intentResult.setData(dataUri);
                        if (isOauth2FromWebSettings()) {
                            setResult(RESULT_OK, intentResult);
                        } else {
                            startActivity(intentResult);
                        }
                        finish();
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // First-launch path: without both a data URI and OAuth2 params it returns early and opens
        // nothing.
        if (!Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            Intent intent = getIntent();
            if (intent.getData() == null || intent.getParcelableExtra("EXTRA_OAUTH2_PARAMS") == null) {
                return;
            }
            mData = intent.getParcelableExtra(EXTRA_DATA);
            mOAuth2Params = intent.getParcelableExtra("EXTRA_OAUTH2_PARAMS");
            mAccountVO = intent.getParcelableExtra("extra_account");

            Intent intentRedirect = new Intent(Intent.ACTION_VIEW, getIntent().getData());

            startActivity(intentRedirect);
        }
    }

    private Intent generateIntent(String state) {
        // The state value is decoded as Base64, and the bytes are read as UTF-8 JSON.
        String json = new String(Base64Util.decode(state), Charset.forName("UTF-8"));
        String typeApp = getType(json);
        if (typeApp == null) {
            return null;
        }
        Intent intent = null;
        // Web-settings case: the result intent carries only the params. The redirect URI is
        // attached afterwards by handleIntent.
        if (isOauth2FromWebSettings()) {
            intent = new Intent();
            intent.putExtra("EXTRA_OAUTH2_PARAMS", mOAuth2Params);
        } else {
            // A type_app not listed here leaves intent null; the type is still logged, but
            // handleIntent then neither sets a result nor finishes.
            switch (typeApp) {
                case "Analytics":
                    intent = new Intent(this, GALoginPreferenceActivity2.class);
                    intent.putExtra(EXTRA_DATA, mData);
                    intent.putExtra("EXTRA_OAUTH2_PARAMS", mOAuth2Params);
                    break;
                case "Calendar":
                    intent = new Intent(this, GCLoginPreferenceActivity.class);
                    intent.putExtra(EXTRA_DATA, mData);
                    intent.putExtra("EXTRA_OAUTH2_PARAMS", mOAuth2Params);
                    break;
                case "YouTube":
                    intent = new Intent(this, OAuth2WidgetPreferenceActivity.class);
                    intent.putExtra(EXTRA_DATA, mData);
                    intent.putExtra("EXTRA_OAUTH2_PARAMS", mOAuth2Params);
                    break;
                // Only the email screen also receives the account plus client id, client secret
                // and scope as separate extras.
                case "Email":
                    intent = new Intent(this, SMTPCredentialsPreferenceActivity.class);
                    intent.putExtra(EXTRA_DATA, mData);
                    intent.putExtra("EXTRA_OAUTH2_PARAMS", mOAuth2Params);
                    intent.putExtra("extra_account", mAccountVO);
                    intent.putExtra(EXTRA_CLIENT_ID, mOAuth2Params.getClientId());
                    intent.putExtra(EXTRA_CLIENT_SECRET, mOAuth2Params.getClientSecret());
                    intent.putExtra(EXTRA_SCOPE, mOAuth2Params.getScope());
                    break;
            }
        }

        Logger.log(TAG, "Type app: " + typeApp);
        return intent;
    }

    private String getType(String json) {
        Gson gson = new Gson();

        JSONObject jsonObject = gson.fromJson(json, JSONObject.class);
        String type = null;
        try {
            // JSONObject.getString throws when the key is absent or has no string form; the trace
            // is printed and null is returned, so generateIntent returns null.
            type = jsonObject.getString("type_app");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return type;
    }

    /**
     * Without preference data the OAuth2 flow was started from the web settings.
     */
    private boolean isOauth2FromWebSettings() {
        return mData == null;
    }
}
