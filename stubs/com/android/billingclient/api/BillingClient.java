/*
 * Stand-in for Google Play Billing's BillingClient: not a real store. It answers from
 * standin.Store.of("google"), whose catalogue its caller fills (types "inapp" and "subs"), connects
 * asynchronously, and answers every call through Store.later. A purchase shows nothing and ends
 * USER_CANCELED unless a test's own call paid it beforehand (Store.payNext).
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.Store;

public class BillingClient {
  /**
   * The values match Play Billing's, but codes such as BILLING_UNAVAILABLE (3) and
   * ITEM_ALREADY_OWNED (7) are absent, so this stub never answers with them.
   */
  public interface BillingResponseCode {
    int SERVICE_DISCONNECTED = -1;
    int OK = 0;
    int USER_CANCELED = 1;
    int ITEM_UNAVAILABLE = 4;
    int DEVELOPER_ERROR = 5;
    int ERROR = 6;
    int ITEM_NOT_OWNED = 8;
  }

  public interface ProductType {
    String INAPP = "inapp";
    String SUBS = "subs";
  }

  public interface SkuType {
    String INAPP = "inapp";
    String SUBS = "subs";
  }

  public static final class Builder {
    private final Context context;
    private PurchasesUpdatedListener listener;

    private Builder(Context context) {
      this.context = context;
    }

    /** Pending purchases always reach the listener here; the parameters are accepted as given. */
    public Builder enablePendingPurchases(PendingPurchasesParams params) {
      return this;
    }

    public Builder setListener(PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    public BillingClient build() {
      // Builds with neither check that Play Billing makes: the library's build throws when no
      // listener was set or pending purchases were not enabled.
      return new BillingClient(context.getPackageName(), listener);
    }
  }

  private final Store store = Store.of("google");
  private final String packageName;
  private final PurchasesUpdatedListener listener;
  private volatile boolean ready;

  private BillingClient(String packageName, PurchasesUpdatedListener listener) {
    this.packageName = packageName;
    this.listener = listener;
  }

  public static Builder newBuilder(Context context) {
    return new Builder(context);
  }

  public boolean isReady() {
    return ready;
  }

  public void startConnection(BillingClientStateListener stateListener) {
    // Setup always succeeds and onBillingServiceDisconnected is never called, whereas Play Billing
    // can fail setup (for example with BILLING_UNAVAILABLE) or lose the connection later.
    Store.later(() -> {
      ready = true;
      stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    });
  }

  /** Answers with the catalogue's products of the asked type (SkuDetails form). */
  public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
    Store.later(() -> {
      List<SkuDetails> details = new ArrayList<>();
      if (ready) {
        for (String id : params.skusList) {
          Store.Product product = store.product(id);
          if (product != null && product.type.equals(params.type)) {
            details.add(SkuDetails.of(product));
          }
        }
      }
      detailsListener.onSkuDetailsResponse(connectionResult(), details);
    });
  }

  /** Answers with the catalogue's products of the asked ids and types (ProductDetails form). */
  public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
    Store.later(() -> {
      List<ProductDetails> details = new ArrayList<>();
      if (ready) {
        for (QueryProductDetailsParams.Product asked : params.productList) {
          Store.Product product = store.product(asked.productId);
          if (product != null && product.type.equals(asked.productType)) {
            details.add(new ProductDetails(product));
          }
        }
      }
      detailsListener.onProductDetailsResponse(connectionResult(), details);
    });
  }

  /**
   * Shows nothing: the purchase takes the outcome a test set with Store.payNext, else it is unpaid
   * and ends USER_CANCELED. A paid subscription change replaces the old purchase, which is then no
   * longer owned.
   */
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    if (!ready) {
      return connectionResult();
    }
    String productId;
    String offerToken = null;
    if (params.skuDetails != null) {
      productId = params.skuDetails.getSku();
    } else {
      BillingFlowParams.ProductDetailsParams details = params.productDetailsParamsList.get(0);
      productId = details.productDetails.getProductId();
      offerToken = details.offerToken;
    }
    Store.Product product = store.product(productId);
    if (product == null) {
      return result(BillingResponseCode.ITEM_UNAVAILABLE, "Unknown product: " + productId);
    }
    if (params.skuDetails == null && ProductType.SUBS.equals(product.type)
        && !ProductDetails.offerTokenOf(product).equals(offerToken)) {
      return result(BillingResponseCode.DEVELOPER_ERROR, "A subscription needs the offer token of its offer");
    }
    String oldToken = params.subscriptionUpdateParams != null ? params.subscriptionUpdateParams.oldPurchaseToken : null;
    Store.Purchase old = oldToken != null ? store.find(oldToken) : null;
    if (oldToken != null && (old == null || old.consumed)) {
      return result(BillingResponseCode.ITEM_NOT_OWNED, "The old subscription is not owned");
    }
    String payload = Store.json("obfuscatedAccountId", params.obfuscatedAccountId,
        "obfuscatedProfileId", params.obfuscatedProfileId).toString();
    Store.Purchase purchase = store.buy(productId, payload);
    Store.later(() -> {
      if (purchase.state == Store.Outcome.PAID || purchase.state == Store.Outcome.PENDING) {
        if (oldToken != null && purchase.state == Store.Outcome.PAID) {
          store.consume(oldToken);
        }
        listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""),
            Collections.singletonList(Purchase.of(purchase, packageName)));
      } else if (purchase.state == Store.Outcome.FAILED) {
        listener.onPurchasesUpdated(result(BillingResponseCode.ERROR, "The purchase failed"), null);
      } else {
        listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "The purchase was not paid"), null);
      }
    });
    return result(BillingResponseCode.OK, "");
  }

  /** Owned purchases of one type (the older form, by type name). */
  public void queryPurchasesAsync(String productType, PurchasesResponseListener purchasesListener) {
    Store.later(() -> {
      List<Purchase> purchases = new ArrayList<>();
      if (ready) {
        for (Store.Purchase owned : store.owned()) {
          if (owned.product.type.equals(productType)) {
            purchases.add(Purchase.of(owned, packageName));
          }
        }
      }
      purchasesListener.onQueryPurchasesResponse(connectionResult(), purchases);
    });
  }

  public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
    queryPurchasesAsync(params.productType, purchasesListener);
  }

  public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener acknowledgeListener) {
    Store.later(() -> acknowledgeListener.onAcknowledgePurchaseResponse(
        ownedResult(ready && store.acknowledge(params.purchaseToken))));
  }

  public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
    Store.later(() -> consumeListener.onConsumeResponse(
        ownedResult(ready && store.consume(params.purchaseToken)), params.purchaseToken));
  }

  private BillingResult connectionResult() {
    return ready ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.SERVICE_DISCONNECTED, "The billing service is not connected");
  }

  private BillingResult ownedResult(boolean done) {
    if (!ready) {
      return connectionResult();
    }
    return done ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.ITEM_NOT_OWNED, "The purchase is not owned");
  }

  private static BillingResult result(int code, String message) {
    return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
  }
}
