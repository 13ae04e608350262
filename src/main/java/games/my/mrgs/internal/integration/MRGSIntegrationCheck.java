/*
 * Keeps one lazily created object per class in a concurrent map, so every caller asking for the
 * same class gets the same instance.
 */
package games.my.mrgs.internal.integration;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Diagnostic records of the integration, one instance per class.
 */
public final class MRGSIntegrationCheck {
    private static final ConcurrentHashMap<Class<?>, Object> DIAGNOSTICS = new ConcurrentHashMap<>();

    private MRGSIntegrationCheck() {}

    /**
     * The instance of the class, made with its no-argument constructor on first use.
     */
    public static <T> T getDiagnosticInfo(Class<T> type) {
        Object info = DIAGNOSTICS.get(type);
        if (info == null) {
            try {
                info = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Couldn't create " + type.getName(), e);
            }
            // Two threads may both construct an instance. putIfAbsent keeps the one stored first,
            // and the other thread returns that one and drops its own.
            Object previous = DIAGNOSTICS.putIfAbsent(type, info);
            if (previous != null) {
                info = previous;
            }
        }
        return type.cast(info);
    }
}
