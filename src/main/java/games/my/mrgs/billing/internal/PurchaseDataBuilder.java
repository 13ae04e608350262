/*
 * Converts a purchase result JSON into a purchase JSON with purchaseState, productId and
 * developerPayload, and drops its status key.
 */
package games.my.mrgs.billing.internal;

import android.os.Bundle;

import com.android.billingclient.api.Purchase;

import games.my.mrgs.MRGSLog;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PurchaseDataBuilder {

  /**
   * Returns null when productData is null or empty, when purchaseResult is null or empty, or when
   * purchaseResult is not valid JSON.
   */
  public static String createPurchaseResultJson(Bundle productData, String purchaseResult) {
    if (productData == null || productData.isEmpty()) {
      MRGSLog.d("BillingHelper#createPurchaseResultJson: productData is empty");
      return null;
    }
    if (purchaseResult == null || purchaseResult.length() == 0) {
      MRGSLog.d("BillingHelper#createPurchaseResultJson: purchaseResult is empty");
      return null;
    }
    try {
      JSONObject response = new JSONObject(purchaseResult);
      // A status of "successfulPurchase" maps to PURCHASED; any other status, or no status at all,
      // maps to UNSPECIFIED_STATE.
      response.put("purchaseState", "successfulPurchase".equals(response.optString("status")) ? Purchase.PurchaseState.PURCHASED : Purchase.PurchaseState.UNSPECIFIED_STATE);
      // Bundle.getString returns null for a missing key, and org.json's put with a null value
      // removes the key instead of storing it.
      response.put("productId", productData.getString("product_id"));
      response.put("developerPayload", productData.getString("developer_payload"));
      response.remove("status");
      return response.toString();
    } catch (JSONException e) {
      MRGSLog.d("BillingHelper#createPurchaseResultJson: Received an invalid purchase data: " + purchaseResult);
      return null;
    }
  }
}
