/*
 * Stand-in for the Facebook cloud gaming InAppPurchaseLibrary: a billing service over the stand-in
 * store (standin.Store "facebook") that answers each call later on the main thread. A purchase
 * answers the user-cancelled error unless a test paid it (Store.payNext); paid purchases are
 * listed by getPurchases until consumed.
 */
package com.facebook.gamingservices.cloudgaming;

import android.content.Context;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.Store;

public final class InAppPurchaseLibrary {
  private static final int USER_CANCELLED = 2581004;
  private static final int ERROR = 1;

  private InAppPurchaseLibrary() {
  }

  public static void onReady(Context context, DaemonRequest.Callback callback) {
    Store.later(() -> callback.onCompleted(new GraphResponse(new JSONObject(), null, null)));
  }

  /** Entries productID, title, description, price, priceCurrencyCode. */
  public static void getCatalog(Context context, DaemonRequest.Callback callback) {
    Store.later(() -> {
      JSONArray catalog = new JSONArray();
      for (Store.Product product : store().products()) {
        catalog.put(Store.json("productID", product.id, "title", product.title, "description", product.description,
            "price", product.price(), "priceCurrencyCode", product.currency));
      }
      callback.onCompleted(new GraphResponse(null, catalog, null));
    });
  }

  /** Paid purchases not consumed yet. */
  public static void getPurchases(Context context, DaemonRequest.Callback callback) {
    Store.later(() -> {
      JSONArray purchases = new JSONArray();
      for (Store.Purchase purchase : store().owned()) {
        if (purchase.state == Store.Outcome.PAID) {
          purchases.put(json(purchase));
        }
      }
      callback.onCompleted(new GraphResponse(null, purchases, null));
    });
  }

  public static void purchase(Context context, String productID, String developerPayload, DaemonRequest.Callback callback) {
    Store.later(() -> {
      Store.Purchase purchase = store().buy(productID, developerPayload);
      if (purchase == null) {
        callback.onCompleted(error(ERROR, "Unknown product: " + productID));
      } else if (purchase.state == Store.Outcome.UNPAID) {
        callback.onCompleted(error(USER_CANCELLED, "User canceled the purchase"));
      } else if (purchase.state != Store.Outcome.PAID) {
        callback.onCompleted(error(ERROR, "Payment failed"));
      } else {
        callback.onCompleted(new GraphResponse(json(purchase), null, null));
      }
    });
  }

  public static void consumePurchase(Context context, String purchaseToken, DaemonRequest.Callback callback) {
    Store.later(() -> callback.onCompleted(store().consume(purchaseToken)
        ? new GraphResponse(new JSONObject(), null, null)
        : error(ERROR, "Purchase is not owned: " + purchaseToken)));
  }

  /**
   * paymentID, productID, purchaseTime, purchaseToken, developerPayload, isConsumed,
   * purchasePrice{amount, currency}, and signedRequest: a signature (unsigned here), a dot and the
   * JSON of the other fields but the price, base64url-encoded.
   */
  private static JSONObject json(Store.Purchase purchase) {
    JSONObject json = Store.json("paymentID", purchase.orderId, "productID", purchase.product.id,
        "purchaseTime", purchase.time, "purchaseToken", purchase.token, "developerPayload", purchase.payload,
        "isConsumed", purchase.consumed);
    String amount = BigDecimal.valueOf(purchase.product.priceMicros, 6).stripTrailingZeros().toPlainString();
    try {
      // Firebase-style signed requests put an HMAC-SHA256 signature of the payload, keyed by the
      // app secret, where this stub puts the literal word.
      String signed = "unsigned." + Base64.getUrlEncoder().withoutPadding()
          .encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
      return json.put("signedRequest", signed)
          .put("purchasePrice", Store.json("amount", amount, "currency", purchase.product.currency));
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  private static GraphResponse error(int code, String message) {
    return new GraphResponse(null, null, new FacebookRequestError(code, message));
  }

  private static Store store() {
    return Store.of("facebook");
  }
}
