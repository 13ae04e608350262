/*
 * Stand-in for the Didomi consent SDK's Didomi: a small consent store. It keeps the user status
 * (enabled vendors, none at first); setEnabledVendors, the test's call in place of the consent
 * notice, changes it and tells the event listeners.
 */
package io.didomi.sdk;

import io.didomi.sdk.events.ConsentChangedEvent;
import io.didomi.sdk.events.EventListener;
import io.didomi.sdk.models.UserStatus;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Didomi {
  private static Didomi instance;

  private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
  private volatile UserStatus userStatus = new UserStatus(Collections.emptyList());

  private Didomi() {
  }

  /**
   * Usable at once with no initialize call, whereas the Didomi SDK must be initialized and ready
   * before its status can be read.
   */
  public static synchronized Didomi getInstance() {
    if (instance == null) {
      instance = new Didomi();
    }
    return instance;
  }

  /** Forgets the instance with its listeners and status, as a new app start would. */
  public static synchronized void reset() {
    instance = null;
  }

  public void addEventListener(EventListener listener) {
    listeners.add(listener);
  }

  public UserStatus getUserStatus() {
    return userStatus;
  }

  /** The user's choice: only these vendors are enabled. Every listener hears of the change. */
  public void setEnabledVendors(String... vendorIds) {
    userStatus = new UserStatus(Arrays.asList(vendorIds));
    for (EventListener listener : listeners) {
      listener.consentChanged(new ConsentChangedEvent());
    }
  }
}
