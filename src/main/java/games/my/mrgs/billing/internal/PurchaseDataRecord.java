package games.my.mrgs.billing.internal;

import com.huawei.hms.iap.entity.InAppPurchaseData;

public final class PurchaseDataRecord {
  public final String json;
  public final String signature;
  public final InAppPurchaseData data;

  /**
   * Keeps the raw JSON and signature next to the data parsed from that JSON in this constructor.
   */
  public PurchaseDataRecord(String json, String signature) {
    this.json = json;
    this.signature = signature;
    this.data = new InAppPurchaseData(json);
  }
}
