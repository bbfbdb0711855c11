/*
 * Supplies an l_2 on demand: each get() first pulls a fresh DisplayMetrics from the metrics
 * provider, then hands it to the module's provideCompactDisplay. Nothing is cached, so every call
 * repeats both steps. The static method serves callers that already hold metrics, and a null
 * result from the module becomes a NullPointerException carrying the message text.
 */
package app.display.di;

import android.util.DisplayMetrics;

import com.google.firebase.inappmessaging.display.internal.l_2;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvideCompactDisplayFactory implements Provider<l_2> {

    private final EventWithEncodings module;
    private final Provider<DisplayMetrics> metricsProvider;

    public ProvideCompactDisplayFactory(EventWithEncodings module, Provider<DisplayMetrics> displayMetricsProvider) {
        this.module = module;
        this.metricsProvider = displayMetricsProvider;
    }

    public static ProvideCompactDisplayFactory create(EventWithEncodings module, Provider<DisplayMetrics> displayMetricsProvider) {
        return new ProvideCompactDisplayFactory(module, displayMetricsProvider);
    }

    public static l_2 provideCompactDisplay(EventWithEncodings module, DisplayMetrics metrics) {
        return Preconditions.checkNotNull(module.provideCompactDisplay(metrics),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public l_2 get() {
        return provideCompactDisplay(module, metricsProvider.get());
    }
}
