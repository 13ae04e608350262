/* Stand-in for Google Play Billing's ProductDetailsResponseListener: gets the details of the asked products that the store has. */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
  void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
