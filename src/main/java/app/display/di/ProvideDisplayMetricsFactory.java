/*
 * Produces DisplayMetrics, the type that the compact, internal, phone, tablet and wide factories
 * take from their metrics provider. Each get() fetches the Application from its own provider and
 * passes it to the module's provideDisplayMetrics, so both the provider and the module are
 * consulted on every call. A null from the module becomes a NullPointerException with the message
 * shown.
 */
package app.display.di;

import android.app.Application;
import android.util.DisplayMetrics;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvideDisplayMetricsFactory implements Provider<DisplayMetrics> {
    private final EventWithEncodings module;
    private final Provider<Application> applicationProvider;

    public ProvideDisplayMetricsFactory(EventWithEncodings module, Provider<Application> applicationProvider) {
        this.module = module;
        this.applicationProvider = applicationProvider;
    }

    public static ProvideDisplayMetricsFactory create(EventWithEncodings module, Provider<Application> applicationProvider) {
        return new ProvideDisplayMetricsFactory(module, applicationProvider);
    }

    public static DisplayMetrics provideDisplayMetrics(EventWithEncodings module, Application application) {
        return Preconditions.checkNotNull(module.provideDisplayMetrics(application),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public DisplayMetrics get() {
        return provideDisplayMetrics(module, applicationProvider.get());
    }

}
