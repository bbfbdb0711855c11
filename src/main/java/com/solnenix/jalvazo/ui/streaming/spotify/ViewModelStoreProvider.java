/*
 * Supplies the activity's ViewModelStore as a no-argument function, letting ViewModelLazy in
 * SpotifyActivity keep the view model in that store.
 */
package com.solnenix.jalvazo.ui.streaming.spotify;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelStore;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ViewModelStoreProvider extends Lambda implements Function0 {
    final ComponentActivity activity;

    @Override
    public final ViewModelStore invoke() {
        return this.activity.getViewModelStore();
    }

    public ViewModelStoreProvider(ComponentActivity activity) {
        super(0);
        this.activity = activity;
    }
}
