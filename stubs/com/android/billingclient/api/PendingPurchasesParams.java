/*
 * Stand-in for Google Play Billing's PendingPurchasesParams: the client's consent to pending
 * purchases. The stand-in store delivers a pending purchase whenever a test asks for one, so it
 * keeps nothing.
 */
package com.android.billingclient.api;

public final class PendingPurchasesParams {
  public static final class Builder {
    public Builder enableOneTimeProducts() {
      return this;
    }

    public Builder enablePrepaidPlans() {
      return this;
    }

    public PendingPurchasesParams build() {
      // Builds without requiring enableOneTimeProducts, unlike Play Billing, which throws.
      return new PendingPurchasesParams();
    }
  }

  public static Builder newBuilder() {
    return new Builder();
  }
}
