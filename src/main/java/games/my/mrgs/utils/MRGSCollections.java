/*
 * Linear search over a list with a match test from the caller, returning the result as the
 * library's Optional.
 */
package games.my.mrgs.utils;

import games.my.mrgs.utils.optional.Optional;

import java.util.List;

public final class MRGSCollections {
    private MRGSCollections() {}

    /**
     * Tells whether an item matches the key.
     */
    public interface Matcher<T, K> {
        boolean matches(T item, K key);
    }

    /**
     * The first item of the list that matches the key, or an empty Optional.
     */
    public static <T, K> Optional<T> find(List<T> items, K key, Matcher<T, K> matcher) {
        // A null list gives empty. A null item that matches also gives empty, because ofNullable
        // maps null to empty.
        if (items != null) {
            for (T item : items) {
                if (matcher.matches(item, key)) {
                    return Optional.ofNullable(item);
                }
            }
        }
        return Optional.empty();
    }
}
