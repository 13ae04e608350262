/*
 * Stand-in for Google Play Billing's ProductDetails: a product of the stand-in store. An "inapp"
 * product has a one-time offer; a "subs" product has one offer, its base plan (no offer id), with
 * an offer token and a single pricing phase at the product's price.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

import standin.Store;

public final class ProductDetails {
  private final Store.Product product;

  ProductDetails(Store.Product product) {
    this.product = product;
  }

  /** The token that a purchase flow of the subscription's base plan must carry. */
  static String offerTokenOf(Store.Product product) {
    // A readable token made from the id, where Play Billing's offer tokens are opaque strings
    // issued by the store.
    return "base-plan:" + product.id;
  }

  public String getProductId() {
    return product.id;
  }

  public String getTitle() {
    return product.title;
  }

  public String getDescription() {
    return product.description;
  }

  /** Null for a subscription. */
  public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
    return BillingClient.ProductType.INAPP.equals(product.type) ? new OneTimePurchaseOfferDetails(product) : null;
  }

  /** Null for an in-app product. */
  public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
    return BillingClient.ProductType.SUBS.equals(product.type) ? Collections.singletonList(new SubscriptionOfferDetails(product)) : null;
  }

  @Override
  public String toString() {
    return "ProductDetails(productId=" + product.id + ", type=" + product.type + ", title=" + product.title + ")";
  }

  public static final class OneTimePurchaseOfferDetails {
    private final Store.Product product;

    OneTimePurchaseOfferDetails(Store.Product product) {
      this.product = product;
    }

    public String getFormattedPrice() {
      return product.price();
    }

    public long getPriceAmountMicros() {
      return product.priceMicros;
    }

    public String getPriceCurrencyCode() {
      return product.currency;
    }
  }

  public static final class SubscriptionOfferDetails {
    private final Store.Product product;

    SubscriptionOfferDetails(Store.Product product) {
      this.product = product;
    }

    /** Null: the only offer is the base plan. */
    public String getOfferId() {
      return null;
    }

    public String getOfferToken() {
      return offerTokenOf(product);
    }

    public PricingPhases getPricingPhases() {
      // Always a single phase at the product's price, where Play Billing may list several, such as
      // a free trial before the recurring price.
      return new PricingPhases(Collections.singletonList(new PricingPhase(product)));
    }
  }

  public static final class PricingPhases {
    private final List<PricingPhase> pricingPhaseList;

    PricingPhases(List<PricingPhase> pricingPhaseList) {
      this.pricingPhaseList = pricingPhaseList;
    }

    public List<PricingPhase> getPricingPhaseList() {
      return pricingPhaseList;
    }
  }

  public static final class PricingPhase {
    private final Store.Product product;

    PricingPhase(Store.Product product) {
      this.product = product;
    }

    public String getFormattedPrice() {
      return product.price();
    }

    public long getPriceAmountMicros() {
      return product.priceMicros;
    }

    public String getPriceCurrencyCode() {
      return product.currency;
    }
  }
}
