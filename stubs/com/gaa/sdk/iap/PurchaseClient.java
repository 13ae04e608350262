/*
 * Stand-in for the ONE store IAP SDK's PurchaseClient: a billing service over the stand-in store
 * (standin.Store "onestore", types "inapp" and "subscription") that answers its listeners later on
 * the main thread. A connection answers connectionAnswer (OK unless a test sets "needs login" or
 * "needs update"); while the client isn't connected every call answers that connection result. A
 * purchase flow answers cancelled unless a test paid it (Store.payNext); paid purchases are owned
 * until consumed or acknowledged.
 */
package com.gaa.sdk.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.Store;

public final class PurchaseClient {
  /** The stand-in store's name, also answered as the store code. */
  private static final String STORE = "onestore";
  /** The stand-in's intent for the store's subscription page, with the product id when one is given. */
  public static final String ACTION_MANAGE_SUBSCRIPTION = "com.gaa.sdk.iap.MANAGE_SUBSCRIPTION";

  /**
   * How the next connection answers: IapResult.RESULT_OK, or RESULT_NEED_LOGIN / RESULT_NEED_UPDATE
   * as a test sets it. A successful sign-in or update sets it back to OK.
   */
  public static volatile int connectionAnswer = IapResult.RESULT_OK;

  private static final IapResult NOT_CONNECTED = new IapResult(IapResult.RESULT_ERROR, "Service is not connected");

  private final PurchasesUpdatedListener listener;
  /** Quantities asked by this client's purchase flows, by purchase token. */
  private final Map<String, Integer> quantities = new ConcurrentHashMap<>();
  private volatile IapResult connection = NOT_CONNECTED;

  public interface ProductDetailsListener {
    void onProductDetailsResponse(IapResult iapResult, List<ProductDetail> productDetails);
  }

  public interface ConsumeListener {
    void onConsumeResponse(IapResult iapResult, PurchaseData purchaseData);
  }

  public interface AcknowledgeListener {
    void onAcknowledgeResponse(IapResult iapResult, PurchaseData purchaseData);
  }

  public interface StoreInfoListener {
    void onStoreInfoResponse(IapResult iapResult, String storeCode);
  }

  public interface UpdateOrInstallListener {
    void onUpdateOrInstallResponse(IapResult iapResult);
  }

