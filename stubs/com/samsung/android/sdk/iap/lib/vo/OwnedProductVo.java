/* Stand-in for the Samsung IAP OwnedProductVo: a paid purchase the stand-in store still holds. */
package com.samsung.android.sdk.iap.lib.vo;

public final class OwnedProductVo {
  private final String itemId;
  private final String type;
  private final boolean isConsumable;
  private final String paymentId;
  private final String purchaseId;
  private final String passThroughParam;
  private final String purchaseDate;

  public OwnedProductVo(String itemId, String type, boolean isConsumable, String paymentId, String purchaseId,
      String passThroughParam, String purchaseDate) {
    this.itemId = itemId;
    this.type = type;
    this.isConsumable = isConsumable;
    this.paymentId = paymentId;
    this.purchaseId = purchaseId;
    this.passThroughParam = passThroughParam;
    this.purchaseDate = purchaseDate;
  }

  public String getItemId() {
    return itemId;
  }

  public String getType() {
    return type;
  }

  public boolean getIsConsumable() {
    return isConsumable;
  }

  public String getPaymentId() {
    return paymentId;
  }

  public String getPurchaseId() {
    return purchaseId;
  }

  public String getPassThroughParam() {
    return passThroughParam;
  }

  /** "yyyy-MM-dd HH:mm:ss" in the device's time zone. */
  public String getPurchaseDate() {
    return purchaseDate;
  }
}
