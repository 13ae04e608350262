/*
 * Stand-in for the ONE store IAP SDK's QueryPurchasesListener: hears the owned purchases of one
 * product type.
 */
package com.gaa.sdk.iap;

import java.util.List;

public interface QueryPurchasesListener {
  void onPurchasesResponse(IapResult iapResult, List<PurchaseData> purchases);
}
