/*
 * Shows the WordPress home address held in a widget's WooCommerce authorization map, and opens the
 * WooCommerce log-in screen when tapped. create reads the schema property's use_ssl flag once into
 * a final field. startPreferenceActivity puts that flag into the intent next to the preference
 * data. Inside an array setting the address becomes the title; elsewhere it is the summary.
 */
package widget.woocommerce;

import android.app.Activity;
import android.content.Intent;

import app.util.CollectionUtils;
import app.util.ConversionUtils;

import com.solnenix.jalvazo.model.device.DeviceAppAndWidgetContainer;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchemaProperty;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.pelraro.config.woocommerce.WooCommerceAuthSetting;
import com.solnenix.jalvazo.pelraro.config.woocommerce.WooCommerceAuthWidgetPreferenceActivity;

import java.util.Map;

/**
 * The "woocommerce_auth" object setting: shows the linked store address and opens the WooCommerce
 * log-in screen. The schema's "use_ssl" flag is handed on to that screen.
 */
public final class WooCommerceAuthWidgetPreference extends ActivityWidgetPreference {

    /**
     * True only when the schema's use_ssl value is the Boolean true; a string "true" or a missing
     * key gives false.
     */
    private final boolean useSsl;

    public static WooCommerceAuthWidgetPreference create(Activity activity,
            WidgetSettingsSchemaProperty property, DeviceAppAndWidgetContainer container) {
        final WooCommerceAuthWidgetPreference preference = new WooCommerceAuthWidgetPreference(
                activity, Boolean.TRUE.equals(property.get("use_ssl")));
        // The container is attached before the preference is handed back, so the base class has it
        // from its first use.
        preference.setWidgetContainer(container);
        return preference;
    }

    private WooCommerceAuthWidgetPreference(Activity activity, boolean useSsl) {
        super(activity);
        this.useSsl = useSsl;
    }

    @Override
    protected void startPreferenceActivity(Activity activity, ActivityPreferenceData data) {
        final Intent intent = new Intent(activity, WooCommerceAuthWidgetPreferenceActivity.class);
        intent.putExtra(EXTRA_DATA, data);
        // The same key WooCommerceAuthWidgetPreferenceActivity.handleIntent reads.
        intent.putExtra("use_ssl", useSsl);
        activity.startActivity(intent);
    }

    @Override
    protected void onValueChanged(Object value) {
        super.onValueChanged(value);
        // A non-Map value, null included, or a map without the home key gives a null address,
        // which clears the text set below.
        final String home = value instanceof Map ? ConversionUtils.toStringOrNull(
                CollectionUtils.safeGet((Map) value, WooCommerceAuthSetting.WORDPRESS_HOME)) : null;
        if (isInArray()) {
            setTitle(home);
            // In an array the address serves as the title, so the summary is cleared rather than
            // repeating it.
            setSummary(null);
        } else {
            setSummary(home);
        }
    }
}
