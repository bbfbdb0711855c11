/*
 * Exposes the DisplayContent held by a DisplayModule as a Provider. Each get() goes through the
 * static provideDependency, which reads the module's getter and throws NullPointerException with
 * the given message if the module was built with null.
 */
package app.display.di;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import model.DisplayContent;

public final class ProvideDependencyFactory implements Provider<DisplayContent> {
    private final DisplayModule module;

    public ProvideDependencyFactory(DisplayModule module) {
        this.module = module;
    }

    public static ProvideDependencyFactory create(DisplayModule module) {
        return new ProvideDependencyFactory(module);
    }

    public static DisplayContent provideDependency(DisplayModule module) {
        return Preconditions.checkNotNull(module.getDependency(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public DisplayContent get() {
        return provideDependency(module);
    }

}
