/*
 * Drives the Samsung backend of MRGSBilling under Robolectric against the "samsung" store
 * catalogue, which is refilled before each test. A test starts billing with
 * MRGSSamsungBillingParams, waits on delegate callbacks by name, and then checks the purchases the
 * store holds and the BankCheckReceipt bodies the server received. Outcomes are scripted with
 * payNext before the buy they apply to.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.billing.MRGSSamsungBillingParams.OperationMode;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import standin.Store;

public class SamsungBillingTest extends BillingTestSupport {
  private Store store;

  @Before
  public void fillCatalogue() {
    // Prices are in micros, so 990_000 is 0.99 USD; billing reports type item as cons and
    // subscription as subs.
    store = Store.of("samsung")
        .add(new Store.Product("coins", "item", "Coins", "A bag of coins", 990_000, "USD"))
        .add(new Store.Product("vip", "subscription", "VIP", "VIP access", 4_990_000, "USD"));
  }

  private MRGSBilling start(OperationMode mode) {
    return start(MRGSPlatform.SAMSUNG, new MRGSSamsungBillingParams(mode));
  }

  /**
   * Purchases in the tests that use this start only after the product load has answered.
   */
  private MRGSBilling startAndLoad() {
    MRGSBilling billing = start(OperationMode.TEST);
    billing.requestProductsInfo(new MRGSBankProductsRequest());
    delegate.await("onReceiveProductsResponse");
    return billing;
  }

  @Test
  public void billingIsAvailableOnlyWithTheGalaxyStore() {
    MRGSBilling billing = start(OperationMode.TEST);
    assertEquals("samsung", billing.getBillingName());
    assertFalse(billing.isBillingAvailable(app));

    PackageInfo galaxyStore = new PackageInfo();
    galaxyStore.packageName = "com.sec.android.app.samsungapps";
    // Availability follows the Galaxy Store package: it is false until a package with this name is
    // installed in Robolectric's package manager, and true after.
    shadowOf(app.getPackageManager()).installPackage(galaxyStore);
    assertTrue(billing.isBillingAvailable(app));
    AtomicReference<Boolean> available = new AtomicReference<>();
    billing.isBillingAvailable(app, available::set);
    assertTrue(available.get());
  }

  @Test
  public void productsAreTheStoresCatalogue() {
    MRGSBilling billing = start(OperationMode.TEST);
    billing.requestProductsInfo(new MRGSBankProductsRequest());
    MRGSBankProductsResponse response = delegate.await("onReceiveProductsResponse");
    assertEquals(2, response.getProducts().size());
    MRGSBillingProduct coins = billing.getProductInfo("coins");
    assertEquals("cons", coins.getType());
    // 990000 micros divided by a million gives the display price 0.99, followed by the currency.
    assertEquals("990000", coins.getPriceMicros());
    assertEquals("0.99 USD", coins.getPrice());
    assertEquals("subs", billing.getProductInfo("vip").getType());
  }

  @Test
  public void paidPurchaseIsValidatedDeliveredAndConsumed() {
    MRGSBilling billing = startAndLoad();
    store.payNext(Store.Outcome.PAID);
    billing.buyItem("coins", "payload-1");

    MRGSBankPurchaseResult result = delegate.await("onReceiveSuccessfulPurchase");
    Store.Purchase purchase = store.find(result.getTransaction().getTransactionId());
    assertEquals("coins", result.getProductId());
    assertEquals("payload-1", result.getDeveloperPayload());
    assertEquals(purchase.token, result.getTransaction().getRawPurchaseResult());
    // The first receipt check carries the store's purchase token as transactionReceipt and names
    // the billing as samsung.
    JSONObject sent = server.received("BankCheckReceipt").get(0);
    assertEquals(purchase.token, sent.optString("transactionReceipt"));
    assertEquals("samsung", sent.optString("billing"));
    // Consumption can land after the success callback, so it is polled rather than asserted at
    // once.
    await(() -> purchase.consumed);
  }

  @Test
  public void unpaidPurchaseIsCancelledAndAStoreErrorFails() {
    MRGSBilling billing = startAndLoad();
    // Nothing is scripted, so the store leaves this purchase unpaid and the delegate hears a
    // cancellation.
    billing.buyItem("coins");
    MRGSBankPurchaseResult cancelled = delegate.await("onReceiveCancelledPurchase");
    assertEquals("coins", cancelled.getProductId());

    store.payNext(Store.Outcome.FAILED);
    billing.buyItem("coins");
    MRGSBankPurchaseResult failed = delegate.await("onReceiveFailedPurchase");
    assertEquals("coins", failed.getProductId());
    assertTrue(store.owned().isEmpty());
    assertTrue(server.received("BankCheckReceipt").isEmpty());
  }

  @Test
  public void ownedItemsAreRestoredOnRequestAndAfterEachLoad() {
    store.payNext(Store.Outcome.PAID);
    // This is bought straight in the store before billing starts, so billing first meets it as an
    // item that is already owned.
    Store.Purchase earlier = store.buy("coins", "payload-0");
    MRGSBilling billing = startAndLoad();
    // Restoring reports the owned item as a fresh success whose transaction id is the store's
    // order id, and then consumes it.
    billing.restoreTransaction();
    MRGSBankPurchaseResult restored = delegate.await("onReceiveSuccessfulPurchase");
    assertEquals("coins", restored.getProductId());
    assertEquals(earlier.orderId, restored.getTransaction().getTransactionId());
    await(() -> earlier.consumed);

    store.payNext(Store.Outcome.PAID);
    Store.Purchase later = store.buy("coins", "");
    // With auto-restore on, the product load below is what picks up the second owned item;
    // restoreTransaction is not called again.
    billing.autoRestoreTransactions(true);
    billing.requestProductsInfo(new MRGSBankProductsRequest());
    await(() -> later.consumed);
    assertEquals(2, server.received("BankCheckReceipt").size());
  }

  @Test
  public void paymentWithoutPendingProductIsMatchedByItemId() {
    MRGSBilling billing = startAndLoad();
    store.payNext(Store.Outcome.PAID);
    Store.Purchase purchase = store.buy("coins", "");
    SamsungBilling samsung = (SamsungBilling) ((BillingWrapper) billing).getBase();
    // The payment arrives with no buyItem pending, so the backend must match the item id the
    // PurchaseVo carries, coins; an ErrorVo with code 0 is expected to read as success.
    samsung.onPayment(new ErrorVo(0, ""), new PurchaseVo("coins", purchase.orderId, purchase.token, "", null));
    assertEquals("coins", delegate.<MRGSBankPurchaseResult>await("onReceiveSuccessfulPurchase").getProductId());
    await(() -> purchase.consumed);
  }

  @Test
  public void operationModeMapsToTheStoresMode() {
    // TEST_FAILURE is expected to make the product request fail with store error code 3;
    // PRODUCTION below still loads both catalogue products.
    MRGSBilling billing = start(OperationMode.TEST_FAILURE);
    billing.requestProductsInfo(new MRGSBankProductsRequest());
    MRGSBankProductsResponse error = delegate.await("onReceiveProductsError");
    assertEquals(3, error.getError().getErrorCode());

    billing = start(OperationMode.PRODUCTION);
    billing.requestProductsInfo(new MRGSBankProductsRequest());
    assertEquals(2, delegate.<MRGSBankProductsResponse>await("onReceiveProductsResponse").getProducts().size());
  }

  @Test
  public void missingParamsAreRefusedAndBillingStaysUninitialized() {
    // With null params the start is refused with a log line, the name stays unknown, and buys fail
    // at once.
    MRGSBilling billing = start(MRGSPlatform.SAMSUNG, null);
    assertEquals(MRGSBilling.BILLING_UNKNOWN, billing.getBillingName());
    assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("couldn't start the billing of SAMSUNG")));
    billing.buyItem("coins");
    assertEquals("billing wasn't initialized", delegate.<MRGSBankPurchaseResult>await("onReceiveFailedPurchase").getError().getErrorText());
  }
}
