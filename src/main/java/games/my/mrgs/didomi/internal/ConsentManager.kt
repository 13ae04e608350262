/*
 * Relays Didomi consent to Firebase Analytics and to the AppsFlyer part of MRGSAnalytics, reaching
 * both only through reflection so neither library has to be on the classpath. On a consent change,
 * it reads the current Didomi user status and, when the Firebase flag is on, maps enabled vendors
 * to Firebase consent types and calls setConsent. When the consent status is received, AppsFlyer
 * is told that collection has finished and, under the same flag, Firebase analytics collection is
 * switched on. The flag starts false and gates every Firebase call, but not the AppsFlyer notice.
 */
package games.my.mrgs.didomi.internal

import android.content.Context
import android.util.Log

import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.didomi.MRGSDidomiListener
import games.my.mrgs.internal.MRGSReflection

import io.didomi.sdk.Didomi
import io.didomi.sdk.events.ConsentChangedEvent
import io.didomi.sdk.events.EventListener
import io.didomi.sdk.models.UserStatus

/**
 * This class is responsible for passing consent status into MRGSAnalytics (AppsFlyer) and FirebaseAnalytics.
 */
class ConsentManager(private val didomi: Didomi) : EventListener(), MRGSDidomiListener {

    /**
     * Fully qualified names looked up by reflection; the $ names address the ConsentStatus and
     * ConsentType enums nested in FirebaseAnalytics.
     */
    companion object {
        private const val TAG = "MRGSDidomi"
        private const val FIREBASE_ANALYTICS_CLASS = "com.google.firebase.analytics.FirebaseAnalytics"
        private const val CONSENT_STATUS_ENUM = "com.google.firebase.analytics.FirebaseAnalytics\$ConsentStatus"
        private const val CONSENT_TYPE_ENUM = "com.google.firebase.analytics.FirebaseAnalytics\$ConsentType"
    }

    /**
     * Indicates whether this class should pass consent into FirebaseAnalytics automatically.
     */
    private var enableFirebaseConsentSetting: Boolean = false

    /**
     * Enables or disables passing consent into FirebaseAnalytics.
     */
    fun enableFirebaseConsentSetting(isEnabled: Boolean) {
        this.enableFirebaseConsentSetting = isEnabled
    }

    /**
     * Called when the user consent changes.
     */
    override fun consentChanged(event: ConsentChangedEvent) {
        // The event itself is not read. The full current status is fetched from Didomi, so every
        // consent type is recomputed each time.
        setFirebaseConsent(didomi.userStatus)
    }

    /**
     * Called when the consent status is received.
     */
    override fun onReceiveConsentStatus() {
        // The AppsFlyer notice runs first and ignores enableFirebaseConsentSetting. Each call
        // catches its own errors, so a failure in one does not stop the other.
        didReceiveConsentStatus()
        enableFirebaseAnalyticsCollections()
    }

