/*
 * A one-method callback with no arguments, so implementations can be lambdas.
 */
package games.my.mrgs.didomi;

/**
 * Told when the consent status has been received.
 */
public interface MRGSDidomiListener {
    void onReceiveConsentStatus();
}
