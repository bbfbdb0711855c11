/*
 * Provides the settings preference for an email credential object. A factory checks the schema's
 * service list before creating it, and the value is summarized as the logged-in email address.
 * Editing opens a separate credentials activity. That activity receives the client id, secret and
 * scope read from the schema property, together with the service list.
 */
package email.widget;

import app.util.CollectionUtils;
import app.util.ConversionUtils;
import util.Logger;
import app.util.ToastHelper;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.pelraro.config.email.SMTPCredentialSetting;
import com.solnenix.jalvazo.pelraro.config.email.SMTPCredentialsPreferenceActivity;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchemaProperty;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.utils.gson.GsonSerializableUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class SmtpCredentialsWidgetPreference
    extends ActivityWidgetPreference {

    private final String clientId;
    private final String clientSecret;
    private final String scope;
    /**
     * Service names allowed by the schema; editing is refused with a toast while this is null or
     * empty.
     */
    private List services;
    /**
     * Object class this preference accepts, such as email_credentials3; it is compared with the
     * property's class before the activity is started.
     */
    private final String credentialsClass;

    private static String getTag() {
        return "SMTPCredentialsWidgetPreference";
    }

    public SmtpCredentialsWidgetPreference(Activity activity, WidgetSettingsSchemaProperty schemaProperty, String credentialsClass) {
        super(activity);
        this.clientId = ConversionUtils.toStringOrNull(schemaProperty.get("google_client_id"));
        this.clientSecret = ConversionUtils.toStringOrNull(schemaProperty.get("google_client_secret"));
        this.scope = ConversionUtils.toStringOrNull(schemaProperty.get("google_scope"));
        this.credentialsClass = credentialsClass;
    }


    /**
     * Returns null with a warning when the property has no service child, or when its enum is
     * null, empty or does not start with a string. Only the first element's type is checked before
     * the enum is converted to a string list.
     */
    public static SmtpCredentialsWidgetPreference createSmtpCredentialsPreference(Activity activity, WidgetSettingsSchemaProperty property, String credentialsClass) {
        WidgetSettingsSchemaProperty service = property.getProperties().get("service");
        if(service == null) {
            Logger.logWarning(getTag(), "No \"service\" property for EMAIL_CREDENTIALS properties");
            return null;
        }

        List serviceEnum = service.getEnum();
        if(serviceEnum != null && !serviceEnum.isEmpty()) {
            if(!(serviceEnum.get(0) instanceof String)) {
                Logger.logWarning(getTag(), "\"service\" property enum is not a String List");
                return null;
            }

            SmtpCredentialsWidgetPreference preference = new SmtpCredentialsWidgetPreference(activity, property, credentialsClass);
            preference.setServices(CollectionUtils.<String>toStringList(serviceEnum));
            return preference;
        }

        Logger.logWarning(getTag(), "\"service\" property enum is null or empty");
        return null;
    }


    public void setServices(List services) {
        this.services = services;
    }

    /**
     * Expects the stored value to be a map of credential fields, or null.
     */
    @Override
    protected void onValueChanged(Object value) {
        //noinspection unchecked
        this.onValueChanged((Map<String, Object>) value);
    }

    protected void onValueChanged(Map<String, Object> value) {
        super.onValueChanged(value);

        CharSequence summary;
        Activity activity = this.getActivity();

        // Starts as the not-set text, which stays when the value is null, fails to parse or is not
        // logged in; only a logged-in credential shows its email address.
        summary = activity.getText(R.string.smtp_not_set);
        if(value != null) {
            try {
                SMTPCredentialSetting credentialSetting = GsonSerializableUtils.mapToSerializable(value, SMTPCredentialSetting.class);
                if(credentialSetting.isLoggedIn()) {
                    summary = credentialSetting.getEmail();
                }
            }
            catch(JSONException e) {
                Logger.logError(getTag(), "Failed to parse SMTPCredentialSetting: ", e);
            }
        }

        if(this.isInArray()) {
            this.setTitle(summary);
            this.setSummary(null);
        } else {
            this.setSummary(summary);
        }
    }

    /**
     * A wrong property type or class throws. Any other failed check shows a toast and returns
     * without starting the activity.
     */
    @Override
    protected void startPreferenceActivity(final Activity activity, ActivityPreferenceData data) {

        if(!"object".equals(data.schemaProperty.getType()))
            throw new RuntimeException("Property type is not OBJECT");

        if(!this.credentialsClass.equals(data.schemaProperty.getObjectClass()))
            throw new RuntimeException("Property class is not SMTP_CREDENTIALS");

        if(this.services == null || services.isEmpty()) {
            ToastHelper.getInstance().showToast(activity, R.string.imap_no_folders, Toast.LENGTH_LONG);
            return;
        }

        if(TextUtils.isEmpty(clientId)) {
            ToastHelper.getInstance().showText(activity, "\"client_id\" was not set by developer", Toast.LENGTH_LONG);
            return;
        }

        // The third credential class is the only one allowed to have no client secret, and for it
        // no secret extra is sent at all.
        boolean isEmailCredentials3 = data.schemaProperty.getObjectClass().equalsIgnoreCase("email_credentials3");
        if(TextUtils.isEmpty(clientSecret) && !isEmailCredentials3) {
            ToastHelper.getInstance().showText(activity, "\"client_secret\" was not set by developer", Toast.LENGTH_LONG);
            return;
        }

        Intent intent = new Intent(activity, SMTPCredentialsPreferenceActivity.class);
        intent.putExtra("com.solnenix.jalvazo.ui.preference.ActivityPreference.extras.EXTRA_DATA", data);
        intent.putExtra("EXTRA_CLIENT_ID", clientId);

        if(!isEmailCredentials3) {
            intent.putExtra("EXTRA_CLIENT_SECRET", clientSecret);
        }

        intent.putExtra("EXTRA_SCOPE", scope);
        intent.putExtra("EXTRA_SERVICES", CollectionUtils.toArrayList(services));
        activity.startActivity(intent);

    }
}
