/*
 * Reads the OAuth2 client id, client secret and scope from a widget schema property when the
 * preference is built, and on activation opens the calendar login activity with those values.
 * startPreferenceActivity first checks that the edited property has type "object" and the class
 * given at construction. It then stops with a long toast if the id or secret is empty; scope may
 * be empty and is passed through. The expected class is kept in a static field, so the most
 * recently constructed instance sets it for all instances.
 */
package com.solnenix.jalvazo.pelraro.config.calendar;

import app.util.ConversionUtils;
import app.util.ToastHelper;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchemaProperty;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;


/**
 * Provides Google Calendar authorization related widget's properties.
 */
public final class CalendarWidgetPreference extends ActivityWidgetPreference {

    public CalendarWidgetPreference(final Activity context,
                                    final WidgetSettingsSchemaProperty data,
                                    final String objectClass) {
        super(context);

        //noinspection unchecked
        clientId = ConversionUtils.toStringOrNull(data.get(OAUTH2_PROPERTY_CLIENT_ID));
        //noinspection unchecked

        clientSecret = ConversionUtils.toStringOrNull(data.get(OAUTH2_PROPERTY_CLIENT_SECRET));
        //noinspection unchecked
        scope = ConversionUtils.toStringOrNull(data.get(OAUTH2_PROPERTY_SCOPE));

        CalendarWidgetPreference.objectClass = objectClass;
    }

    @Override
    protected void startPreferenceActivity(final Activity context, final ActivityWidgetPreference.ActivityPreferenceData data) {
        // The literal comes first in equals, so a null type fails the check instead of throwing.
        if(!"object".equals(data.schemaProperty.getType())) {
            throw new RuntimeException("Property type is not OBJECT");
        }
        // objectClass must have been set by a constructor before this runs, otherwise this call
        // throws NullPointerException.
        if (!objectClass.equals(data.schemaProperty.getObjectClass())) {
            throw new RuntimeException("Property class is not CALENDAR_CREDENTIALS");
        }

        // A null or empty id or secret ends here with a toast rather than an exception, and no
        // activity is started.
        if(TextUtils.isEmpty(clientId)) {
            ToastHelper.getInstance().showText(context, "\"client_id\" was not set by developer", Toast.LENGTH_LONG);
            return;
        }
        if(TextUtils.isEmpty(clientSecret)) {
            ToastHelper.getInstance().showText(context, "\"client_secret\" was not set by developer", Toast.LENGTH_LONG);
            return;
        }

        final Intent intent = new Intent(context, GCLoginPreferenceActivity.class);
        // The extra keys below must match what GCLoginPreferenceActivity reads: its
        // EXTRA_CLIENT_ID, EXTRA_CLIENT_SECRET and EXTRA_SCOPE are "client_id", "client_secret"
        // and "scope".
        intent.putExtra("com.solnenix.jalvazo.ui.preference.ActivityPreference.extras.EXTRA_DATA", data);
        intent.putExtra("client_id", clientId);
        intent.putExtra("client_secret", clientSecret);
        intent.putExtra("scope", scope);
        context.startActivity(intent);
    }

    private final String clientId;
    private final String clientSecret;
    private final String scope;

    private static String objectClass;
    private static final String OAUTH2_PROPERTY_CLIENT_ID = "client_id";
    private static final String OAUTH2_PROPERTY_CLIENT_SECRET = "client_secret";
    private static final String OAUTH2_PROPERTY_SCOPE = "scope";
}
