/*
 * The target store. MRGServiceParams carries one of these values, and starting the service chooses
 * the billing backend from it.
 */
package games.my.mrgs;

/**
 * The store the app is built for; it picks the billing backend.
 */
public enum MRGSPlatform {
    ANDROID,
    AMAZON,
    SAMSUNG,
    HUAWEI,
    FACEBOOK_CLOUD,
    ONESTORE,
    /**
     * A platform without a billing backend.
     */
    UNKNOWN
}
