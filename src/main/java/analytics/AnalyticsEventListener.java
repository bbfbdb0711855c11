/*
 * Callback contract that receives one named analytics event with a Bundle.
 */
package analytics;

import android.os.Bundle;

/**
 * Receives analytics events by name with their parameters.
 */
public interface AnalyticsEventListener {
    void logEvent(String value, Bundle args);
}
