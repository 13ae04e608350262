/*
 * Static logging wrappers that all write under one tag: d and vp log at debug and verbose level,
 * and error logs at error level with an optional throwable. function logs the name of the method
 * that called it, taken from a freshly captured stack trace.
 */
package games.my.mrgs;

import android.util.Log;

/**
 * The library's log, over android.util.Log with the tag "MRGS".
 */
public final class MRGSLog {
    private static final String TAG = "MRGS";

    private MRGSLog() {}

    public static void d(String message) {
        // String.valueOf turns a null message into the text null before it reaches Log.
        Log.d(TAG, String.valueOf(message));
    }

    /**
     * Verbose; for data such as receipts and payloads.
     */
    public static void vp(String message) {
        Log.v(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, String.valueOf(message), throwable);
    }

    /**
     * Logs the name of the calling method.
     */
    public static void function() {
        Log.d(TAG, caller(false));
    }

    /**
     * Logs the name of the calling method, and with withCaller true the method that called it.
     */
    public static void function(boolean withCaller) {
        Log.d(TAG, caller(withCaller));
    }

    private static String caller(boolean withCaller) {
        // The frame indexes below assume exactly two library frames above the caller, this method
        // and function. Calling caller from anywhere else, or adding a wrapper in between, shifts
        // them and logs the wrong method.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // 0 is caller(), 1 is function(), 2 is the method that logs.
        String text = stack.length > 2 ? name(stack[2]) : "unknown";
        // stack[3] is the method that called the logging method, reported only when asked for and
        // when the stack is deep enough.
        if (withCaller && stack.length > 3) {
            text += " called from " + name(stack[3]);
        }
        return text;
    }

    private static String name(StackTraceElement element) {
        String className = element.getClassName();
        // Only the simple class name is kept: class games.my.mrgs.MRGSMap with method put gives
        // MRGSMap#put. A class with no package has lastIndexOf -1, so its whole name stays.
        return className.substring(className.lastIndexOf('.') + 1) + "#" + element.getMethodName();
    }
}
