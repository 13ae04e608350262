/* Stand-in for the Samsung IAP PurchaseVo: a paid payment of the stand-in store. */
package com.samsung.android.sdk.iap.lib.vo;

public final class PurchaseVo {
  private final String itemId;
  private final String paymentId;
  private final String purchaseId;
  private final String purchaseDate;
  private final String verifyUrl;

  public PurchaseVo(String itemId, String paymentId, String purchaseId, String purchaseDate, String verifyUrl) {
    this.itemId = itemId;
    this.paymentId = paymentId;
    this.purchaseId = purchaseId;
    this.purchaseDate = purchaseDate;
    this.verifyUrl = verifyUrl;
  }

  public String getItemId() {
    return itemId;
  }

  public String getPaymentId() {
    return paymentId;
  }

  public String getPurchaseId() {
    return purchaseId;
  }

  /** "yyyy-MM-dd HH:mm:ss" in the device's time zone. */
  public String getPurchaseDate() {
    return purchaseDate;
  }

  public String getVerifyUrl() {
    return verifyUrl;
  }
}
