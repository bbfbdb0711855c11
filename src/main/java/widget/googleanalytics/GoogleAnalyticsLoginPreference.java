/*
 * Opens the Google Analytics login activity for a widget credentials property, passing the OAuth
 * client id, secret and scope taken from the schema property. The key used for the client id
 * depends on which credentials class this preference was built for.
 */
package widget.googleanalytics;

import app.util.ConversionUtils;
import app.util.ToastHelper;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchemaProperty;
import com.solnenix.jalvazo.pelraro.config.googleanalytics.GALoginPreferenceActivity2;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;


public final class GoogleAnalyticsLoginPreference extends ActivityWidgetPreference {

    private final String clientId;
    private final String clientSecret;
    private final String credentialsKey;
    private final String scope;

    public GoogleAnalyticsLoginPreference(final Activity activity, final WidgetSettingsSchemaProperty schemaProperty,
                                          String credentialsKey) {
        super(activity);

        // Must be assigned before getClientIdKey() is called just below, because that method reads
        // credentialsKey.
        this.credentialsKey = credentialsKey;

        clientId = ConversionUtils.toStringOrNull(schemaProperty.get(getClientIdKey()));
        clientSecret = ConversionUtils.toStringOrNull(schemaProperty.get("client_secret"));
        scope = ConversionUtils.toStringOrNull(schemaProperty.get("scope"));
    }

    @Override
    protected void startPreferenceActivity(final Activity activity, final ActivityWidgetPreference.ActivityPreferenceData data) {
        // The property must be of type "object" with an object class equal to credentialsKey;
        // otherwise a RuntimeException is thrown. A missing client id only shows a toast and
        // starts nothing.
        if (!"object".equals(data.schemaProperty.getType())) {
            throw new RuntimeException("Property type is not OBJECT");
        }

        final String objectClass = data.schemaProperty.getObjectClass();
        if (!credentialsKey.equals(objectClass)) {
            throw new RuntimeException("Property class is not GOOGLE_ANALYTICS_CREDENTIALS");
        }

        if (TextUtils.isEmpty(clientId)) {
            ToastHelper.getInstance().showText(activity, "\"client_id\" was not set by developer", Toast.LENGTH_LONG);
            return;
        }

        final Intent intent = new Intent(activity, GALoginPreferenceActivity2.class);
        intent.putExtra("com.solnenix.jalvazo.ui.preference.ActivityPreference.extras.EXTRA_DATA", data);
        // The extra uses the same key the id was read from, so the login activity receives
        // "google_client_id" for the third variant.
        intent.putExtra(getClientIdKey(), clientId);
        intent.putExtra("client_secret", clientSecret);
        intent.putExtra("scope", scope);
        activity.startActivity(intent);
    }

    /**
     * Only "google_analytics_credentials3" maps to "google_client_id"; every other class uses
     * "client_id".
     */
    private String getClientIdKey() {
        if (credentialsKey.equals("google_analytics_credentials3")) {
            return "google_client_id";
        }
        return "client_id";
    }
}
