/*
 * Makes the layout inflater injectable. Every get() goes through DisplayModule.getLayoutInflater,
 * which asks the Application for the inflater system service each time. If that lookup gives null,
 * Preconditions throws NullPointerException with the message rather than returning null.
 */
package app.display.di;

import android.view.LayoutInflater;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvideLayoutInflaterFactory implements Provider<LayoutInflater> {
    private final DisplayModule module;

    public ProvideLayoutInflaterFactory(DisplayModule module) {
        this.module = module;
    }

    public static ProvideLayoutInflaterFactory create(DisplayModule module) {
        return new ProvideLayoutInflaterFactory(module);
    }

    public static LayoutInflater provideLayoutInflater(DisplayModule module) {
        return Preconditions.checkNotNull(module.getLayoutInflater(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public LayoutInflater get() {
        return provideLayoutInflater(module);
    }
}
