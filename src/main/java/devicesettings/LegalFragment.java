/*
 * Builds the legal preference screen in code, with one clickable entry per document. Each entry
 * keeps its URL in its click listener and opens it through BrowserHelper. The screen is assembled
 * in onCreate after the base fragment's own setup, and showContent is called once it is set.
 */
package devicesettings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.ui.device.settings.BaseDeviceSettingsFragment;

import app.util.BrowserHelper;
import links.LegalLinks;

/**
 * The legal documents (terms of service, privacy policy); a tap opens the document in the browser.
 */
public class LegalFragment extends BaseDeviceSettingsFragment {

    /**
     * The URL is captured by the listener; the title comes from a string resource.
     */
    private void addLink(PreferenceScreen screen, int titleId, final String url) {
        Preference preference = new Preference(getActivity());
        preference.setTitle(titleId);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                BrowserHelper.openUrl(getActivity(), url);
                // Returning true marks the click as handled.
                return true;
            }
        });
        screen.addPreference(preference);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Entries show in the order they are added below.
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
        addLink(screen, R.string.title_terms_of_service, LegalLinks.TERMS_URL);
        addLink(screen, R.string.title_privacy_policy, LegalLinks.PRIVACY_URL);
        setPreferenceScreen(screen);
        showContent();
    }
}
