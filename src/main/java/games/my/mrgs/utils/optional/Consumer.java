/*
 * An action on one value; Optional.ifPresent passes it the held value.
 */
package games.my.mrgs.utils.optional;

/**
 * An operation on one value.
 */
public interface Consumer<T> {
    void accept(T value);
}
