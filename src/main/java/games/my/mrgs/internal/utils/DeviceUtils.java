/*
 * Reads identifiers for the device and for this install. One is a random id kept in the
 * "mrgs.device" preferences. Another comes from Settings.Secure, and others come from other SDKs,
 * reached only through MRGSReflection, so none of those SDKs is needed at compile time. Each has*
 * method just calls its getter and tests the result for null or empty, so it costs as much as the
 * getter.
 */
package games.my.mrgs.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.UUID;

/**
 * Ids of the device and of the app's install.
 */
public final class DeviceUtils {
    private static final String PREFERENCES = "mrgs.device";
    private static final String DEVICE_ID = "deviceId";

    private DeviceUtils() {}

    /**
     * A stable id of the app's install: made once at random and kept in the app's preferences.
     */
    public static synchronized String getDeviceIdBlocking() {
        SharedPreferences preferences = MRGSSharedPreferences.newInstance(PREFERENCES);
        String deviceId = preferences.getString(DEVICE_ID, null);
        // An empty stored string counts as missing and is replaced by a new UUID.
        if (MRGSStringUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString(DEVICE_ID, deviceId).commit();
        }
        return deviceId;
    }

    public static boolean hasAdvertisingId() {
        return MRGSStringUtils.isNotEmpty(getAdvertisingId());
    }

    /**
     * The advertising id from Google Play services, or null without them. Blocks; not for the
     * main thread.
     */
    public static String getAdvertisingId() {
        try {
            Object info = MRGSReflection.invokeStaticMethodWithResult(
                    "com.google.android.gms.ads.identifier.AdvertisingIdClient", "getAdvertisingIdInfo",
                    new Class<?>[]{Context.class}, MRGService.getAppContext());
            return (String) MRGSReflection.invokeDynamicMethod(info, "getId");
        } catch (Throwable e) {
            return null;
        }
    }

    public static boolean hasVendorId() {
        return MRGSStringUtils.isNotEmpty(getVendorId());
    }

    /**
     * The id Android gives this app's signing key on this device (Settings.Secure.ANDROID_ID).
     */
    public static String getVendorId() {
        return Settings.Secure.getString(MRGService.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean hasAppsFlyerId() {
        return MRGSStringUtils.isNotEmpty(getAppsFlyerId());
    }

    /**
     * The AppsFlyer id, or null when the app has no AppsFlyer SDK.
     */
    public static String getAppsFlyerId() {
        // Checking for the class first means an app without that SDK gets null quietly instead of
        // an error logged on every call.
        if (!MRGSReflection.isClassExists("com.appsflyer.AppsFlyerLib")) {
            return null;
        }
        try {
            Object appsFlyer = MRGSReflection.invokeStaticMethodWithResult("com.appsflyer.AppsFlyerLib", "getInstance");
            return (String) MRGSReflection.invokeDynamicMethod(appsFlyer, "getAppsFlyerUID",
                    new Class<?>[]{Context.class}, MRGService.getAppContext());
        } catch (Throwable e) {
            MRGSLog.error("DeviceUtils couldn't read the AppsFlyer id", e);
            return null;
        }
    }
}
