/*
 * Keeps a Huawei purchase JSON string with its signature and the InAppPurchaseData parsed from it
 * when the record is built.
 */
package games.my.mrgs.billing.internal;

import com.huawei.hms.iap.entity.InAppPurchaseData;

public final class PurchaseDataRecord {
  public final String purchaseData;
  public final String signature;
  public final InAppPurchaseData inAppData;

  public PurchaseDataRecord(String json, String signature) {
    this.purchaseData = json;
    this.signature = signature;
    this.inAppData = new InAppPurchaseData(json);
  }
}
