/*
 * Stand-in for the Didomi consent SDK's EventListener: hears the consent changes of the Didomi
 * stand-in; it ignores them unless overridden.
 */
package io.didomi.sdk.events;

/**
 * Only consentChanged is declared here, while the SDK's EventListener offers many more no-op
 * callbacks to override.
 */
public class EventListener {
  public void consentChanged(ConsentChangedEvent event) {
  }
}
