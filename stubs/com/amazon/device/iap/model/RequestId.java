/* Stand-in for the Amazon IAP RequestId: a unique id for each request of the stand-in PurchasingService. */
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {
  private final String id = UUID.randomUUID().toString();

  @Override
  public boolean equals(Object other) {
    return other instanceof RequestId && ((RequestId) other).id.equals(id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return id;
  }
}
