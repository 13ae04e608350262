/*
 * Converts a short product type string to the matching Huawei IAP price type constant.
 */
package games.my.mrgs.billing.internal;

import com.huawei.hms.iap.IapClient;

import games.my.mrgs.MRGSLog;

public abstract class PriceTypeMapper {
  /**
   * Unknown types are logged and give -1. A null type throws NullPointerException, because Java's
   * string switch calls hashCode on it.
   */
  public static int toPriceType(String type) {
    switch (type) {
      case "cons":
        return IapClient.PriceType.IN_APP_CONSUMABLE;
      case "subs":
        return IapClient.PriceType.IN_APP_SUBSCRIPTION;
      case "noncons":
        return IapClient.PriceType.IN_APP_NONCONSUMABLE;
      default:
        MRGSLog.d("d0 unknown product type: " + type);
        return -1;
    }
  }
}
