/*
 * Holds a value that may be absent, where absence means the field is null. One shared EMPTY
 * instance serves every type, which the unchecked cast in empty() allows.
 */
package games.my.mrgs.utils.optional;

import androidx.annotation.Nullable;

/**
 * A value that may be absent. get() on an empty Optional returns null rather than throwing.
 */
public final class Optional<T> {
    private static final Optional<?> EMPTY = new Optional<>(null);

    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    public static <T> Optional<T> of(T value) {
        // of does not reject null, so of(null) behaves as empty but is a separate instance from
        // EMPTY.
        return new Optional<>(value);
    }

    public static <T> Optional<T> ofNullable(@Nullable T value) {
        return value == null ? Optional.<T>empty() : new Optional<>(value);
    }

    public boolean isPresent() {
        // Presence is a null test, so every method treats of(null) and empty() alike.
        return value != null;
    }

    public T get() {
        return value;
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        if (value != null) {
            consumer.accept(value);
        }
    }

    @Override
    public String toString() {
        return value != null ? "Optional[" + value + "]" : "Optional.empty";
    }
}
