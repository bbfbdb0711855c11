/*
 * Holds a DisplayContent, an l_2 and the Application given at construction, and hands the first
 * two back unchanged through package-private getters that ProvideDependencyFactory and
 * ProvideDisplayHelperFactory call. The layout inflater is never stored: each getLayoutInflater
 * call asks the Application for the inflater system service again.
 */
package app.display.di;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;

import com.google.firebase.inappmessaging.display.internal.l_2;

import model.DisplayContent;

public class DisplayModule {
    private final Application application;
    private final l_2 displayHelper;
    private final DisplayContent dependency;

    public DisplayModule(DisplayContent dependency,
                         l_2 displayHelper,
                         Application application) {
        this.dependency = dependency;
        this.displayHelper = displayHelper;
        this.application = application;
    }

    l_2 getDisplayHelper() {
        return displayHelper;
    }

    DisplayContent getDependency() {
        return dependency;
    }

    public LayoutInflater getLayoutInflater() {
        return (LayoutInflater) application.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
}
