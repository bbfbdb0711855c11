/*
 * Shows how many elements an array-valued preference holds and opens the array editing screen for
 * it. onValueChanged formats the size of a Collection or Object[] value as a number in the app's
 * locale. It puts that number in the title when the preference sits inside an array, and in the
 * summary otherwise. startPreferenceActivity rejects any property whose schema type is not "array"
 * and passes the preference data on to ArrayPreferenceActivity.
 */
package com.solnenix.jalvazo.pelraro.config.preference;

import android.app.Activity;
import android.content.Intent;

import java.util.Collection;

import locale.LocaleProvider;

public class ArrayValuePreference extends ActivityWidgetPreference {

    public ArrayValuePreference(Activity activity) {
        super(activity);
    }

    @Override
    protected void onValueChanged(Object value) {
        super.onValueChanged(value);
        final String title;
        // Null and values of any other type both show 0; a three-element list shows "3".
        if (value == null) {
            title = String.format(LocaleProvider.getLocale(), "%d", 0);
        } else if (value instanceof Collection) {
            title = String.format(LocaleProvider.getLocale(), "%d", ((Collection<?>) value).size());
        } else if (value instanceof Object[]) {
            title = String.format(LocaleProvider.getLocale(), "%d", ((Object[]) value).length);
        } else {
            title = String.format(LocaleProvider.getLocale(), "%d", 0);
        }
        if (isInArray()) {
            setTitle(title);
            setSummary(null);
        } else {
            setSummary(title);
        }
    }

    @Override
    protected void startPreferenceActivity(Activity activity, ActivityPreferenceData data) {
        if (!"array".equals(data.schemaProperty.getType())) {
            throw new RuntimeException("Property type is not ARRAY");
        }
        final Intent intent = new Intent(activity, ArrayPreferenceActivity.class);
        intent.putExtra("com.solnenix.jalvazo.ui.preference.ActivityPreference.extras.EXTRA_DATA", data);
        activity.startActivity(intent);
    }

}
