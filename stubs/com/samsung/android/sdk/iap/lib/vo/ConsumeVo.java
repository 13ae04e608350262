/* Stand-in for the Samsung IAP ConsumeVo: the outcome of consuming one purchase in the stand-in store. */
package com.samsung.android.sdk.iap.lib.vo;

public final class ConsumeVo {
  private final String purchaseId;
  private final int statusCode;

  public ConsumeVo(String purchaseId, int statusCode) {
    this.purchaseId = purchaseId;
    this.statusCode = statusCode;
  }

  public String dump() {
    return "purchaseId: " + purchaseId + ", statusCode: " + statusCode;
  }
}
