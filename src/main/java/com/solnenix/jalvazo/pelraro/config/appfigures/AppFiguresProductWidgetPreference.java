/*
 * Lets the user choose AppFigures products for a widget setting in a separate activity. The static
 * factory takes the client key and secret from the schema's appfigures_auth property. From the
 * widget settings it reads the saved OAuth token pair and the ids of the stores chosen in the
 * array property whose items have class appfigures_store. startPreferenceActivity checks all four
 * credentials, then passes them, the store ids and the preference data as extras. The summary
 * lists up to ten saved product names.
 */
package com.solnenix.jalvazo.pelraro.config.appfigures;

import app.util.CollectionUtils;
import app.util.ConversionUtils;
import app.util.ToastHelper;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.pelraro.config.general.SchemaPropertyLookup;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchema;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchemaProperty;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.model.device.DeviceAppAndWidgetContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class AppFiguresProductWidgetPreference extends ActivityWidgetPreference {

    private final String clientKey;
    private final String clientSecret;

    /**
     * Left null unless create found at least one non-empty store id; it is sent as the
     * EXTRA_STORE_IDS extra.
     */
    private List storeIds;
    private String oauthToken;
    private String oauthTokenSecret;

    public AppFiguresProductWidgetPreference(Activity activity, WidgetSettingsSchemaProperty schemaProperty) {
        super(activity);
        clientKey = ConversionUtils.toStringOrNull(schemaProperty.get("_client_key"));
        clientSecret = ConversionUtils.toStringOrNull(schemaProperty.get("_client_secret"));
    }

    /**
     * Returns null after a toast when the schema has no appfigures_auth property, so callers must
     * handle a null preference.
     */
    public static AppFiguresProductWidgetPreference create(Activity activity, WidgetSettingsSchemaProperty schemaProperty, DeviceAppAndWidgetContainer deviceAppAndWidgetContainer) {
        WidgetSettingsSchema settingsSchema = deviceAppAndWidgetContainer.app.getSettingsSchema();
        Map.Entry<String, WidgetSettingsSchemaProperty> appFiguresAuthEntry = SchemaPropertyLookup.findPropertyByObjectClass(settingsSchema, "appfigures_auth");
        if (appFiguresAuthEntry == null) {
            ToastHelper.getInstance().showText(activity, String.format(Locale.US, "Property with class '%s' not found", "appfigures_auth"), Toast.LENGTH_LONG);
            return null;
        }

        // Must run before the constructor, which reads these keys from schemaProperty; the
        // caller's property object is modified in place.
        schemaProperty.put("_client_key", appFiguresAuthEntry.getValue().get("_client_key"));
        schemaProperty.put("_client_secret", appFiguresAuthEntry.getValue().get("_client_secret"));

        AppFiguresProductWidgetPreference appFiguresProductWidgetPreference = new AppFiguresProductWidgetPreference(activity, schemaProperty);

        Map<String, Object> settings = deviceAppAndWidgetContainer.widget.getSettings();
        if (settings != null) {
            Object appfiguresAuthValue = settings.get(appFiguresAuthEntry.getKey());
            if (appfiguresAuthValue instanceof Map) {
                Map<String, Object> appfiguresAuthValueMap = (Map<String, Object>) appfiguresAuthValue;
                appFiguresProductWidgetPreference.setOauthToken(ConversionUtils.toStringOrNull(appfiguresAuthValueMap.get("oauth_token")));
                appFiguresProductWidgetPreference.setOauthTokenSecret(ConversionUtils.toStringOrNull(appfiguresAuthValueMap.get("oauth_token_secret")));
            }

            // Store ids are read only when widget settings exist and the schema has an array
            // property with items of class appfigures_store.
            Map.Entry<String, WidgetSettingsSchemaProperty> appFiguresStoreEntry = SchemaPropertyLookup.findPropertyByArrayItemClass(settingsSchema, "appfigures_store");
            if (appFiguresStoreEntry != null) {
                Object storeValue = settings.get(appFiguresStoreEntry.getKey());
                if (storeValue instanceof List) {
                    List storeItems = (List) storeValue;
                    // Keeps only map items with a non-empty id. Example: [{id: "5"}, {name: "x"},
                    // "s"] yields ["5"]. If nothing is left, storeIds stays unset.
                    if (!storeItems.isEmpty()) {
                        List<String> storeIds = new ArrayList<>(storeItems.size());
                        for (int i = 0; i < storeItems.size(); ++i) {
                            Object storeObject = storeItems.get(i);
                            if (storeObject instanceof Map) {
                                String storeId = ConversionUtils.toStringOrNull(((Map<String, Object>) storeObject).get("id"));
                                if (!TextUtils.isEmpty(storeId)) {
                                    storeIds.add(storeId);
                                }
                            }
                        }
                        if (!storeIds.isEmpty()) {
                            appFiguresProductWidgetPreference.setStoreIds(storeIds);
                        }
                    }
                }
            }
        }

        return appFiguresProductWidgetPreference;
    }

    private void setOauthToken(String oauthToken) {
        this.oauthToken = oauthToken;
    }

    private void setOauthTokenSecret(String oauthTokenSecret) {
        this.oauthTokenSecret = oauthTokenSecret;
    }

    /**
     * Same ten-name summary as for countries: up to ten names joined with ", ", and null for a
     * null or empty list.
     */
    protected void updateSummary(List<Map<String, ?>> value) {
        super.onValueChanged(value);

        String summary;
        if (value == null || value.isEmpty()) {
            summary = null;
        } else {
            final int itemsToLimit = 10; //< 10 items max
            StringBuilder buf = new StringBuilder(256);
            boolean first = true;
            for (int i = 0, n = value.size(), limit = itemsToLimit; i < n && i < limit; ++i) {
                Map<String, ?> item = value.get(i);
                String name = ConversionUtils.toStringOrNull(item.get("name"));
                if (first) {
                    first = false;
                } else {
                    buf.append(',').append(' ');
                }
                buf.append(name);
            }
            summary = buf.toString();
        }

        if (isInArray()) {
            setTitle(summary);
            setSummary(null);
        } else {
            setSummary(summary);
        }
    }

    /**
     * Public, unlike the token setters; create calls it only with a non-empty list.
     */
    public void setStoreIds(List storeIds) {
        this.storeIds = storeIds;
    }

    @Override
    protected void onValueChanged(Object value) {
        updateSummary((List<Map<String, ?>>) value);
    }

    @Override
    protected void startPreferenceActivity(Activity activity, ActivityPreferenceData data) {
        // Checks run in this order: client key, client secret, then both token parts. The first
        // missing one shows its toast and nothing is launched. Unlike the auth preference, the
        // schema type is not checked here.
        if (TextUtils.isEmpty(clientKey)) {
            ToastHelper.getInstance().showText(activity, "\"_client_key\" was not set by developer", Toast.LENGTH_LONG);
            return;
        }
        if (TextUtils.isEmpty(clientSecret)) {
            ToastHelper.getInstance().showText(activity, "\"_client_secret\" was not set by developer", Toast.LENGTH_LONG);
            return;
        }
        if (TextUtils.isEmpty(oauthToken) || TextUtils.isEmpty(oauthTokenSecret)) {
            ToastHelper.getInstance().showToast(activity, R.string.message_app_auth_is_required, Toast.LENGTH_LONG);
            return;
        }

        Intent intent = new Intent(activity, AppFiguresProductsWidgetPreferenceActivity.class);
        intent.putExtra("com.solnenix.jalvazo.ui.preference.ActivityPreference.extras.EXTRA_DATA", data);
        intent.putExtra("_client_key", clientKey);
        intent.putExtra("_client_secret", clientSecret);
        // The token and store extras use EXTRA_ keys, while the client credentials reuse the
        // schema key names.
        intent.putExtra("EXTRA_OAUTH_TOKEN", oauthToken);
        intent.putExtra("EXTRA_OAUTH_TOKEN_SECRET", oauthTokenSecret);
        intent.putExtra("EXTRA_STORE_IDS", CollectionUtils.toArrayList(storeIds));

        activity.startActivity(intent);
    }
}
