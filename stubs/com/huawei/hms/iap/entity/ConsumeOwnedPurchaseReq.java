/* Stand-in for the HMS ConsumeOwnedPurchaseReq: the token of the purchase the stand-in IapClient consumes. */
package com.huawei.hms.iap.entity;

public final class ConsumeOwnedPurchaseReq {
  private String purchaseToken;

  public String getPurchaseToken() {
    return purchaseToken;
  }

  public void setPurchaseToken(String purchaseToken) {
    this.purchaseToken = purchaseToken;
  }
}
