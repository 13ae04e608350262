/*
 * Reports a billing request's outcome: failure with code, message and sku, or a ValidationResult.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSMap;

public interface BillingRequestCallback {
  void requestFail(int errorCode, String errorMessage, String sku, MRGSMap billingCallbackParams);

  void requestSuccess(ValidationResult result, MRGSMap billingCallbackParams);
}
