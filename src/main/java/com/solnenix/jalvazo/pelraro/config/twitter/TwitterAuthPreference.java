/*
 * Shows the signed-in Twitter user of a widget setting and opens the Twitter login screen when the
 * preference is tapped. The constructor reads the consumer key and secret from the settings
 * schema. startPreferenceActivity checks the schema and both keys, then passes them with the
 * preference data to TwitterLoginPreferenceActivity. When the stored value changes, it is read as
 * a map and its user name, or a not-logged-in text, is shown as the title or the summary.
 */
package com.solnenix.jalvazo.pelraro.config.twitter;

import app.util.ConversionUtils;
import app.util.ToastHelper;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchemaProperty;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;

import java.util.Map;

public final class TwitterAuthPreference extends ActivityWidgetPreference
{
    private final String consumerKey;
    private final String consumerSecret;

    public TwitterAuthPreference(Activity activity, WidgetSettingsSchemaProperty schemaProperty)
    {
        super(activity);

        // Either key may be null here; startPreferenceActivity refuses to open the login screen in
        // that case instead of failing at construction.
        consumerKey = ConversionUtils.toStringOrNull(schemaProperty.get("consumer_key"));
        consumerSecret = ConversionUtils.toStringOrNull(schemaProperty.get("consumer_secret"));
    }

    @Override
    protected void onValueChanged(Object value)
    {
        // A non-map value fails this cast with ClassCastException; a null value passes through as
        // a null map, which the overload shows as logged out.
        @SuppressWarnings("unchecked")
        final Map<String, Object> map = (Map<String, Object>)value;
        // The Map overload is more specific, so it is chosen at compile time and this call does
        // not recurse into itself.
        onValueChanged(map);
    }

    @Override
    protected void startPreferenceActivity(Activity activity, ActivityPreferenceData data)
    {
        // The schema must describe an object of class twitter_auth; any other schema is a
        // programming error and throws instead of opening the screen.
        if (!"object".equals(data.schemaProperty.getType()))
        {
            throw new RuntimeException("Property type is not OBJECT");
        }

        if (!"twitter_auth".equals(data.schemaProperty.getObjectClass()))
        {
            throw new RuntimeException("Property class is not TWITTER_AUTH");
        }

        // TextUtils.isEmpty covers both null and empty; the user gets a long toast and no activity
        // is started.
        if (TextUtils.isEmpty(consumerKey))
        {
            ToastHelper.getInstance().showText(activity, "\"consumer_key\" was not set by developer", Toast.LENGTH_LONG);
            return;
        }

        if (TextUtils.isEmpty(consumerSecret))
        {
            ToastHelper.getInstance().showText(activity, "\"consumer_secret\" was not set by developer", Toast.LENGTH_LONG);
            return;
        }

        // Key and secret travel as separate extras; TwitterLoginPreferenceActivity throws if
        // either extra is missing or empty.
        final Intent intent = new Intent(activity, TwitterLoginPreferenceActivity.class);
        intent.putExtra("com.solnenix.jalvazo.ui.preference.ActivityPreference.extras.EXTRA_DATA", data);
        intent.putExtra(TwitterLoginPreferenceActivity.TwitterLoginPreferenceFragment.EXTRA_API_KEY, consumerKey);
        intent.putExtra(TwitterLoginPreferenceActivity.TwitterLoginPreferenceFragment.EXTRA_API_SECRET, consumerSecret);
        activity.startActivity(intent);
    }

    protected void onValueChanged(Map<String, Object> map)
    {
        super.onValueChanged(map);

        CharSequence userName;
        if (map == null)
        {
            userName = getActivity().getText(R.string.TwitterAuthPreference_userNotLoggedIn);
        }
        else
        {
            final String storedUserName = ConversionUtils.toStringOrNull(map.get(TwitterAuthSetting.USER_NAME));
            userName = storedUserName;
            // An empty stored name is treated like a missing one, so the not-logged-in text is
            // shown.
            if (userName == null || storedUserName.isEmpty())
            {
                userName = getActivity().getText(R.string.TwitterAuthPreference_userNotLoggedIn);
            }
        }

        // Inside an array the user name becomes the title and the summary is cleared; otherwise
        // the name goes in the summary and the title is left unchanged.
        if (isInArray())
        {
            setTitle(userName);
            setSummary(null);
        }
        else
        {
            setSummary(userName);
        }
    }
}
