/*
 * Stand-in for the Amazon IAP PurchasingService: a billing service over standin.Store.of("amazon")
 * (types "CONSUMABLE", "ENTITLED", "SUBSCRIPTION"). It answers each request later, on the main
 * thread, through the registered listener, from the catalogue its caller fills. A purchase fails
 * unless a test's own call paid it (payNext(PAID)); paid receipts stay for getPurchaseUpdates;
 * notifyFulfillment records the fulfilment in the Store.
 */
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.Store;

public final class PurchasingService {
  /** The one account signed in to the stand-in store. */
  private static final UserData USER = new UserData("standin-amazon-user");

  private static volatile PurchasingListener listener;

  private PurchasingService() {}

  private static Store store() {
    return Store.of("amazon");
  }

  /** Answers go to the last listener registered; without one they are dropped. */
  private static void answer(Runnable answer) {
    Store.later(() -> {
      if (listener != null) {
        answer.run();
      }
    });
  }

  /**
   * The context is ignored here; the Amazon SDK uses it to reach the Appstore.
   */
  public static void registerListener(Context context, PurchasingListener purchasingListener) {
    listener = purchasingListener;
  }

  /** The catalogue's products among the skus; the others are answered as unavailable. */
  public static RequestId getProductData(Set<String> skus) {
    Map<String, Product> products = new HashMap<>();
    Set<String> unavailable = new HashSet<>();
    for (String sku : skus) {
      Store.Product product = store().product(sku);
      if (product == null) {
        unavailable.add(sku);
      } else {
        products.put(sku, new Product(product));
      }
    }
    answer(() -> listener.onProductDataResponse(
        new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products, unavailable)));
    return new RequestId();
  }

  public static RequestId purchase(String sku) {
    RequestId requestId = new RequestId();
    answer(() -> listener.onPurchaseResponse(buy(requestId, sku)));
    return requestId;
  }

  private static PurchaseResponse buy(RequestId requestId, String sku) {
    Store.Product product = store().product(sku);
    if (product == null) {
      return new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.INVALID_SKU, null, USER);
    }
    if (!"CONSUMABLE".equals(product.type)) {
      for (Store.Purchase owned : store().owned()) {
        if (owned.product == product && owned.state == Store.Outcome.PAID && owned.cancelTime == 0) {
          return new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.ALREADY_PURCHASED, null, USER);
        }
      }
    }
    Store.Purchase purchase = store().buy(sku, null);
    // The Amazon store knows no pending purchases: anything but paid fails.
    if (purchase.state != Store.Outcome.PAID) {
      return new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.FAILED, null, USER);
    }
    return new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.SUCCESSFUL, new Receipt(purchase), USER);
  }

  /**
   * The receipts of paid purchases that the store still holds: entitlements and subscriptions,
   * and consumables not yet fulfilled. Every answer carries the whole history.
   */
  public static RequestId getPurchaseUpdates(boolean reset) {
    // reset is ignored here; with Amazon, false returns only the receipts changed since the last
    // call.
    List<Receipt> receipts = new ArrayList<>();
    for (Store.Purchase purchase : store().owned()) {
      if (purchase.state == Store.Outcome.PAID) {
        receipts.add(new Receipt(purchase));
      }
    }
    answer(() -> listener.onPurchaseUpdatesResponse(
        new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, receipts, USER)));
    return new RequestId();
  }

  /** Marks the receipt fulfilled (acknowledged in the Store); a fulfilled consumable is consumed. */
  public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    Store.Purchase purchase = store().find(receiptId);
    if (purchase != null && result == FulfillmentResult.FULFILLED) {
      store().acknowledge(receiptId);
      if ("CONSUMABLE".equals(purchase.product.type)) {
        store().consume(receiptId);
      }
    }
  }
}
