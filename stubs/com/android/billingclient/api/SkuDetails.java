/*
 * Stand-in for Google Play Billing's SkuDetails: a product's details read from their JSON. The
 * stand-in store has no discounts and no introductory prices, so its JSON holds neither: the
 * original price is the price and the introductory fields are empty.
 */
package com.android.billingclient.api;

import org.json.JSONObject;

import standin.Store;

public class SkuDetails {
  private final String originalJson;
  private final JSONObject json;

  private SkuDetails(JSONObject json) {
    this.originalJson = json.toString();
    this.json = json;
  }

  static SkuDetails of(Store.Product product) {
    return new SkuDetails(Store.json("productId", product.id, "type", product.type, "title", product.title,
        "description", product.description, "price", product.price(), "price_amount_micros", product.priceMicros,
        "price_currency_code", product.currency));
  }

  public String getOriginalJson() {
    return originalJson;
  }

  public String getSku() {
    return json.optString("productId");
  }

  public String getType() {
    return json.optString("type");
  }

  public String getTitle() {
    return json.optString("title");
  }

  public String getDescription() {
    return json.optString("description");
  }

  public String getPrice() {
    return json.optString("price");
  }

  public long getPriceAmountMicros() {
    return json.optLong("price_amount_micros");
  }

  public String getPriceCurrencyCode() {
    return json.optString("price_currency_code");
  }

  public String getOriginalPrice() {
    return json.optString("original_price", getPrice());
  }

  public long getOriginalPriceAmountMicros() {
    return json.optLong("original_price_micros", getPriceAmountMicros());
  }

  public String getIntroductoryPrice() {
    return json.optString("introductoryPrice");
  }

  public long getIntroductoryPriceAmountMicros() {
    return json.optLong("introductoryPriceAmountMicros");
  }

  public String getIntroductoryPricePeriod() {
    return json.optString("introductoryPricePeriod");
  }

  public int getIntroductoryPriceCycles() {
    return json.optInt("introductoryPriceCycles");
  }
}
