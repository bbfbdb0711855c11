/*
 * Supplies CreationExtras for ViewModelLazy, preferring an optional producer and otherwise using
 * the activity's defaults.
 */
package com.solnenix.jalvazo.ui.streaming.spotify;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class CreationExtrasProvider extends Lambda implements Function0 {
    final Function0 extrasProducer;
    final ComponentActivity activity;

    public CreationExtrasProvider(Function0 extrasProducer, ComponentActivity activity) {
        super(0);
        this.extrasProducer = extrasProducer;
        this.activity = activity;
    }

    @Override
    public final CreationExtras invoke() {
        Function0 producer = this.extrasProducer;
        // Falls back to the activity's default extras when the producer is null or returns null;
        // SpotifyActivity passes null here, so it gets the defaults.
        if(producer != null) {
            CreationExtras extras = (CreationExtras)producer.invoke();
            if(extras != null) {
                return extras;
            }
        }

        return this.activity.getDefaultViewModelCreationExtras();
    }
}
