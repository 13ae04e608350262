/*
 * Tells an Amazon SDK that an activity became visible, calling it through reflection so nothing
 * fails when its classes are absent. It tries one class and method, then a fallback class, and
 * stops at the first that exists and is invoked without throwing. A throw is logged and the next
 * attempt runs.
 */
package games.my.mrgs.billing.internal

import android.app.Activity
import android.util.Log

import games.my.mrgs.internal.MRGSReflection

abstract class AmazonActivityNotifier {

    companion object {

        @JvmStatic
        fun notifyActivityVisible(activity: Activity) {
            try {

                if (MRGSReflection.isClassExists("com.amazon.android.CrossPlatformPluginUtils")) {
                    MRGSReflection.invokeStaticMethodWithResult(
                        "com.amazon.android.CrossPlatformPluginUtils",
                        "notifyActivityVisible",
                        arrayOf(Activity::class.java),
                        activity
                    )
                    // Returning here skips the fallback; if the invoke throws, the catch logs it
                    // and control falls through to the second attempt.
                    return
                }
            } catch (e: Throwable) {
                Log.e(
                    "MRGSAmazonBilling",
                    "Couldn't call  com.amazon.android.CrossPlatformPluginUtils",
                    e
                )
            }

            try {

                if (MRGSReflection.isClassExists("com.amazon.a.d")) {
                    MRGSReflection.invokeStaticMethodWithResult(
                        "com.amazon.a.d",
                        "a",
                        arrayOf(Activity::class.java),
                        activity
                    )
                    return
                }
            } catch (e: Throwable) {
                Log.e("MRGSAmazonBilling", "Couldn't call  com.amazon.a.d", e)
            }
            // Reached only when neither class exists or both attempts threw.
            Log.w("MRGSAmazonBilling", "NotifyActivityVisible was skipped.")
        }
    }
}
