/*
 * Stand-in for the ONE store IAP SDK's PurchaseData: one purchase of the stand-in store
 * (standin.Store "onestore"). purchaseState 0 is purchased; 1 is not paid yet (pending).
 */
package com.gaa.sdk.iap;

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
    return Store.json("orderId", purchase.orderId, "productId", purchase.product.id, "purchaseTime", purchase.time,
        "purchaseToken", purchase.token, "purchaseState", getPurchaseState(), "developerPayload", purchase.payload,
        "quantity", quantity, "acknowledged", purchase.acknowledged).toString();
  }

  public String getSignature() {
    return Store.signature(getOriginalJson());
  }
}
