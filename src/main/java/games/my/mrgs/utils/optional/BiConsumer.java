/*
 * An action that takes two values and returns nothing, usable as a lambda.
 */
package games.my.mrgs.utils.optional;

/**
 * An operation on two values.
 */
public interface BiConsumer<T, U> {
    void accept(T first, U second);
}
