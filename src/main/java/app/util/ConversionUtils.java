/*
 * Converts one value, or each element of a list or iterable, to a requested class, returning the
 * value unchanged when it is already an instance of that class. convertList calls convert once per
 * element. convert returns null for any pair it cannot handle, and the two list paths treat that
 * null differently. toStringOrNull backs the string branch.
 */
package app.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public abstract class ConversionUtils {

    public static Object convert(Class newType, Object value) {
        if (value == null) return null;
        // Object.class and other supertypes of the value return here, so the String branch below
        // only sees values that are not already instances of newType.
        if (newType.isInstance(value)) return value;
        if (newType.isAssignableFrom(String.class)) return toStringOrNull(value);
        else if (newType.isAssignableFrom(Boolean.class)) {
            // A Boolean is produced only from a String; any other value falls through to the final
            // null.
            if (value instanceof String) return Boolean.valueOf((String)value);
        } else if (Number.class.isAssignableFrom(newType) && value instanceof Number) {
            Number numberValue = (Number)value;
            // Narrowing follows Number's primitive conversions, e.g. a Long of 300 requested as
            // Byte gives 44 (300 - 256).
            if (Integer.class.isAssignableFrom(newType)) return numberValue.intValue();
            else if (Long.class.isAssignableFrom(newType)) return numberValue.longValue();
            else if (Float.class.isAssignableFrom(newType)) return numberValue.floatValue();
            else if (Double.class.isAssignableFrom(newType)) return numberValue.doubleValue();
            else if (Short.class.isAssignableFrom(newType)) return numberValue.shortValue();
            else if (Byte.class.isAssignableFrom(newType)) return numberValue.byteValue();
            else if (AtomicInteger.class.isAssignableFrom(newType)) return new AtomicInteger(numberValue.intValue());
            else if (AtomicLong.class.isAssignableFrom(newType)) return new AtomicLong(numberValue.longValue());
            else if (BigDecimal.class.isAssignableFrom(newType)) return BigDecimal.valueOf(numberValue.doubleValue());
            else if (BigInteger.class.isAssignableFrom(newType)) return BigInteger.valueOf(numberValue.longValue());
        }
        return null;
    }

    public static List convertList(Class elementType, Object list) {
        if (list instanceof List) {
            List l = (List)list;
            for (int i = 0; i < l.size(); ++i) {
                Object value = l.get(i);
                Object replacement = convert(elementType, value);
                // In the in-place path an element is replaced only when conversion produced a
                // different non-null object, so elements that cannot be converted stay as they
                // were.
                if (replacement != null && replacement != value) l.set(i, replacement);
            }
            return l;
        } else if (list instanceof Iterable) {
            List resultList = new ArrayList(list instanceof Collection ? ((Collection)list).size() : 10);
            for (Object value : (Iterable) list) {
                Object replacement = convert(elementType, value);
                // In the copy path, elements that convert to null are dropped, e.g. a set of 1 and
                // "x" converted to Long yields a list holding just 1L.
                if (replacement != null) resultList.add(replacement);
            }
            return resultList;
        }
        return null;
    }

    public static String toStringOrNull(Object obj) {
        if (obj instanceof String) return (String)obj;
        return obj != null ? obj.toString() : null;
    }

    public static String toStringOrEmpty(Object obj) {
        return obj != null ? obj.toString() : "";
    }
}
