/*
 * Turns a JSON object keyed by arbitrary ids into a sequence of Store values. Undeclared keys land
 * in GenericJson's unknown-keys map, and the iterator walks its values, converting each map into a
 * Store through GsonSerializableUtils. Any value that is not a map, or fails to convert, becomes
 * an empty Store, so the loop runs over every value.
 */
package com.solnenix.jalvazo.pelraro.config.appfigures;

import util.Logger;

import androidx.annotation.NonNull;

import com.solnenix.jalvazo.utils.gson.GsonSerializableUtils;

import java.util.Iterator;
import java.util.Map;

import com.google.api.client.json.GenericJson;

import org.json.JSONException;

public class AppFiguresStoreList extends GenericJson implements Iterable<Store> {
    @Override
    public Iterator<Store> iterator() {
        // Each call walks the current unknown-keys values from the start; keys are dropped.
        return new StoreIterator(getUnknownKeys());
    }


    private static final class StoreIterator implements Iterator<Store> {
        private final Iterator<Object> valuesIterator;


        StoreIterator(@NonNull final Map<String, Object> map) {
            valuesIterator = map.values().iterator();
        }


        @Override
        public boolean hasNext() {
            return valuesIterator.hasNext();
        }


        @Override
        public Store next() {
            final Object obj = valuesIterator.next();

            // Non-map values skip conversion and give an empty Store.
            if (obj instanceof Map) {
                try {
                    //noinspection unchecked
                    return GsonSerializableUtils.mapToSerializable(
                            (Map<String, Object>) obj, Store.class);
                } catch (final JSONException e) {
                    // Errors are logged and replaced by an empty Store rather than ending
                    // iteration.
                    Logger.logException("CountryIterator", e);
                }
            }

            return new Store();
        }


        @Override
        public void remove() {
            // Removal goes through to the backing unknown-keys map.
            valuesIterator.remove();
        }
    }
}
