/*
 * Stand-in for the ONE store IAP SDK's PurchasesUpdatedListener: hears the end of each purchase
 * flow of the PurchaseClient stand-in.
 */
package com.gaa.sdk.iap;

import java.util.List;

public interface PurchasesUpdatedListener {
  void onPurchasesUpdated(IapResult iapResult, List<PurchaseData> purchases);
}
