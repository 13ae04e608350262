/*
 * One shared cached pool runs every background task of the library: idle threads are reused, and
 * new ones are made as needed with no upper bound.
 */
package games.my.mrgs.internal.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadUtils {
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "MRGSBackground");
        // Daemon threads don't keep the JVM alive once all other threads end.
        thread.setDaemon(true);
        return thread;
    });

    private ThreadUtils() {}

    /**
     * Runs the runnable on a background thread.
     */
    public static void invokeInBackground(Runnable runnable) {
        BACKGROUND.execute(runnable);
    }
}
