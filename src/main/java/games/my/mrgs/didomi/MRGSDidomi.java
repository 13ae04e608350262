/*
 * Connects the consent SDK's singleton to this library's consent handling. The manager gets the
 * Firebase setting before it is registered, so every event it handles already sees that setting.
 * Two listeners are added: the manager itself and an anonymous one that overrides only
 * consentChanged. Each call to start registers a new pair.
 */
package games.my.mrgs.didomi;

import games.my.mrgs.didomi.internal.ConsentManager;

import io.didomi.sdk.Didomi;
import io.didomi.sdk.events.ConsentChangedEvent;
import io.didomi.sdk.events.EventListener;

/**
 * The start of the consent bridge: the app calls it once, after MRGService.start, with its
 * setting for Firebase Analytics.
 */
public final class MRGSDidomi {
    private MRGSDidomi() {}

    /**
     * Registers a ConsentManager with the consent SDK. Each time the user's consent becomes known
     * or changes, it is passed into Firebase Analytics (only when firebaseConsentEnabled), and then
     * the consent status is reported as received.
     */
    public static void start(boolean firebaseConsentEnabled) {
        Didomi didomi = Didomi.getInstance();
        final ConsentManager consentManager = new ConsentManager(didomi);
        consentManager.enableFirebaseConsentSetting(firebaseConsentEnabled);
        didomi.addEventListener(consentManager);
        didomi.addEventListener(new EventListener() {
            @Override
            public void consentChanged(ConsentChangedEvent event) {
                consentManager.onReceiveConsentStatus();
            }
        });
    }
}
