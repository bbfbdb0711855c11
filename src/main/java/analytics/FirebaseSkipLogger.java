/*
 * Ignores every event name and Bundle and only writes a fixed log message saying Firebase
 * Analytics is absent.
 */
package analytics;

import android.os.Bundle;

import util.Logger;

public class FirebaseSkipLogger implements AnalyticsEventListener {

    public FirebaseSkipLogger() {}

    @Override
    public void logEvent(String value, Bundle args) {
        Logger.getLogger().log("Skipping logging Crashlytics event to Firebase, no Firebase Analytics");
    }
}
