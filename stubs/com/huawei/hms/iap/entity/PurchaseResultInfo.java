/* Stand-in for the HMS PurchaseResultInfo: a purchase's JSON and signature, or the stand-in screen's error message. */
package com.huawei.hms.iap.entity;

public final class PurchaseResultInfo {
  private String inAppPurchaseData;
  private String inAppDataSignature;
  private String errMsg;

  public String getInAppPurchaseData() {
    return inAppPurchaseData;
  }

  public void setInAppPurchaseData(String inAppPurchaseData) {
    this.inAppPurchaseData = inAppPurchaseData;
  }

  public String getInAppDataSignature() {
    return inAppDataSignature;
  }

  public void setInAppDataSignature(String inAppDataSignature) {
    this.inAppDataSignature = inAppDataSignature;
  }

  public String getErrMsg() {
    return errMsg;
  }

  public void setErrMsg(String errMsg) {
    this.errMsg = errMsg;
  }
}
