/*
 * Stand-in for the Didomi consent SDK's UserStatus: the vendors that the user enabled, as
 * vendors.global.enabled.
 */
package io.didomi.sdk.models;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class UserStatus {
  private final Vendors vendors;

  public UserStatus(Collection<String> enabledVendors) {
    vendors = new Vendors(new Ids(enabledVendors));
  }

  public Vendors getVendors() {
    return vendors;
  }

  public static final class Vendors {
    private final Ids global;

    Vendors(Ids global) {
      this.global = global;
    }

    public Ids getGlobal() {
      return global;
    }
  }

  /**
   * Only enabled ids are kept; the SDK's Ids also lists the disabled ones, which this stub lacks.
   */
  public static final class Ids {
    private final Set<String> enabled;

    Ids(Collection<String> enabled) {
      this.enabled = Collections.unmodifiableSet(new LinkedHashSet<>(enabled));
    }

    public Set<String> getEnabled() {
      return enabled;
    }
  }
}
