/*
 * Null-tolerant helpers for raw collections: an order-insensitive membership comparison, a map
 * lookup that accepts a null map, and list conversions that reuse the input when it already has
 * the wanted form.
 */
package app.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public abstract class CollectionUtils {

    public static boolean hasSameElements(final Collection a, final Collection b) {

        if (a == b) {
            return true;
        }

        if (a == null || b == null) {
            return false;
        }

        if (a.isEmpty() && b.isEmpty()) {
            return true;
        }

        if (a.size() != b.size()) {
            return false;
        }

        //noinspection SuspiciousMethodCalls
        for (final Object e : a) {
            if (!b.contains(e)) {
                return false;
            }
        }

        //noinspection SuspiciousMethodCalls
        for (final Object e : b) {
            if (!a.contains(e)) {
                return false;
            }
        }

        return true;
    }

    public static Object safeGet(final Map map, final Object key) {
        return map == null ? null : map.get(key);
    }

    @SuppressWarnings({"unchecked", "ForLoopReplaceableByForEach"})
    public static ArrayList toArrayList(final List input) {

        ArrayList result = null;

        // An ArrayList comes back as the same instance, so changes through the result change the
        // caller's list; other lists are copied and null stays null.
        if (input instanceof ArrayList) {
            result = (ArrayList) input;
        } else if (input != null) {
            result = new ArrayList(input);
        }

        return result;
    }

    @SuppressWarnings("ForLoopReplaceableByForEach")
    public static List toStringList(final List input) {

        final int count = input.size();

        for (int i = 0; i < count; i++) {
            // The first non-String element found makes every element, Strings included, go through
            // toString into a new list; otherwise the input itself is returned.
            if (!(input.get(i) instanceof String)) {

                final List result = new ArrayList(count);

                for (int j = 0; j < count; j++) {
                    result.add(input.get(j).toString());
                }

                return result;
            }
        }

        return input;
    }
}
