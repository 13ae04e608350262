/*
 * Stand-in for the Didomi consent SDK's ConsentChangedEvent: tells that the user status of the
 * Didomi stand-in changed (read the new status from Didomi.getUserStatus()).
 */
package io.didomi.sdk.events;

public final class ConsentChangedEvent {
}
