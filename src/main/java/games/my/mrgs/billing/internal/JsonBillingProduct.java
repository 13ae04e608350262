/*
 * Fills a BillingProduct from a JSON object, requiring a non-empty productID and taking title,
 * description, price and currency code as given.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.billing.BillingProduct;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONObject;

public final class JsonBillingProduct extends BillingProduct {

    public JsonBillingProduct(JSONObject json) {
        // A missing key defaults to empty, so the check below rejects it with
        // IllegalArgumentException.
        sku = json.optString("productID", "");
        if (MRGSStringUtils.isEmpty(sku)) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }
        // Unlike sku, these keep optString's empty default instead of failing.
        title = json.optString("title");
        description = json.optString("description");

        price = json.optString("price");
        currency = json.optString("priceCurrencyCode");
    }
}
