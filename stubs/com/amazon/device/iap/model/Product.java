/* Stand-in for the Amazon IAP Product: a catalogue entry of the stand-in store. */
package com.amazon.device.iap.model;

import standin.Store;

public final class Product {
  private final Store.Product product;

  public Product(Store.Product product) {
    this.product = product;
  }

  public String getSku() {
    return product.id;
  }

  public String getTitle() {
    return product.title;
  }

  public String getDescription() {
    return product.description;
  }

  public String getPrice() {
    return product.price();
  }

  public ProductType getProductType() {
    return ProductType.valueOf(product.type);
  }
}
