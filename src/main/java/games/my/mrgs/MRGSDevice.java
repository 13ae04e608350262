/*
 * Reads device facts on demand: the country and language come from the JVM default locale at every
 * call, so a locale change shows up on the next call, and the device id comes from DeviceUtils.
 */
package games.my.mrgs;

import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.optional.Consumer;

import java.util.Locale;

/**
 * Facts of the device.
 */
public final class MRGSDevice {
    private static final MRGSDevice INSTANCE = new MRGSDevice();

    private MRGSDevice() {}

    public static MRGSDevice getInstance() {
        return INSTANCE;
    }

    /**
     * The country of the default locale, e.g. "US".
     */
    public String getCountry() {
        // Empty when the default locale has no country.
        return Locale.getDefault().getCountry();
    }

    /**
     * The language of the default locale, e.g. "en".
     */
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Hands the stable device id to the callback.
     */
    public void getOpenUDID(Consumer<String> callback) {
        // The callback runs synchronously on the caller's thread once
        // DeviceUtils.getDeviceIdBlocking() returns; it is not deferred.
        callback.accept(DeviceUtils.getDeviceIdBlocking());
    }
}
