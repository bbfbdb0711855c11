/*
 * Gson deserializer for Map<String, ?> that rebuilds a JSON tree into plain Java values. read
 * walks the tree recursively, turning arrays into ArrayLists, objects into insertion-ordered maps
 * and primitives into Boolean, String, Long or Double. A number becomes Long only when it has no
 * fractional part, so integers do not turn into doubles such as 5.0. deserialize calls read on the
 * whole input and casts the result.
 */
package com.solnenix.jalvazo.utils.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.internal.LinkedTreeMap;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapDeserializerDoubleAsIntFix implements JsonDeserializer {

    public Object read(JsonElement in) {
        if(in.isJsonArray()){
            List<Object> list = new ArrayList<>();
            JsonElement arr = in;
            for(JsonElement anArr : arr.getAsJsonArray()){
                list.add(read(anArr));
            }
            return list;
        } else if(in.isJsonObject()){
            // LinkedTreeMap keeps keys in the order they appear in the JSON and supports setValue
            // on its entries, which convertValue relies on.
            Map<String, Object> map = new LinkedTreeMap<>();
            JsonObject obj = in.getAsJsonObject();
            Set<Map.Entry<String, JsonElement>> entries = obj.entrySet();
            for(Map.Entry<String, JsonElement> entry : entries){
                map.put(entry.getKey(), read(entry.getValue()));

            }
            return map;
        } else if(in.isJsonPrimitive()) {
            JsonPrimitive prim = in.getAsJsonPrimitive();
            Object result = null;
            if(prim.isBoolean()){
                result = prim.getAsBoolean();
            } else if(prim.isString()) {
                result = prim.getAsString();
            } else if(prim.isNumber()) {
                Number num = prim.getAsNumber();
                // The long is widened to double for the test below: 5.0 gives 5.0 == 5 and becomes
                // Long 5, while 2.5 gives 2.5 != 2 and stays Double 2.5.
                double val1 = num.doubleValue();
                long val2 = num.longValue();
                // whole numbers are returned as Long, all others as Double
                if(val1 == val2) {
                    result = num.longValue();
                }else {
                    result = num.doubleValue();
                }
            }
            return result;
        }
        // Reached for JSON null, so null values stay as null entries in the map.
        return null;
    }


    @Override
    @SuppressWarnings("unchecked")
    public Map<String, ?> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // The input must be a JSON object, since an array would make read return a List and the
        // cast would fail.
        Map<String, ?> result = (Map<String, ?>) read(json);
        return result;
    }
}
