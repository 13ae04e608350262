/*
 * Converts JSON text to and from the library's MRGSMap. Parsing goes through org.json; then toMap,
 * toList and toValue walk the tree recursively. They turn nested objects into MRGSMaps, arrays
 * into ArrayLists and JSONObject.NULL into Java null. Bad or empty input never throws: the parse
 * methods log at vp level and return null.
 */
package games.my.mrgs.utils;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON text to and from MRGSMap: objects become MRGSMaps, arrays lists and JSON null null.
 */
public final class MRGSJson {
    private MRGSJson() {}

    /**
     * The items of a JSON array, read by index.
     */
    public static final class JsonList {
        private final ArrayList<Object> items;

        JsonList(ArrayList<Object> items) {
            this.items = items;
        }

        public int size() {
            return items.size();
        }

        public Object get(int index) {
            return items.get(index);
        }

        @Override
        public String toString() {
            return items.toString();
        }
    }

    /**
     * The map of a JSON object text, or null when the text is empty or not a JSON object.
     */
    public static MRGSMap mapWithString(String json) {
        if (MRGSStringUtils.isEmpty(json)) {
            return null;
        }
        try {
            // new JSONObject rejects text whose top level is an array or a scalar, so "[1]" gives
            // null here.
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            MRGSLog.vp("MRGSJson couldn't read a map: " + e);
            return null;
        }
    }

    /**
     * The list of a JSON array text, or null when the text is empty or not a JSON array.
     */
    public static JsonList listWithString(String json) {
        if (MRGSStringUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new JsonList(toList(new JSONArray(json)));
        } catch (JSONException e) {
            MRGSLog.vp("MRGSJson couldn't read a list: " + e);
            return null;
        }
    }

    /**
     * The JSON text of the map; nested maps become objects and collections arrays.
     */
    public static String stringWithMap(MRGSMap map) {
        return new JSONObject(map).toString();
    }

    /**
     * The value as a string, or null when it is absent or JSON null.
     */
    public static String optString(JSONObject json, String key) {
        Object value = json.opt(key);
        // Numbers and booleans come back as their toString text, so 5 gives "5". JSONObject.NULL
        // is compared by identity because it is one shared sentinel.
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    private static MRGSMap toMap(JSONObject json) throws JSONException {
        MRGSMap map = new MRGSMap();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Each value is converted before it is stored, so the map never holds a JSONObject or
            // a JSONArray.
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    private static ArrayList<Object> toList(JSONArray json) throws JSONException {
        ArrayList<Object> list = new ArrayList<>(json.length());
        for (int i = 0; i < json.length(); ++i) {
            list.add(toValue(json.get(i)));
        }
        return list;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        // Strings, numbers and booleans pass through unchanged. For example, {"a":[1,null]}
        // becomes a map with key a holding a list of 1 and null.
        return value == JSONObject.NULL ? null : value;
    }
}
