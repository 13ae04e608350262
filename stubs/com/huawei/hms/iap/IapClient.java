/*
 * Stand-in for the HMS IapClient: a billing service over standin.Store.of("huawei") (types "0", "1",
 * "2" = PriceType) whose tasks complete later, on the main thread. isEnvReady succeeds.
 * createPurchaseIntent answers with a Status whose resolution intent stands for the store's payment
 * screen and carries its answer: cancelled (60000) unless a test's own call paid it (code 0 with the
 * purchase data and signature). Paid purchases are owned until consumed.
 */
package com.huawei.hms.iap;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.entity.StartIapActivityReq;
import com.huawei.hms.iap.entity.StartIapActivityResult;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.List;

import standin.Store;

public final class IapClient {
  public interface PriceType {
    int IN_APP_CONSUMABLE = 0;
    int IN_APP_NONCONSUMABLE = 1;
    int IN_APP_SUBSCRIPTION = 2;
  }

  private static final int SUCCESS = 0;
  private static final int CANCELLED = 60000;
  private static final int FAILED = -1;

  private boolean pendingPurchaseEnabled;

  IapClient() {}

  private static Store store() {
    return Store.of("huawei");
  }

  /** Pending purchases are answered as pending only after this; before, they fail. */
  public void enablePendingPurchase() {
    pendingPurchaseEnabled = true;
  }

  /**
   * The argument is ignored and the answer is always success, whereas the HMS call fails, for
   * example, when no HUAWEI ID is signed in.
   */
  public Task<IsEnvReadyResult> isEnvReady(boolean prompt) {
    return new Task<>(() -> new IsEnvReadyResult(SUCCESS, new Status(SUCCESS, "success", null)));
  }

  /** The catalogue's products of the request's price type among its ids. */
  public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
    return new Task<>(() -> {
      List<ProductInfo> products = new ArrayList<>();
      for (String id : req.getProductIds()) {
        Store.Product product = store().product(id);
        if (product != null && product.type.equals(String.valueOf(req.getPriceType()))) {
          products.add(new ProductInfo(product));
        }
      }
      return new ProductInfoResult(products);
    });
  }

  public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
    return new Task<>(() -> {
      Store.Purchase purchase = store().buy(req.getProductId(), req.getDeveloperPayload());
      if (purchase == null) {
        throw new IapApiException(new Status(FAILED, "Unknown product: " + req.getProductId(), null));
      }
      Intent payment = new Intent("standin.huawei.iap.PAYMENT");
      if (purchase.state == Store.Outcome.PAID || (purchase.state == Store.Outcome.PENDING && pendingPurchaseEnabled)) {
        String json = InAppPurchaseData.json(purchase);
        payment.putExtra("returnCode", SUCCESS)
            .putExtra("inAppPurchaseData", json)
            .putExtra("inAppDataSignature", Store.signature(json));
      } else if (purchase.state == Store.Outcome.UNPAID) {
        payment.putExtra("returnCode", CANCELLED).putExtra("errMsg", "Payment cancelled");
      } else {
        payment.putExtra("returnCode", FAILED).putExtra("errMsg", "Payment " + purchase.state);
      }
      return new PurchaseIntentResult(new Status(SUCCESS, "success", payment));
    });
  }

  /** What the payment screen answered; null without an answer. */
  public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
    if (data == null) {
      return null;
    }
    PurchaseResultInfo info = new PurchaseResultInfo();
    info.setInAppPurchaseData(data.getStringExtra("inAppPurchaseData"));
    info.setInAppDataSignature(data.getStringExtra("inAppDataSignature"));
    info.setErrMsg(data.getStringExtra("errMsg"));
    return info;
  }

  /** The unconsumed purchases of the request's price type. */
  public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
    return new Task<>(() -> {
      List<String> items = new ArrayList<>();
      List<String> data = new ArrayList<>();
      List<String> signatures = new ArrayList<>();
      for (Store.Purchase purchase : store().owned()) {
        if (purchase.product.type.equals(String.valueOf(req.getPriceType()))) {
          String json = InAppPurchaseData.json(purchase);
          items.add(purchase.product.id);
          data.add(json);
          signatures.add(Store.signature(json));
        }
      }
      return new OwnedPurchasesResult(items, data, signatures);
    });
  }

  /**
   * Completes with null, where the HMS call answers with a ConsumeOwnedPurchaseResult.
   */
  public Task<Void> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
    return new Task<>(() -> {
      if (!store().consume(req.getPurchaseToken())) {
        throw new IapApiException(new Status(FAILED, "Not owned: " + req.getPurchaseToken(), null));
      }
      return null;
    });
  }

  /** The store's screen of the request's type (for example its subscriptions). */
  public Task<StartIapActivityResult> startIapActivity(StartIapActivityReq req) {
    return new Task<>(() -> new StartIapActivityResult(
        new Intent("standin.huawei.iap.SCREEN").putExtra("type", req.getType())));
  }
}