    /**
     * Apply consent status into FirebaseAnalytics.
     */
    private fun setFirebaseConsent(userStatus: UserStatus) {
        if (!enableFirebaseConsentSetting) {
            return
        }
        // If any of these classes is missing, the whole update becomes a logged no-op, for example
        // when Firebase Analytics is not bundled.
        if (!MRGSReflection.isClassExists(FIREBASE_ANALYTICS_CLASS)
                || !MRGSReflection.isClassExists(CONSENT_STATUS_ENUM)
                || !MRGSReflection.isClassExists(CONSENT_TYPE_ENUM)) {
            Log.d(TAG, "Couldn't find all FirebaseAnalytics classes.")
            return
        }

        val consentMap = mutableMapOf<Any, Any>()

        val enabledVendors = userStatus.vendors.global.enabled
        // A vendor in the enabled set maps to GRANTED and any other to DENIED, and null comes back
        // only when the enum lookup fails. The first vendor drives ANALYTICS_STORAGE, and "google"
        // drives the three ad consent types.
        val firebaseApplied = getConsentStatus(enabledVendors.contains("c:googleana-4TXnJigR"))
        val googleAdsApplied = getConsentStatus(enabledVendors.contains("google"))

        if (firebaseApplied != null) {
            getConsentType("ANALYTICS_STORAGE")?.let { key ->
                consentMap[key] = firebaseApplied
            }
        }
        if (googleAdsApplied != null) {
            val adStorage = getConsentType("AD_STORAGE")
            val adUserData = getConsentType("AD_USER_DATA")
            val adPersonalization = getConsentType("AD_PERSONALIZATION")
            // Each ad consent type is added on its own, so a type whose lookup fails is left out
            // while the others are still set.
            adStorage?.let { key -> consentMap[key] = googleAdsApplied }
            adUserData?.let { key -> consentMap[key] = googleAdsApplied }
            adPersonalization?.let { key -> consentMap[key] = googleAdsApplied }
        }

        // The map is empty only when every enum lookup has failed, and in that case setConsent is
        // not called.
        if (consentMap.isNotEmpty()) {
            try {
                val instance = MRGSReflection.invokeStaticMethodWithResult(
                        FIREBASE_ANALYTICS_CLASS,
                        "getInstance",
                        arrayOf<Class<*>>(Context::class.java),
                        *arrayOf<Any?>(MRGService.getAppContext())
                )
                MRGSLog.d("Invoke FirebaseAnalytics set consent method with: $consentMap")
                // Map::class.java is java.util.Map, matching the setConsent(Map) signature; in the
                // collection call below, Boolean::class.java is the primitive boolean.
                MRGSReflection.invokeDynamicMethod(
                        instance,
                        "setConsent",
                        arrayOf<Class<*>>(Map::class.java),
                        consentMap
                )
            } catch (ex: Throwable) {
                Log.e(TAG, "Couldn't call FirebaseAnalytics#setConsent", ex)
            }
        }
    }

    /**
     * Enable data collections in the FirebaseAnalytics.
     */
    private fun enableFirebaseAnalyticsCollections() {
        if (!enableFirebaseConsentSetting) {
            return
        }
        try {
            val instance = MRGSReflection.invokeStaticMethodWithResult(
                    FIREBASE_ANALYTICS_CLASS,
                    "getInstance",
                    arrayOf<Class<*>>(Context::class.java),
                    *arrayOf<Any?>(MRGService.getAppContext())
            )
            MRGSLog.d("Invoke FirebaseAnalytics setAnalyticsCollectionEnabled with: true")
            MRGSReflection.invokeDynamicMethod(
                    instance,
                    "setAnalyticsCollectionEnabled",
                    arrayOf<Class<*>>(Boolean::class.java),
                    true
            )
        } catch (ex: Throwable) {
            Log.e(TAG, "Couldn't call FirebaseAnalytics#setAnalyticsCollectionEnabled", ex)
        }
    }

    /**
     * Notifies the AppsFlyer of MRGSAnalytics that consent collection has finished.
     */
    private fun didReceiveConsentStatus() {
        try {
            // Calls MRGSAnalytics.getInstance().getAppsFlyer().onCMPConsentCollectionFinished(),
            // innermost call first. A missing module or method throws here and is only logged.
            MRGSReflection.invokeDynamicMethod(
                    MRGSReflection.invokeDynamicMethod(
                            MRGSReflection.invokeStaticMethodWithResult(
                                    "games.my.mrgs.analytics.MRGSAnalytics",
                                    "getInstance"
                            ),
                            "getAppsFlyer"
                    ),
                    "onCMPConsentCollectionFinished"
            )
        } catch (ex: Throwable) {
            Log.e(TAG, "Couldn't call MRGSAnalytics", ex)
        }
    }

    private fun getConsentStatus(isGranted: Boolean): Any? {
        return try {
            val status = if (isGranted) "GRANTED" else "DENIED"
            MRGSReflection.getEnumValue(CONSENT_STATUS_ENUM, status)
        } catch (ex: Throwable) {
            Log.e(TAG, "Couldn't get FirebaseAnalytics.ConsentStatus", ex)
            null
        }
    }

    private fun getConsentType(type: String): Any? {
        return try {
            MRGSReflection.getEnumValue(CONSENT_TYPE_ENUM, type)
        } catch (ex: Throwable) {
            Log.e(TAG, "Couldn't get FirebaseAnalytics.ConsentType", ex)
            null
        }
    }

}
