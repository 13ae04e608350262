/*
 * Stand-in for the ONE store IAP SDK's PurchaseFlowParams: what a purchase flow of the
 * PurchaseClient stand-in buys.
 */
package com.gaa.sdk.iap;

public final class PurchaseFlowParams {
  final String productId;
  final int quantity;
  final String developerPayload;

  private PurchaseFlowParams(Builder builder) {
    productId = builder.productId;
    quantity = builder.quantity;
    developerPayload = builder.developerPayload;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    private String productId;
    private int quantity = 1;
    private String developerPayload;

    public Builder setProductId(String productId) {
      this.productId = productId;
      return this;
    }

    /** The stand-in store knows each product's type from its catalogue, so this one is not used. */
    public Builder setProductType(String productType) {
      return this;
    }

    public Builder setQuantity(int quantity) {
      this.quantity = quantity;
      return this;
    }

    public Builder setDeveloperPayload(String developerPayload) {
      this.developerPayload = developerPayload;
      return this;
    }

    /** The stand-in keeps no store accounts, so the game's user id is not used. */
    public Builder setGameUserId(String gameUserId) {
      return this;
    }

    public PurchaseFlowParams build() {
      return new PurchaseFlowParams(this);
    }
  }
}
