/*
 * Builds a BillingProduct from a Google Play SkuDetails by copying its title, description, price
 * and type fields. It also parses the SkuDetails original JSON into a map and reads an optional
 * purchase token and an optional nested developer payload from it.
 */
package games.my.mrgs.billing.internal;

import com.android.billingclient.api.SkuDetails;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.billing.BillingProduct;
import games.my.mrgs.utils.MRGSJson;

public final class CachedProduct extends BillingProduct {
  public final SkuDetails skuDetails;

  public CachedProduct(SkuDetails skuDetails) {
    super();
    this.skuDetails = skuDetails;
    // rawPurchaseInfo keeps the unparsed JSON, and the dictionary below is parsed from it.
    rawPurchaseInfo = skuDetails.getOriginalJson();
    dictionary = MRGSJson.mapWithString(rawPurchaseInfo);
    sku = skuDetails.getSku();
    originalPrice = skuDetails.getOriginalPrice();
    // Micro amounts are longs in SkuDetails but are stored as strings, for example 990000 becomes
    // "990000".
    originalPriceMicros = Long.toString(skuDetails.getOriginalPriceAmountMicros());
    introductoryPrice = skuDetails.getIntroductoryPrice();
    introductoryPeriod = skuDetails.getIntroductoryPricePeriod();
    introductoryPriceCycles = String.valueOf(skuDetails.getIntroductoryPriceCycles());
    introductoryPriceMicros = Long.toString(skuDetails.getIntroductoryPriceAmountMicros());
    price = skuDetails.getPrice();
    type = skuDetails.getType();
    title = skuDetails.getTitle();
    description = skuDetails.getDescription();
    // The dictionary is null when the JSON can't be parsed, so each lookup checks it first.
    if (dictionary != null && dictionary.containsKey("purchaseToken")) {
      purchaseToken = (String) dictionary.valueForKey("purchaseToken");
    }
    // The outer developerPayload value is itself JSON, and only its inner developerPayload key is
    // kept; if the inner text doesn't parse, the field is left unset.
    if (dictionary != null && dictionary.containsKey("developerPayload")) {
      String developerPayload = (String) dictionary.valueForKey("developerPayload");
      MRGSMap payload = MRGSJson.mapWithString(developerPayload);
      if (payload != null) {
        this.developerPayload = (String) payload.objectForKey("developerPayload");
      }
    }
  }
}
