package com.solnenix.jalvazo.pelraro.config.appfigures;

/**
 * Passes every constructor argument unchanged to the superclass and adds no state of its own.
 */
public abstract class AppFiguresPreferenceBase extends Y2.b_2 {

    public AppFiguresPreferenceBase(final AppFiguresClient client,
                                    final String keysStoreName,
                                    final String valueKey,
                                    final Object emptyValue,
                                    final Class<?> keysStoreClass) {
        super(client, keysStoreName, valueKey, emptyValue, keysStoreClass);
    }

}
