/*
 * Passes each event name and parameter Bundle to the injected Firebase AnalyticsConnector, always
 * under the fixed origin "clx".
 */
package analytics;

import android.os.Bundle;

import com.google.firebase.analytics.connector.AnalyticsConnector;

public class AnalyticsEventLogger implements AnalyticsEventListener {

    private final AnalyticsConnector connector;

    public AnalyticsEventLogger(AnalyticsConnector connector) {
        this.connector = connector;
    }

    @Override
    public void logEvent(String value, Bundle args) {
        connector.logEvent("clx", value, args);
    }
}
