/*
 * Turns the HTTP result of a promo code check into one call of a BiConsumer that takes a validity
 * flag and an error. A transport failure, an unsuccessful status and an exception while reading
 * the body each report false with an error. A successful response reports BillingUtils' verdict on
 * the body, with a null error.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.billing.internal.utils.BillingUtils;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.utils.optional.BiConsumer;

import java.io.IOException;

public final class PromoCodeCallback implements Callback {
  public final BiConsumer callback;

  public PromoCodeCallback(BiConsumer callback) {
    this.callback = callback;
  }

  @Override
  public void onFailure(Call call, IOException ex) {
    MRGSLog.error("MRGSBilling#checkPromoCode onFailure", ex);
    callback.accept(false, MRGSBillingError.innerError(ex.getMessage()));
  }

  @Override
  public void onResponse(Call call, HttpResponse response) {
    if (response.isSuccessful()) {
      // Exceptions from reading or judging the body are caught, so the consumer is still called,
      // with false and an inner error.
      try {
        boolean isValidPromoCode = BillingUtils.isPromoCodeValid(response.body());
        callback.accept(isValidPromoCode, null);
      } catch (Exception e) {
        MRGSLog.error("MRGSBilling#checkPromoCode failed onResponse", e);
        callback.accept(false, MRGSBillingError.innerError(e.getMessage()));
      }
    } else {
      // Non-successful HTTP responses get an error that BillingUtils builds from the response.
      callback.accept(false, BillingUtils.invalidPromoCode(response));
    }
  }
}
