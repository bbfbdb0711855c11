/*
 * Yields an l_2 from the module's provideTabletDisplay. On each get(), DisplayMetrics are drawn
 * from the metrics provider first and then forwarded through the static method, which callers
 * holding metrics may also use directly. No result is cached between calls. A null from the module
 * is rejected with a NullPointerException carrying the given message.
 */
package app.display.di;

import android.util.DisplayMetrics;

import com.google.firebase.inappmessaging.display.internal.l_2;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvideTabletDisplayFactory implements Provider<l_2> {

    private final EventWithEncodings module;
    private final Provider<DisplayMetrics> metricsProvider;

    public ProvideTabletDisplayFactory(EventWithEncodings module, Provider<DisplayMetrics> displayMetricsProvider) {
        this.module = module;
        this.metricsProvider = displayMetricsProvider;
    }

    public static ProvideTabletDisplayFactory create(EventWithEncodings module, Provider<DisplayMetrics> displayMetricsProvider) {
        return new ProvideTabletDisplayFactory(module, displayMetricsProvider);
    }

    public static l_2 provideTabletDisplay(EventWithEncodings module, DisplayMetrics metrics) {
        return Preconditions.checkNotNull(module.provideTabletDisplay(metrics),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public l_2 get() {
        return provideTabletDisplay(module, metricsProvider.get());
    }
}
