/*
 * Value type read by EdgeToEdge.enable; only the dark factory exists, so every style has dark set
 * to true.
 */
package games.my.mrgs.internal.utils;

/**
 * How a system bar is drawn over the content: its scrim color and whether it is dark (light
 * icons).
 */
public final class SystemBarStyle {
    /**
     * Package-private so that EdgeToEdge can read the fields directly.
     */
    final int scrim;
    final boolean dark;

    private SystemBarStyle(int scrim, boolean dark) {
        this.scrim = scrim;
        this.dark = dark;
    }

    /**
     * A dark bar: light icons over the scrim.
     */
    public static SystemBarStyle dark(int scrim) {
        return new SystemBarStyle(scrim, true);
    }
}
