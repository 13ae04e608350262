/*
 * Parses one purchase from a server JSON object into fields and keeps the object itself in
 * originalPurchase. The sku is required: a missing or empty productID makes the constructor throw
 * IllegalArgumentException, so code parsing a list must handle that for each item. Other fields
 * fall back to defaults, and price and currency are read from a nested purchasePrice object. type
 * is the only field that can change, and it stays null until a caller sets it.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONObject;

public final class CloudPurchase {

    public final String paymentId;
    public final String sku;
    public final long purchaseTime;
    public final String price;
    public final String currency;
    public final String purchaseToken;
    public final String signedRequest;
    public String type;
    public final JSONObject originalPurchase;

    public final String developerPayload;

    public final boolean isConsumed;

    public CloudPurchase(JSONObject json) {
        originalPurchase = json;
        sku = json.optString("productID", "");
        if (MRGSStringUtils.isEmpty(sku)) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }
        paymentId = MRGSJson.optString(json, "paymentID");
        // optLong gives 0 when purchaseTime is missing, and optBoolean gives false for a missing
        // isConsumed.
        purchaseTime = json.optLong("purchaseTime");
        purchaseToken = MRGSJson.optString(json, "purchaseToken");
        signedRequest = MRGSJson.optString(json,"signedRequest");
        developerPayload = MRGSJson.optString(json, "developerPayload");
        isConsumed = json.optBoolean("isConsumed");

        JSONObject priceObj = json.optJSONObject("purchasePrice");
        // Without a purchasePrice object, both price and currency are empty strings rather than
        // null.
        price = priceObj != null ? MRGSJson.optString(priceObj, "amount") : "";
        currency = priceObj != null ? MRGSJson.optString(priceObj, "currency") : "";
    }

    @Override
    public String toString() {
        return "Purchase{" +
                "originalPurchase=" + originalPurchase +
                ", sku='" + sku + '\'' +
                ", paymentId='" + paymentId + '\'' +
                ", price='" + price + '\'' +
                ", currency='" + currency + '\'' +
                ", purchaseTime=" + purchaseTime +
                ", purchaseToken='" + purchaseToken + '\'' +
                ", signedRequest='" + signedRequest + '\'' +
                ", developerPayload='" + developerPayload + '\'' +
                ", isConsumed=" + isConsumed +
                ", type='" + type + '\'' +
                '}';
    }
}
