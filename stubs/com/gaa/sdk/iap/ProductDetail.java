/*
 * Stand-in for the ONE store IAP SDK's ProductDetail: one catalogue product of the stand-in store
 * (standin.Store "onestore"), with its price as a plain number in its currency.
 */
package com.gaa.sdk.iap;

import java.math.BigDecimal;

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
    return Store.json("productId", product.id, "type", product.type, "title", product.title,
        "description", product.description, "price", getPrice(), "priceAmountMicros", product.priceMicros,
        "priceCurrencyCode", product.currency).toString();
  }
}
