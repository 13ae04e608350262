/*
 * Stand-in for the Samsung IAP IapHelper: a billing service over standin.Store.of("samsung") (types
 * "item", "subscription") that answers its listeners later, on the main thread, in the operation
 * mode it is set to: OPERATION_MODE_TEST_FAILURE answers every call with an error. A payment is
 * cancelled (error 1) unless a test's own call paid it; paid items are owned until consumed.
 */
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import standin.Store;

public final class IapHelper {
  private static final IapHelper INSTANCE = new IapHelper();
  private static final ErrorVo OK = new ErrorVo(HelperDefine.ERROR_NONE, "");
  private static final ErrorVo TEST_FAILURE = new ErrorVo(HelperDefine.ERROR_FAILED, "Operation mode is TEST_FAILURE");

  private volatile HelperDefine.OperationMode operationMode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;

  private IapHelper() {}

  public static IapHelper getInstance(Context context) {
    return INSTANCE;
  }

  /**
   * OPERATION_MODE_TEST acts as production here; in the Samsung library it bills nobody and always
   * returns success.
   */
  public void setOperationMode(HelperDefine.OperationMode mode) {
    operationMode = mode;
  }

  private boolean failing() {
    return operationMode == HelperDefine.OperationMode.OPERATION_MODE_TEST_FAILURE;
  }

  private static Store store() {
    return Store.of("samsung");
  }

  private static String date(long time) {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
  }

  /** The catalogue's products with the comma-separated ids, or all of them for "". */
  public void getProductsDetails(String productIds, OnGetProductsDetailsListener listener) {
    ArrayList<ProductVo> products = new ArrayList<>();
    if (!failing()) {
      List<String> ids = Arrays.asList(productIds.split(","));
      for (Store.Product product : store().products()) {
        if (productIds.isEmpty() || ids.contains(product.id)) {
          products.add(new ProductVo(product.id, product.title, product.description, product.priceMicros / 1e6,
              product.price(), product.currency, product.type));
        }
      }
    }
    ErrorVo error = failing() ? TEST_FAILURE : OK;
    Store.later(() -> listener.onGetProducts(error, products));
  }

  /**
   * showSuccessDialog is ignored and no dialog appears; with true the Samsung library shows one
   * after a paid purchase.
   */
  public void startPayment(String itemId, String passThroughParam, boolean showSuccessDialog, OnPaymentListener listener) {
    if (failing()) {
      Store.later(() -> listener.onPayment(TEST_FAILURE, null));
      return;
    }
    Store.Purchase purchase = store().buy(itemId, passThroughParam);
    ErrorVo error;
    PurchaseVo result = null;
    if (purchase == null) {
      error = new ErrorVo(HelperDefine.ERROR_FAILED, "Unknown item: " + itemId);
    } else if (purchase.state == Store.Outcome.UNPAID) {
      error = new ErrorVo(HelperDefine.ERROR_PAYMENT_CANCELED, "Payment cancelled");
    } else if (purchase.state != Store.Outcome.PAID) {
      error = new ErrorVo(HelperDefine.ERROR_FAILED, "Payment " + purchase.state);
    } else {
      error = OK;
      // The stand-in store has no verification address to give.
      result = new PurchaseVo(purchase.product.id, purchase.orderId, purchase.token, date(purchase.time), null);
    }
    PurchaseVo answer = result;
    Store.later(() -> listener.onPayment(error, answer));
  }

  /** The paid, unconsumed purchases of the type ("item", "subscription" or "all"). */
  public void getOwnedList(String productType, OnGetOwnedListListener listener) {
    ArrayList<OwnedProductVo> items = new ArrayList<>();
    if (!failing()) {
      for (Store.Purchase purchase : store().owned()) {
        if (purchase.state == Store.Outcome.PAID
            && ("all".equals(productType) || productType.equals(purchase.product.type))) {
          // Every "item" counts as consumable here; in the Samsung library an item may be
          // non-consumable, and getIsConsumable then gives false.
          items.add(new OwnedProductVo(purchase.product.id, purchase.product.type, "item".equals(purchase.product.type),
              purchase.orderId, purchase.token, purchase.payload, date(purchase.time)));
        }
      }
    }
    ErrorVo error = failing() ? TEST_FAILURE : OK;
    Store.later(() -> listener.onGetOwnedProducts(error, items));
  }

  /** Consumes the purchases with the comma-separated purchase ids. */
  public void consumePurchasedItems(String purchaseIds, OnConsumePurchasedItemsListener listener) {
    ArrayList<ConsumeVo> consumed = new ArrayList<>();
    if (!failing()) {
      for (String purchaseId : purchaseIds.split(",")) {
        boolean done = store().consume(purchaseId);
        consumed.add(new ConsumeVo(purchaseId, done ? HelperDefine.ERROR_NONE : HelperDefine.ERROR_FAILED));
      }
    }
    ErrorVo error = failing() ? TEST_FAILURE : OK;
    Store.later(() -> listener.onConsumePurchasedItems(error, consumed));
  }
}
