/*
 * Builds an l_2 through the module's provideInternalDisplay, taking the DisplayMetrics input from
 * the injected metrics provider at call time. The static method does the work and also serves
 * callers that already hold metrics; get() only fetches metrics and forwards them. Each call asks
 * the module anew, and a null result becomes a NullPointerException carrying the given message.
 */
package app.display.di;

import android.util.DisplayMetrics;

import com.google.firebase.inappmessaging.display.internal.l_2;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvideInternalDisplayFactory implements Provider
{
    private final EventWithEncodings module;
    private final Provider<DisplayMetrics> metricsProvider;

    public ProvideInternalDisplayFactory(EventWithEncodings module, Provider<DisplayMetrics> displayMetricsProvider) {
        this.module = module;
        this.metricsProvider = displayMetricsProvider;
    }

    public static ProvideInternalDisplayFactory create(EventWithEncodings module, Provider<DisplayMetrics> displayMetricsProvider) {
        return new ProvideInternalDisplayFactory(module, displayMetricsProvider);
    }

    public static l_2 provideInternalDisplay(EventWithEncodings module, DisplayMetrics metrics) {
        return Preconditions.checkNotNull(module.provideInternalDisplay(metrics),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public l_2 get() {
        return provideInternalDisplay(module, metricsProvider.get());
    }
}
