/*
 * Turns a JSON object keyed by arbitrary ids into a sequence of Product values. GenericJson keeps
 * every undeclared key in its unknown-keys map, and the iterator converts each value that is a map
 * into a Product through GsonSerializableUtils. Values that are not maps, or that fail to convert,
 * come out as empty Products, so iteration never stops early.
 */
package com.solnenix.jalvazo.pelraro.config.appfigures;

import util.Logger;

import androidx.annotation.NonNull;

import com.solnenix.jalvazo.utils.gson.GsonSerializableUtils;

import java.util.Iterator;
import java.util.Map;

import com.google.api.client.json.GenericJson;

import org.json.JSONException;

public final class AppFiguresProductList extends GenericJson implements Iterable<Product> {
    @Override
    public Iterator<Product> iterator() {
        // A new iterator over the unknown-keys values on each call; the keys are not kept.
        return new ProductIterator(getUnknownKeys());
    }


    private static final class ProductIterator implements Iterator<Product> {
        private final Iterator<Object> valuesIterator;


        ProductIterator(@NonNull final Map<String, Object> map) {
            valuesIterator = map.values().iterator();
        }


        @Override
        public boolean hasNext() {
            return valuesIterator.hasNext();
        }


        @Override
        public Product next() {
            final Object obj = valuesIterator.next();

            // Only nested maps can become a Product; other value types give an empty one.
            if (obj instanceof Map) {
                try {
                    //noinspection unchecked
                    return GsonSerializableUtils.mapToSerializable(
                            (Map<String, Object>) obj, Product.class);
                } catch (final JSONException e) {
                    // Conversion errors are logged, not thrown, and the item is returned as an
                    // empty Product.
                    Logger.logException("ProductIterator", e);
                }
            }

            return new Product();
        }


        @Override
        public void remove() {
            // Deletes the entry from the backing unknown-keys map.
            valuesIterator.remove();
        }
    }
}
