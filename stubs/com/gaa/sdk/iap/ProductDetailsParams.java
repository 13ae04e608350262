/*
 * Stand-in for the ONE store IAP SDK's ProductDetailsParams: the product ids and type
 * ("inapp", "subscription" or "all") that a product query of the PurchaseClient stand-in asks for.
 */
package com.gaa.sdk.iap;

import java.util.ArrayList;
import java.util.List;

public final class ProductDetailsParams {
  final List<String> productIds;
  final String productType;

  private ProductDetailsParams(List<String> productIds, String productType) {
    this.productIds = productIds;
    this.productType = productType;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    private List<String> productIds = new ArrayList<>();
    private String productType = "all";

    public Builder setProductIdList(List<String> productIds) {
      this.productIds = new ArrayList<>(productIds);
      return this;
    }

    public Builder setProductType(String productType) {
      this.productType = productType;
      return this;
    }

    public ProductDetailsParams build() {
      return new ProductDetailsParams(productIds, productType);
    }
  }
}
