/* Stand-in for Google Play Billing's BillingFlowParams: what a purchase flow buys, for whom, and which subscription it replaces. */
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
  SkuDetails skuDetails;
  List<ProductDetailsParams> productDetailsParamsList;
  String obfuscatedAccountId;
  String obfuscatedProfileId;
  SubscriptionUpdateParams subscriptionUpdateParams;

  public static final class Builder {
    private final BillingFlowParams params = new BillingFlowParams();

    public Builder setSkuDetails(SkuDetails skuDetails) {
      params.skuDetails = skuDetails;
      return this;
    }

    public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
      params.productDetailsParamsList = productDetailsParamsList;
      return this;
    }

    public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
      params.obfuscatedAccountId = obfuscatedAccountId;
      return this;
    }

    public Builder setObfuscatedProfileId(String obfuscatedProfileId) {
      params.obfuscatedProfileId = obfuscatedProfileId;
      return this;
    }

    public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams subscriptionUpdateParams) {
      params.subscriptionUpdateParams = subscriptionUpdateParams;
      return this;
    }

    /**
     * No validation, unlike Play Billing, whose build throws when no product details were given.
     */
    public BillingFlowParams build() {
      return params;
    }
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class ProductDetailsParams {
    ProductDetails productDetails;
    String offerToken;

    public static final class Builder {
      private final ProductDetailsParams params = new ProductDetailsParams();

      public Builder setProductDetails(ProductDetails productDetails) {
        params.productDetails = productDetails;
        return this;
      }

      public Builder setOfferToken(String offerToken) {
        params.offerToken = offerToken;
        return this;
      }

      /**
       * No checks, unlike Play Billing, which throws when the product details are missing or a
       * subscription's offer token is unset; here a wrong offer token only shows as
       * DEVELOPER_ERROR from launchBillingFlow.
       */
      public ProductDetailsParams build() {
        return params;
      }
    }

    public static Builder newBuilder() {
      return new Builder();
    }
  }

  public static final class SubscriptionUpdateParams {
    String oldPurchaseToken;

    public interface ReplacementMode {
      /**
       * Only WITH_TIME_PRORATION (1, as in Play Billing) is defined; the library's other modes are
       * absent.
       */
      int WITH_TIME_PRORATION = 1;
    }

    public static final class Builder {
      private final SubscriptionUpdateParams params = new SubscriptionUpdateParams();

      public Builder setOldPurchaseToken(String oldPurchaseToken) {
        params.oldPurchaseToken = oldPurchaseToken;
        return this;
      }

      /** The stand-in store charges no proration, so every mode replaces the old purchase alike. */
      public Builder setSubscriptionReplacementMode(int replacementMode) {
        return this;
      }

      public SubscriptionUpdateParams build() {
        return params;
      }
    }

    public static Builder newBuilder() {
      return new Builder();
    }
  }
}
