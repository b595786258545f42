/*
 * Turns a JSON object string into plain Java collections, recursively. JSONToMap parses the
 * string, toMap copies each key, and toValue turns nested objects and arrays into Maps and Lists.
 */
package de.pelrivo.webapp.library.web.webbridge.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JSONUtils {

    /**
     * A JSON object as a Map: nested objects become Maps, arrays Lists, JSON null becomes null.
     */
    public static Map<String, Object> JSONToMap(String json) throws JSONException {
        return toMap(new JSONObject(json));
    }

    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        // A HashMap, so the key order of the source object is not kept.
        Map<String, Object> tmpMap = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            tmpMap.put(key, toValue(object.get(key)));
        }
        return tmpMap;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> tmpList = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                tmpList.add(toValue(array.get(i)));
            }
            return tmpList;
        } else if (value == JSONObject.NULL) {
            return null;
        }
        // Strings, booleans and numbers pass through unchanged. For example, {"a":[1,{"b":null}]}
        // becomes {a=[1, {b=null}]}.
        return value;
    }
}
