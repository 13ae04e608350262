/*
 * Content-Type values that Call puts in the header through toString(). Each declares UTF-8, the
 * charset Call encodes bodies with.
 */
package games.my.mrgs.internal.api;

/**
 * Content types of request bodies.
 */
public enum MediaType {
    APPLICATION_JSON("application/json; charset=utf-8"),
    APPLICATION_FORM("application/x-www-form-urlencoded; charset=utf-8");

    private final String value;

    MediaType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
