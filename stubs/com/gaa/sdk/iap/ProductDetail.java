/*
 * Stand-in for the ONE store IAP SDK's ProductDetail: one catalogue product of the stand-in store
 * (standin.Store "onestore"), with its price as a plain number in its currency.
 */
package com.gaa.sdk.iap;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

import standin.Store;

public final class ProductDetail {
  private final Store.Product product;

  ProductDetail(Store.Product product) {
    this.product = product;
  }

  public String getProductId() {
    return product.id;
  }

  /** "inapp" or "subscription". */
  public String getType() {
    return product.type;
  }

  public String getTitle() {
    return product.title;
  }

  /** The price as a number, for example "0.99" or "1000". */
  public String getPrice() {
    return BigDecimal.valueOf(product.priceMicros, 6).stripTrailingZeros().toPlainString();
  }

  public String getPriceCurrencyCode() {
    return product.currency;
  }

  public String getPriceAmountMicros() {
    return String.valueOf(product.priceMicros);
  }

  public String getOriginalJson() {
    try {
      return new JSONObject()
          .put("productId", product.id)
          .put("type", product.type)
          .put("title", product.title)
          .put("description", product.description)
          .put("price", getPrice())
          .put("priceAmountMicros", product.priceMicros)
          .put("priceCurrencyCode", product.currency)
          .toString();
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }
}
