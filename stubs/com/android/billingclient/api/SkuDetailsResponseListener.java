/* Stand-in for Google Play Billing's SkuDetailsResponseListener: gets the details of the asked SKUs that the store has. */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
  void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
