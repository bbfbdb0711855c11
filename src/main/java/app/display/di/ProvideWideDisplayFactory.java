/*
 * Hands out an l_2 built by the module's provideWideDisplay. get() reads fresh DisplayMetrics from
 * the metrics provider on every call and forwards them through the static method, which callers
 * with metrics may also call directly. Nothing is kept between calls. A null from the module
 * raises NullPointerException with the message instead.
 */
package app.display.di;

import android.util.DisplayMetrics;

import com.google.firebase.inappmessaging.display.internal.l_2;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvideWideDisplayFactory implements Provider<l_2> {

    private final EventWithEncodings module;
    private final Provider<DisplayMetrics> metricsProvider;

    public ProvideWideDisplayFactory(EventWithEncodings module, Provider<DisplayMetrics> displayMetricsProvider) {
        this.module = module;
        this.metricsProvider = displayMetricsProvider;
    }

    public static ProvideWideDisplayFactory create(EventWithEncodings module, Provider<DisplayMetrics> displayMetricsProvider) {
        return new ProvideWideDisplayFactory(module, displayMetricsProvider);
    }

    public static l_2 provideWideDisplay(EventWithEncodings module, DisplayMetrics metrics) {
        return Preconditions.checkNotNull(module.provideWideDisplay(metrics),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public l_2 get() {
        return provideWideDisplay(module, metricsProvider.get());
    }

}
