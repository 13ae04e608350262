/*
 * Switches threads: main-thread work goes through a Handler on the main looper, and background
 * work goes through the ThreadUtils pool.
 */
package games.my.mrgs.utils;

import android.os.Handler;
import android.os.Looper;

import games.my.mrgs.internal.utils.ThreadUtils;

public final class MRGSThreadUtil {
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private MRGSThreadUtil() {}

    /**
     * Runs at once when called on the main thread, else posts to the main looper.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        // On the main thread the runnable has finished when this returns. From any other thread it
        // runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN_HANDLER.post(runnable);
        }
    }

    public static void invokeInBackground(Runnable runnable) {
        ThreadUtils.invokeInBackground(runnable);
    }
}