  private PurchaseClient(PurchasesUpdatedListener listener) {
    this.listener = listener;
  }

  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  public static final class Builder {
    private PurchasesUpdatedListener listener;

    public Builder setListener(PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    public PurchaseClient build() {
      return new PurchaseClient(listener);
    }
  }

  public boolean isReady() {
    return connection.isSuccess();
  }

  public void startConnection(PurchaseClientStateListener stateListener) {
    Store.later(() -> {
      int answer = connectionAnswer;
      connection = answer == IapResult.RESULT_OK ? new IapResult(answer, "OK")
          : answer == IapResult.RESULT_NEED_LOGIN ? new IapResult(answer, "Login is required")
          : answer == IapResult.RESULT_NEED_UPDATE ? new IapResult(answer, "Store service needs an update")
          : new IapResult(answer, "Connection failed");
      stateListener.onSetupFinished(connection);
    });
  }

  public void endConnection() {
    connection = NOT_CONNECTED;
  }

  public void getStoreInfoAsync(StoreInfoListener storeInfoListener) {
    Store.later(() -> storeInfoListener.onStoreInfoResponse(connection, isReady() ? STORE : null));
  }

  public void queryProductDetailsAsync(ProductDetailsParams params, ProductDetailsListener detailsListener) {
    Store.later(() -> {
      List<ProductDetail> details = new ArrayList<>();
      if (isReady()) {
        for (String productId : params.productIds) {
          Store.Product product = store().product(productId);
          if (product != null && ("all".equals(params.productType) || product.type.equals(params.productType))) {
            details.add(new ProductDetail(product));
          }
        }
      }
      detailsListener.onProductDetailsResponse(connection, details);
    });
  }

  /** Purchases of the type that are paid or pending and neither consumed nor acknowledged. */
  public void queryPurchasesAsync(String productType, QueryPurchasesListener purchasesListener) {
    Store.later(() -> {
      List<PurchaseData> purchases = new ArrayList<>();
      if (isReady()) {
        for (Store.Purchase purchase : store().owned()) {
          if (!purchase.acknowledged && purchase.product.type.equals(productType)) {
            purchases.add(data(purchase));
          }
        }
      }
      purchasesListener.onPurchasesResponse(connection, purchases);
    });
  }

  /** Answers the builder's listener: cancelled unless a test paid this purchase. */
  public void launchPurchaseFlow(Activity activity, PurchaseFlowParams params) {
    Store.later(() -> {
      if (!isReady()) {
        listener.onPurchasesUpdated(connection, null);
        return;
      }
      Store.Purchase purchase = store().buy(params.productId, params.developerPayload);
      if (purchase == null) {
        listener.onPurchasesUpdated(new IapResult(IapResult.RESULT_ERROR, "Unknown product: " + params.productId), null);
      } else if (purchase.state == Store.Outcome.UNPAID) {
        listener.onPurchasesUpdated(new IapResult(IapResult.RESULT_USER_CANCELED, "User canceled"), null);
      } else if (purchase.state == Store.Outcome.FAILED) {
        listener.onPurchasesUpdated(new IapResult(IapResult.RESULT_ERROR, "Payment failed"), null);
      } else {
        quantities.put(purchase.token, params.quantity);
        listener.onPurchasesUpdated(connection, Collections.singletonList(data(purchase)));
      }
    });
  }

  public void consumeAsync(ConsumeParams params, ConsumeListener consumeListener) {
    Store.later(() -> consumeListener.onConsumeResponse(
        isReady() && store().consume(params.purchaseData.purchase.token) ? connection : notOwned(), params.purchaseData));
  }

  public void acknowledgeAsync(AcknowledgeParams params, AcknowledgeListener acknowledgeListener) {
    Store.later(() -> {
      Store.Purchase purchase = store().find(params.purchaseData.purchase.token);
      boolean owned = isReady() && purchase != null && !purchase.consumed && store().acknowledge(purchase.token);
      acknowledgeListener.onAcknowledgeResponse(owned ? connection : notOwned(), params.purchaseData);
    });
  }

  /** Opens the store's subscription page: for the purchase's product, or all when it is null. */
  public void launchManageSubscription(Activity activity, PurchaseData purchaseData) {
    Intent intent = new Intent(ACTION_MANAGE_SUBSCRIPTION);
    if (purchaseData != null) {
      intent.putExtra("productId", purchaseData.getProductId());
    }
    activity.startActivity(intent);
  }

  /** Installs or updates the store service: fails without an activity, else the next connection answers OK. */
  public void launchUpdateOrInstallFlow(Activity activity, UpdateOrInstallListener updateListener) {
    Store.later(() -> {
      if (activity == null) {
        updateListener.onUpdateOrInstallResponse(new IapResult(IapResult.RESULT_ERROR, "Activity is null"));
        return;
      }
      if (connectionAnswer == IapResult.RESULT_NEED_UPDATE) {
        connectionAnswer = IapResult.RESULT_OK;
      }
      updateListener.onUpdateOrInstallResponse(new IapResult(IapResult.RESULT_OK, "Updated"));
    });
  }

  private IapResult notOwned() {
    return isReady() ? new IapResult(IapResult.RESULT_ERROR, "Purchase is not owned") : connection;
  }

  private PurchaseData data(Store.Purchase purchase) {
    Integer quantity = quantities.get(purchase.token);
    return new PurchaseData(purchase, quantity == null ? 1 : quantity);
  }

  private static Store store() {
    return Store.of(STORE);
  }
}
