/*
 * Opens DeviceSettingsLegalActivity with the intent a tap on the legal row of a device's settings
 * starts. It waits for the first row of the preference screen and checks that the list is shown.
 * Clicking that row must record a view intent for LegalLinks.TERMS_URL.
 */
package com.solnenix.jalvazo.ui.device.settings;

import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.APP;
import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.device;
import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.tap;
import static com.solnenix.jalvazo.ui.device.settings.SettingsFixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import links.LegalLinks;

/** The legal documents, opened from the device's settings and shown: a tap opens the document's page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class DeviceSettingsLegalActivityTest {

    @Test
    public void opensTheTermsPage() throws Exception {
        DeviceSettingsLegalActivity legal = Robolectric.buildActivity(DeviceSettingsLegalActivity.class, tap(device("legal@example.com"), R.string.LEGAL_KEY)).setup().get();
        Preference[] terms = new Preference[1];
        until(() -> {
            PreferenceFragment f = (PreferenceFragment) legal.getFragmentManager().findFragmentById(R.id.fragment_container);
            // The first preference is the terms entry; the slot stays null until both the fragment
            // and its preference screen exist.
            terms[0] = f == null || f.getPreferenceScreen() == null ? null : f.getPreferenceScreen().getPreference(0);
            return terms[0] != null;
        });
        assertTrue(legal.findViewById(android.R.id.list).isShown());
        // The click listener is called directly, and the next recorded start must be the page's
        // view intent.
        terms[0].getOnPreferenceClickListener().onPreferenceClick(terms[0]);
        Intent page = shadowOf(APP).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(LegalLinks.TERMS_URL, page.getDataString());
    }
}
