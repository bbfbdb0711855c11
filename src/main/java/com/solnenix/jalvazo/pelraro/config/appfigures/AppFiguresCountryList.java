/*
 * Turns a JSON object whose keys are arbitrary identifiers into a sequence of Country values.
 * GenericJson collects every key the class does not declare into its unknown-keys map, and the
 * iterator walks that map's values, converting each nested map through GsonSerializableUtils. A
 * value that is not a map, or fails to convert, yields an empty Country instead of stopping the
 * loop.
 */
package com.solnenix.jalvazo.pelraro.config.appfigures;

import util.Logger;

import androidx.annotation.NonNull;

import com.solnenix.jalvazo.utils.gson.GsonSerializableUtils;

import java.util.Iterator;
import java.util.Map;

import com.google.api.client.json.GenericJson;

import org.json.JSONException;

public final class AppFiguresCountryList extends GenericJson implements Iterable<Country> {
    @Override
    public Iterator<Country> iterator() {
        // Each call starts a fresh iterator over the values of the unknown-keys map, so the map
        // keys themselves are dropped.
        return new CountryIterator(getUnknownKeys());
    }


    private static final class CountryIterator implements Iterator<Country> {
        private final Iterator<Object> valuesIterator;


        CountryIterator(@NonNull final Map<String, Object> map) {
            valuesIterator = map.values().iterator();
        }


        @Override
        public boolean hasNext() {
            return valuesIterator.hasNext();
        }


        @Override
        public Country next() {
            final Object obj = valuesIterator.next();

            // Only map values are converted; anything else falls through to an empty Country.
            if (obj instanceof Map) {
                try {
                    //noinspection unchecked
                    return GsonSerializableUtils.mapToSerializable(
                            (Map<String, Object>) obj, Country.class);
                } catch (final JSONException e) {
                    // A conversion error is logged and the loop continues with an empty Country,
                    // so the count of items always equals the count of values.
                    Logger.logException("CountryIterator", e);
                }
            }

            return new Country();
        }


        @Override
        public void remove() {
            // Removes the entry from the underlying unknown-keys map, not just from this view.
            valuesIterator.remove();
        }
    }
}
