/*
 * Maps a Huawei IAP ProductInfo onto BillingProduct's id, name, description, price and currency
 * fields.
 */
package games.my.mrgs.billing.internal;

import com.huawei.hms.iap.entity.ProductInfo;

import games.my.mrgs.billing.BillingProduct;

public final class HuaweiBillingProduct extends BillingProduct {
  public final ProductInfo productInfo;

  public HuaweiBillingProduct(ProductInfo productInfo) {
    super();
    this.productInfo = productInfo;
    sku = productInfo.getProductId();
    title = productInfo.getProductName();
    description = productInfo.getProductDesc();
    price = productInfo.getPrice();
    originalPrice = productInfo.getOriginalLocalPrice();
    // The original micro price is used only when it is positive. Otherwise the current micros
    // price is used: with 0 and 990000, the result is "990000".
    originalPriceMicros = (productInfo.getOriginalMicroPrice() > 0) ? Long.toString(productInfo.getOriginalMicroPrice()) : Long.toString(productInfo.getMicrosPrice());
    currency = productInfo.getCurrency();
  }
}
