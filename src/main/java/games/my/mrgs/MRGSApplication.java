/*
 * Keeps the app id and secret in a process-wide instance that MRGService.start replaces on every
 * start. The version name and code are read from the package manager on each call, through the
 * context returned by MRGService.getAppContext(), so those reads need the service to have been
 * started first.
 */
package games.my.mrgs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Facts of the app: id and secret from the start, version and build from the package.
 */
public final class MRGSApplication {
    /**
     * Volatile so that an instance set by start on one thread is visible to getInstance on any
     * other.
     */
    private static volatile MRGSApplication instance;

    private final String appId;
    private final String appSecret;

    /**
     * Package-private, so instances come only from this package, where MRGService.start creates
     * them.
     */
    MRGSApplication(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    /**
     * Null until MRGService has been started.
     */
    public static MRGSApplication getInstance() {
        return instance;
    }

    static void setInstance(MRGSApplication application) {
        instance = application;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    /**
     * The package's version name, or null when it can't be read.
     */
    public String getApplicationVersion() {
        PackageInfo info = packageInfo();
        return info == null ? null : info.versionName;
    }

    /**
     * The package's version code, or null when it can't be read.
     */
    @SuppressWarnings("deprecation")
    public String getApplicationBuild() {
        PackageInfo info = packageInfo();
        if (info == null) {
            return null;
        }
        // getLongVersionCode exists only from API 28 (P); older devices have only the int field,
        // hence the branch. The code is returned as decimal text, e.g. 42 becomes "42".
        long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        return String.valueOf(code);
    }

    private static PackageInfo packageInfo() {
        Context context = MRGService.getAppContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is logged and turned into null, so both version getters return null
            // instead of throwing.
            MRGSLog.error("MRGSApplication couldn't read the package info", e);
            return null;
        }
    }
}
