/*
 * Adapts a web store JSON product to the BillingProduct fields. It keeps the raw JSON string and a
 * map parsed from that string, and copies the sku, localized price, currency, title and
 * description. Any of those keys that is missing becomes an empty string through optString.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.billing.BillingProduct;
import games.my.mrgs.utils.MRGSJson;

public final class MyGamesBillingProduct extends BillingProduct {
  public final JsonProduct product;

  public MyGamesBillingProduct(JsonProduct product) {
    super();
    this.product = product;
    rawPurchaseInfo = product.json.toString();
    dictionary = MRGSJson.mapWithString(rawPurchaseInfo);
    sku = product.json.optString("productId");
    price = product.json.optString("localizedPrice");
    // priceAmount is in whole currency units. For example, 2.5 gives 2500000 micros. The cast
    // truncates, and a missing amount is NaN, which casts to 0.
    final double priceAmount = product.json.optDouble("priceAmount") * 1000000;
    priceMicros = String.valueOf((long) priceAmount);
    currency = product.json.optString("priceCurrency");
    title = product.json.optString("title");
    description = product.json.optString("description");
  }
}
