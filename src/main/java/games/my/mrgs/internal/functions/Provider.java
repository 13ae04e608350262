/*
 * A single-method source of a value, usable as a lambda.
 */
package games.my.mrgs.internal.functions;

/**
 * Supplies a value.
 */
public interface Provider<T> {
    T get();
}
