/*
 * Base class for typed appFigures API requests. Its constructor passes the client, keysStoreName,
 * valueKey, emptyValue and keysStoreClass unchanged to the Google JSON client request constructor,
 * which takes a client, HTTP method, URI template, content and response class.
 */
package com.solnenix.jalvazo.pelraro.config.appfigures;

public abstract class AppFiguresPreferenceBase<T> extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<T> {

    public AppFiguresPreferenceBase(final AppFiguresClient client,
                                    final String keysStoreName,
                                    final String valueKey,
                                    final Object emptyValue,
                                    final Class<T> keysStoreClass) {
        super(client, keysStoreName, valueKey, emptyValue, keysStoreClass);
    }

}
