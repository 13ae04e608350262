/*
 * Stand-in for the ONE store IAP SDK's PurchaseData: one purchase of the stand-in store
 * (standin.Store "onestore"). purchaseState 0 is purchased; 1 is not paid yet (pending).
 */
package com.gaa.sdk.iap;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import standin.Store;

public final class PurchaseData {
  final Store.Purchase purchase;
  private final int quantity;

  PurchaseData(Store.Purchase purchase, int quantity) {
    this.purchase = purchase;
    this.quantity = quantity;
  }

  public String getOrderId() {
    return purchase.orderId;
  }

  public String getProductId() {
    return purchase.product.id;
  }

  public String getPurchaseToken() {
    return purchase.token;
  }

  public long getPurchaseTime() {
    return purchase.time;
  }

  public int getPurchaseState() {
    return purchase.state == Store.Outcome.PAID ? 0 : 1;
  }

  public String getDeveloperPayload() {
    return purchase.payload;
  }

  public int getQuantity() {
    return quantity;
  }

  public boolean isAcknowledged() {
    return purchase.acknowledged;
  }

  public String getOriginalJson() {
    try {
      return new JSONObject()
          .put("orderId", purchase.orderId)
          .put("productId", purchase.product.id)
          .put("purchaseTime", purchase.time)
          .put("purchaseToken", purchase.token)
          .put("purchaseState", getPurchaseState())
          .put("developerPayload", purchase.payload)
          .put("quantity", quantity)
          .put("acknowledged", purchase.acknowledged)
          .toString();
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Base64 of the SHA-256 digest of the original JSON; the stand-in signs with no key. */
  public String getSignature() {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest(getOriginalJson().getBytes(StandardCharsets.UTF_8));
      return Base64.getEncoder().encodeToString(digest);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
