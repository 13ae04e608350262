/* Stand-in for the HMS InAppPurchaseData: a stand-in store purchase as JSON, and read back from it. */
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

import standin.Store;

public final class InAppPurchaseData {
  public static final class PurchaseState {
    public static final int PURCHASED = 0;
    public static final int PENDING = 3;

    private PurchaseState() {}
  }

  private final JSONObject json;

  /** Throws IllegalArgumentException for text that isn't a JSON object. */
  public InAppPurchaseData(String data) {
    try {
      json = new JSONObject(data);
    } catch (JSONException e) {
      throw new IllegalArgumentException("Bad purchase data: " + data, e);
    }
  }

  /** The stand-in store's JSON of a paid (PURCHASED) or pending (PENDING) purchase. */
  public static String json(Store.Purchase purchase) {
    return Store.json("orderId", purchase.orderId, "productId", purchase.product.id, "purchaseToken", purchase.token,
        "purchaseTime", purchase.time,
        "purchaseState", purchase.state == Store.Outcome.PAID ? PurchaseState.PURCHASED : PurchaseState.PENDING,
        "developerPayload", purchase.payload == null ? JSONObject.NULL : purchase.payload).toString();
  }

  public String getOrderID() {
    return json.optString("orderId");
  }

  public String getProductId() {
    return json.optString("productId");
  }

  public String getPurchaseToken() {
    return json.optString("purchaseToken");
  }

  public long getPurchaseTime() {
    return json.optLong("purchaseTime");
  }

  public int getPurchaseState() {
    return json.optInt("purchaseState", Integer.MIN_VALUE);
  }

  public String getDeveloperPayload() {
    return json.isNull("developerPayload") ? null : json.optString("developerPayload");
  }
}
