/*
 * Stand-in for Google Play Billing's Purchase: a purchase read from its JSON (orderId, packageName,
 * productId and productIds, purchaseTime, purchaseState, purchaseToken, quantity, acknowledged and
 * the obfuscated account and profile ids the flow was given), signed by standin.Store.signature.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.Store;

public class Purchase {
  public interface PurchaseState {
    int UNSPECIFIED_STATE = 0;
    int PURCHASED = 1;
    int PENDING = 2;
  }

  private final String originalJson;
  private final String signature;
  private final JSONObject json;

  public Purchase(String originalJson, String signature) throws JSONException {
    this.originalJson = originalJson;
    this.signature = signature;
    this.json = new JSONObject(originalJson);
  }

  /** The purchase as the store holds it now; the payload, if any, holds the flow's obfuscated ids. */
  static Purchase of(Store.Purchase purchase, String packageName) {
    try {
      JSONObject json = new JSONObject(purchase.payload != null ? purchase.payload : "{}");
      json.put("orderId", purchase.orderId)
          .put("packageName", packageName)
          .put("productId", purchase.product.id)
          .put("productIds", new JSONArray().put(purchase.product.id))
          .put("purchaseTime", purchase.time)
          .put("purchaseState", purchase.state == Store.Outcome.PENDING ? PurchaseState.PENDING : PurchaseState.PURCHASED)
          .put("purchaseToken", purchase.token)
          .put("quantity", 1)
          .put("acknowledged", purchase.acknowledged);
      String originalJson = json.toString();
      return new Purchase(originalJson, Store.signature(originalJson));
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  public String getOriginalJson() {
    return originalJson;
  }

  public String getSignature() {
    return signature;
  }

  /** Null when the purchase has no order id. */
  public String getOrderId() {
    return json.optString("orderId", null);
  }

  public String getPurchaseToken() {
    return json.optString("purchaseToken");
  }

  public int getPurchaseState() {
    // Reads the stored value as it is, where Play Billing's JSON holds 4 for pending and the
    // library maps any other value to PURCHASED.
    return json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
  }

  public long getPurchaseTime() {
    return json.optLong("purchaseTime");
  }

  public int getQuantity() {
    return json.optInt("quantity", 1);
  }

  public boolean isAcknowledged() {
    return json.optBoolean("acknowledged");
  }

  public ArrayList<String> getSkus() {
    ArrayList<String> ids = new ArrayList<>();
    // Reads only productIds, where Play Billing falls back to a single productId when the array is
    // absent.
    JSONArray array = json.optJSONArray("productIds");
    for (int i = 0; array != null && i < array.length(); i++) {
      ids.add(array.optString(i));
    }
    return ids;
  }

  public List<String> getProducts() {
    return getSkus();
  }

  @Override
  public String toString() {
    return "Purchase(" + originalJson + ")";
  }
}
