/* Stand-in for the HMS ProductInfo: a catalogue entry of the stand-in store (no discounts: original = current price). */
package com.huawei.hms.iap.entity;

import standin.Store;

public final class ProductInfo {
  private final Store.Product product;

  public ProductInfo(Store.Product product) {
    this.product = product;
  }

  public String getProductId() {
    return product.id;
  }

  public String getProductName() {
    return product.title;
  }

  public String getProductDesc() {
    return product.description;
  }

  public String getPrice() {
    return product.price();
  }

  public long getMicrosPrice() {
    return product.priceMicros;
  }

  public String getCurrency() {
    return product.currency;
  }

  public String getOriginalLocalPrice() {
    return product.price();
  }

  public long getOriginalMicroPrice() {
    return product.priceMicros;
  }
}
