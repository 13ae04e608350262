/* Stand-in for Google Play Billing's SkuDetailsParams: the SKUs and the type that a details query asks for. */
package com.android.billingclient.api;

import java.util.List;

public final class SkuDetailsParams {
  List<String> skusList;
  String type;

  public static final class Builder {
    private final SkuDetailsParams params = new SkuDetailsParams();

    public Builder setSkusList(List<String> skusList) {
      params.skusList = skusList;
      return this;
    }

    public Builder setType(String type) {
      params.type = type;
      return this;
    }

    public SkuDetailsParams build() {
      return params;
    }
  }

  public static Builder newBuilder() {
    return new Builder();
  }
}
