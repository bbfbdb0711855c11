/*
 * Wraps DisplayModule's stored l_2 in a Provider so it can be injected. Both get() and the static
 * provideDisplayHelper return that same stored object on every call. If the module holds null,
 * Preconditions throws NullPointerException instead.
 */
package app.display.di;

import com.google.firebase.inappmessaging.display.internal.l_2;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvideDisplayHelperFactory implements Provider<l_2> {
    private final DisplayModule module;

    public ProvideDisplayHelperFactory(DisplayModule module) {
        this.module = module;
    }

    public static ProvideDisplayHelperFactory create(DisplayModule module) {
        return new ProvideDisplayHelperFactory(module);
    }

    public static l_2 provideDisplayHelper(DisplayModule module) {
        return Preconditions.checkNotNull(module.getDisplayHelper(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public l_2 get() {
        return provideDisplayHelper(module);
    }
}
