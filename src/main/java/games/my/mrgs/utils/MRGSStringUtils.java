/*
 * Emptiness checks that accept null; a string of spaces counts as not empty.
 */
package games.my.mrgs.utils;

public final class MRGSStringUtils {
    private MRGSStringUtils() {}

    /**
     * True for null and for "".
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }
}
