/*
 * Converts loosely typed values, such as those in a map parsed by Gson, into the exact Java type a
 * field declares, and moves objects between maps and GsonSerializable types. convertValue picks a
 * branch from the declared type and calls itself again for list elements and map values. Objects
 * are converted by turning the map into a Gson tree and reading that tree as the target type.
 * Lists and maps are converted in place, so the caller's collection is changed and must allow set
 * or setValue.
 */
package com.solnenix.jalvazo.utils.gson;

import com.google.common.util.concurrent.AtomicDouble;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

public abstract class GsonSerializableUtils {

    /**
     * Returns value converted to fieldType, or unchanged when no branch matches. Field is needed
     * only to read GsonArrayType on list and map fields; callers pass null for nested elements.
     */
    public static Object convertValue(final Field field,
                                      final Class<?> fieldType,
                                      final String fieldName,
                                      final Object value) throws JSONException {
        Object result = value;
        // A null value for a GsonSerializable field reaches the else branch and throws, because
        // null is not a Map.
        if (GsonSerializable.class.isAssignableFrom(fieldType) && !(result instanceof GsonSerializable)) {
            if (result instanceof Map) {
                result = mapToSerializable((Map) value, fieldType);
            } else {
                throw new JSONException("Field named ' " + fieldName + " ' type is GsonSerializable, but the map value for that key expected to be Map, but was " + (result == null ? null : result.getClass()));
            }
        }
        if (String.class.isAssignableFrom(fieldType)) {
            // Any object becomes its toString text, for example the number 3 becomes "3"; null
            // stays null.
            return result == null ? null : result.toString();
        } else if ( (boolean.class.isAssignableFrom(fieldType)) || (Boolean.class.isAssignableFrom(fieldType))) {
            if (result instanceof Boolean) {
                // do nothing
            } else if (result instanceof Number) {
                // The number is truncated to int first, so 2.0 gives true but 0.5 gives 0 and so
                // false.
                return ((Number) result).intValue() != 0;
            } else if (result instanceof String){
                // Only "true", in any letter case, gives true; any other string gives false.
                return Boolean.valueOf((String) result);
            }
        } else if (fieldType.isPrimitive() || Number.class.isAssignableFrom(fieldType)) {
            // Each branch narrows to the exact boxed type, so a Long 3 for an int field becomes
            // Integer 3 and a Double 2.7 becomes Integer 2, dropping the fraction.
            if (result instanceof Number) {
                if (Integer.TYPE.equals(fieldType) || Integer.class.equals(fieldType)) {
                    return result instanceof Integer? result : ((Number) result).intValue();
                } else if (Long.TYPE.equals(fieldType) || Long.class.equals(fieldType)) {
                    return result instanceof Long? result : ((Number) result).longValue();
                } else if (Double.TYPE.equals(fieldType) || Double.class.equals(fieldType)) {
                    return result instanceof Double? result : ((Number) result).doubleValue();
                } else if (Float.TYPE.equals(fieldType) || Float.class.equals(fieldType)) {
                    return result instanceof Float? result : ((Number) result).floatValue();
                } else if (Short.TYPE.equals(fieldType) || Short.class.equals(fieldType)) {
                    return result instanceof Short? result : ((Number) result).shortValue();
                } else if (Byte.TYPE.equals(fieldType) || Byte.class.equals(fieldType)) {
                    return result instanceof Byte? result : ((Number) result).byteValue();
                } else if (BigInteger.class.equals(fieldType)) {
                    // Goes through longValue, so a Double 2.9 becomes BigInteger 2.
                    return result instanceof BigInteger? result : BigInteger.valueOf(((Number) result).longValue());
                } else if (BigDecimal.class.equals(fieldType)) {
                    // Goes through doubleValue, so a Long keeps only the precision a double can
                    // hold.
                    return result instanceof BigDecimal? result : BigDecimal.valueOf(((Number) result).doubleValue());
                } else if (AtomicInteger.class.equals(fieldType)) {
                    return result instanceof AtomicInteger? result : new AtomicInteger(((Number) result).intValue());
                } else if (AtomicDouble.class.equals(fieldType)) {
                    return result instanceof AtomicDouble? result : new AtomicDouble(((Number) result).doubleValue());
                }
            } else if (result instanceof String) {
                // convert String to number
                Double num;
                try {
                    // Every numeric string is parsed as a double first, so "12.9" for an int field
                    // gives 12 after the narrowing below.
                    num = Double.parseDouble((String)result);
                } catch (NumberFormatException e) {
                    throw new JSONException(String.format(Locale.US, "Invalid value for fieldType '%s': '%s'", fieldType, result));
                }

                if (int.class.isAssignableFrom(fieldType) || Integer.class.isAssignableFrom(fieldType)) {
                    return num.intValue();
                } else if (long.class.isAssignableFrom(fieldType) || Long.class.isAssignableFrom(fieldType)) {
                    return num.longValue();
                } else if(short.class.isAssignableFrom(fieldType) || Short.class.isAssignableFrom(fieldType)) {
                    return num.shortValue();
                } else if (double.class.isAssignableFrom(fieldType) || Double.class.isAssignableFrom(fieldType)) {
                    return num;
                } else if (float.class.isAssignableFrom(fieldType) || Float.class.isAssignableFrom(fieldType)) {
                    return num.floatValue();
                } else if (byte.class.isAssignableFrom(fieldType) || Byte.class.isAssignableFrom(fieldType)) {
                    return num.byteValue();
                }
            }
        } else if (field != null) {
            if (result instanceof List && List.class.isAssignableFrom(fieldType)) {
                // the element type is taken from the GsonArrayType annotation
                GsonArrayType gsonArrayType = field.getAnnotation(GsonArrayType.class);
                // The annotation must list exactly one class; with none or with two, the list is
                // returned as it was.
                if (gsonArrayType != null && gsonArrayType.value() != null && gsonArrayType.value().length == 1) {
                    Class generic = gsonArrayType.value()[0];

                    @SuppressWarnings("rawtypes")
                    List list = (List) result;

                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        Object obj = list.get(i);
                        // Passing null as the field means a list nested inside an element is not
                        // converted further.
                        Object converted = convertValue(null, generic, "<LIST ARGUMENT>", obj);
                        // set the new object (if it changed)
                        if (obj != converted) {
                            @SuppressWarnings("unchecked")
                            List<Object> l = list;
                            // Replaces the element in place, so the list passed in must support
                            // set.
                            l.set(i, converted);
                        }
                    }
                }
            } else if (result instanceof Map && Map.class.isAssignableFrom(fieldType)) {
                GsonArrayType ann = field.getAnnotation(GsonArrayType.class);
                // Exactly two classes are required; only the second, the value type, is read here,
                // and keys are left as they are.
                if (ann != null && ann.value() != null && ann.value().length == 2) {
                    // the second annotation value is the map's value type
                    Class valueArg = ann.value()[1];

                    @SuppressWarnings("rawtypes")
                    Map map = (Map) result;

                    // now we need to iterate the entryset
                    @SuppressWarnings("unchecked")
                    Set<Map.Entry<String, Object>> entrySet = map.entrySet();
                    for (Map.Entry<String, Object> entry : entrySet) {
                        Object obj = entry.getValue();
                        Object converted = convertValue(null, valueArg, "<MAP VALUE ARGUMENT>", obj);
                        // set the new object (if it changed)
                        if (obj != converted) {
                            // Writes through the entry, which needs a map whose entries support
                            // setValue, such as the maps MapDeserializerDoubleAsIntFix builds.
                            entry.setValue(converted);
                        }
                    }
                }
            }
        }
        // Reached when no branch returned, for example a char field or a null value for a
        // primitive field, so the value goes back unconverted.
        return result;
    }

    /**
     * Round-trips the map through a Gson tree so the custom deserializers in GsonHolder apply to
     * the target type.
     */
    public static <T> T mapToSerializable(Map map, Class<T> type) throws JSONException {
        JsonElement mapJson = GsonHolder.getInstance().gson.toJsonTree(map);
        try {
            return GsonHolder.getInstance().gson.fromJson(mapJson, type);
        } catch (com.google.gson.JsonParseException e) {
            // String.valueOf turns a missing message into the text "null" rather than passing null
            // on.
            throw new JSONException(String.valueOf(e.getMessage()));
        }
    }

    public static Map serializableToMap(GsonSerializable serializable) {
        JsonElement map = GsonHolder.getInstance().gson.toJsonTree(serializable);
        // Asking for exactly Map<String, ?> selects MapDeserializerDoubleAsIntFix, so whole
        // numbers in the result are Long values and not Double.
        return GsonHolder.getInstance().gson.fromJson(map, new TypeToken<Map<String, ?>>(){}.getType());
    }

}
