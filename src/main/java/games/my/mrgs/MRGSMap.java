/*
 * A LinkedHashMap with String keys, so iteration follows insertion order; MRGS.formatForHTTP
 * writes parameters in that order. It adds chainable puts and lookups along a path of keys through
 * nested maps.
 */
package games.my.mrgs;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of string keys, in insertion order, that accepts null values.
 */
public class MRGSMap extends LinkedHashMap<String, Object> {

    public MRGSMap() {
        super();
    }

    public MRGSMap(String key, Object value) {
        super();
        put(key, value);
    }

    /**
     * Puts the value and returns this map, for chaining.
     */
    public MRGSMap addObject(String key, Object value) {
        // Putting an existing key replaces its value but keeps the key's first position in the
        // iteration order.
        put(key, value);
        return this;
    }

    public Object valueForKey(String key) {
        return get(key);
    }

    public Object objectForKey(String key) {
        return get(key);
    }

    /**
     * The value at the path of keys through nested maps, or null when a step is missing.
     */
    public Object getFromPath(String... path) {
        Object value = this;
        for (String key : path) {
            // An empty path returns this map. A key whose value is null cannot be told apart from
            // a missing key, since both end with null.
            if (!(value instanceof Map)) {
                return null;
            }
            // Any Map implementation can be stepped through, not only MRGSMap.
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }
}
