/*
 * Runs the Amazon backend end to end. Each test fills the Store catalogue named amazon, starts the
 * service with MRGSPlatform.AMAZON, and then drives product loading, purchases, repeated receipts,
 * restores and the subscription page. It checks both the delegate's callbacks and the
 * BankCheckReceipt bodies the server logged. Purchases need loaded products and a started
 * activity, and Store.payNext decides that the next buy is paid; without it the purchase fails.
 * Repeated receipts are fed straight into the backend's PurchasingListener, taken from the
 * wrapper.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import standin.Store;

public class AmazonBillingTest extends BillingTestSupport {
  /**
   * Kept so tests can arm payNext and inspect the purchases the store owns, finds or has
   * cancelled.
   */
  private Store store;

  @Before
  public void fillCatalogue() {
    // Prices are in micros: 990_000 is shown to the app as '0.99 USD'. Types use the store's own
    // names, while requests ask for 'cons'.
    store = Store.of("amazon")
        .add(new Store.Product("coins", "CONSUMABLE", "Coins", "A bag of coins", 990_000, "USD"))
        .add(new Store.Product("vip", "ENTITLED", "VIP", "VIP access", 4_990_000, "USD"));
  }

  /**
   * Loads the given products and waits for the answer, so later purchases find them.
   */
  private MRGSBilling startAndLoad(String... skus) {
    MRGSBilling billing = start(MRGSPlatform.AMAZON);
    billing.requestProductsInfo(request(skus));
    delegate.await("onReceiveProductsResponse");
    return billing;
  }

  @Test
  public void billingIsAvailable() {
    MRGSBilling billing = start(MRGSPlatform.AMAZON);
    assertEquals("amazon", billing.getBillingName());
    // Amazon answers availability at once in both forms, so the callback value is read with no
    // await.
    assertTrue(billing.isBillingAvailable(app));
    AtomicReference<Boolean> available = new AtomicReference<>();
    billing.isBillingAvailable(app, available::set);
    assertTrue(available.get());
  }

  @Test
  public void productsAreLoadedThenServedFromTheCache() {
    MRGSBilling billing = start(MRGSPlatform.AMAZON);
    billing.requestProductsInfo(request("coins", "missing"));
    MRGSBankProductsResponse response = delegate.await("onReceiveProductsResponse");
    assertEquals(1, response.getProducts().size());
    MRGSBillingProduct coins = response.getProducts().get(0);
    assertEquals("coins", coins.getSku());
    // The catalogue type CONSUMABLE is reported back as 'cons'.
    assertEquals("cons", coins.getType());
    assertEquals("0.99 USD", coins.getPrice());
    // An id the store does not know comes back as invalid, not as an error.
    assertEquals(Collections.singletonList("missing"), response.getInvalidProductIds());

    // The store's catalogue is gone: only the five-minute cache can answer.
    Store.resetAll();
    billing.requestProductsInfo(request("coins"));
    // The count is awaited because the last stored response is still the first one, which
    // delegate.await would return at once.
    await(() -> delegate.count("onReceiveProductsResponse") == 2);
    response = delegate.await("onReceiveProductsResponse");
    assertEquals("coins", response.getProducts().get(0).getSku());
    assertTrue(response.getInvalidProductIds().isEmpty());

    // An empty request fails with code 3 instead of reaching the store.
    billing.requestProductsInfo(new MRGSBankProductsRequest());
    MRGSBankProductsResponse error = delegate.await("onReceiveProductsError");
    assertEquals(3, error.getError().getErrorCode());
  }

  @Test
  public void paidPurchaseIsValidatedFulfilledAndDelivered() {
    MRGSBilling billing = startAndLoad("coins");
    startActivity();
    store.payNext(Store.Outcome.PAID);
    // The second argument is the developer payload, and it returns in the result.
    billing.buyItem("coins", "payload-1");

    MRGSBankPurchaseResult result = delegate.await("onReceiveSuccessfulPurchase");
    Store.Purchase purchase = store.find(result.getTransaction().getTransactionId());
    assertEquals("coins", result.getProductId());
    assertEquals("payload-1", result.getDeveloperPayload());
    assertTrue(result.getTransaction().isSandbox());
    JSONObject sent = server.received("BankCheckReceipt").get(0);
    // The store's purchase token is what the server receives as transactionId, and userId is the
    // one set by start.
    assertEquals(purchase.token, sent.optString("transactionId"));
    assertEquals("user-1", sent.optString("userId"));
    assertEquals("amazon", sent.optString("billing"));
    // notifyFulfillment(FULFILLED) consumed the consumable.
    assertTrue(purchase.acknowledged && purchase.consumed);
  }

  @Test
  public void unpaidPurchaseOrUnknownUserFails() {
    MRGSBilling billing = startAndLoad("coins");
    startActivity();
    // No payNext here, so the store does not pay and the purchase fails.
    billing.buyItem("coins");
    MRGSBankPurchaseResult failure = delegate.await("onReceiveFailedPurchase");
    assertEquals("coins", failure.getProductId());

    // With no current user even a paid purchase fails with the unknownUser text. Nothing is bought
    // and no receipt reaches the server.
    MRGSUsers.getInstance().setCurrentUserId(null);
    store.payNext(Store.Outcome.PAID);
    billing.buyItem("coins");
    await(() -> delegate.count("onReceiveFailedPurchase") == 2);
    failure = delegate.await("onReceiveFailedPurchase");
    assertEquals(MRGSBillingError.unknownUser().getErrorText(), failure.getError().getErrorText());
    assertTrue(store.owned().isEmpty());
    assertTrue(server.received("BankCheckReceipt").isEmpty());
  }

  @Test
  public void receiptValidatedForTheSameUserIsNotSentAgain() {
    MRGSBilling billing = startAndLoad("vip");
    startActivity();
    store.payNext(Store.Outcome.PAID);
    billing.buyItem("vip");
    delegate.await("onReceiveSuccessfulPurchase");
    await(() -> server.received("BankCheckReceipt").size() == 1);

    // The store delivers the same receipt again.
    PurchasingListener listener = ((BillingWrapper) billing).getBase();
    Receipt receipt = new Receipt(store.owned().get(0));
    listener.onPurchaseResponse(new PurchaseResponse(new RequestId(), PurchaseResponse.RequestStatus.SUCCESSFUL, receipt, new UserData("u")));
    await(() -> delegate.count("onReceiveSuccessfulPurchase") == 2);
    // The delegate hears of the purchase again, yet the server still holds one receipt: the
    // validation for the same receipt and user is reused.
    assertEquals(1, server.received("BankCheckReceipt").size());

    // Switching the user makes the same receipt count as new, so it is sent a second time.
    MRGSUsers.getInstance().setCurrentUserId("user-2");
    listener.onPurchaseResponse(new PurchaseResponse(new RequestId(), PurchaseResponse.RequestStatus.SUCCESSFUL, receipt, new UserData("u")));
    await(() -> delegate.count("onReceiveSuccessfulPurchase") == 3);
    assertEquals(2, server.received("BankCheckReceipt").size());
  }

  @Test
  public void autoRestoreValidatesStoredReceiptsAndSkipsCancelledOnes() {
    // Both purchases exist in the store before the service starts, and the coins purchase is then
    // given a cancel time.
    store.payNext(Store.Outcome.PAID);
    Store.Purchase kept = store.buy("vip", null);
    store.payNext(Store.Outcome.PAID);
    store.buy("coins", null).cancelTime = System.currentTimeMillis();

    MRGSBilling billing = start(MRGSPlatform.AMAZON);
    // Auto restore is enabled before the products request, so the restore follows the products
    // answer in the order asserted below.
    billing.autoRestoreTransactions(true);
    billing.requestProductsInfo(request("vip", "coins"));
    delegate.await("onTransactionsRestoreCompleted");

    assertEquals(Arrays.asList("onReceiveProductsResponse", "onReceiveSuccessfulPurchase", "onTransactionsRestoreCompleted"), delegate.calls);
    MRGSBankPurchaseResult result = delegate.await("onReceiveSuccessfulPurchase");
    assertEquals(kept.token, result.getTransaction().getTransactionId());
    // Only the uncancelled vip receipt is validated, and it is acknowledged.
    assertEquals(1, server.received("BankCheckReceipt").size());
    assertTrue(kept.acknowledged);
  }

  @Test
  public void restoreWithOnlyCancelledReceiptsCompletesWithoutValidation() {
    store.payNext(Store.Outcome.PAID);
    store.buy("vip", null).cancelTime = System.currentTimeMillis();
    MRGSBilling billing = startAndLoad("vip");
    // The only receipt is cancelled, so the restore completes with no purchase callback and no
    // server call.
    billing.restoreTransaction();
    delegate.await("onTransactionsRestoreCompleted");
    assertFalse(delegate.calls.contains("onReceiveSuccessfulPurchase"));
    assertTrue(server.received("BankCheckReceipt").isEmpty());
  }

  @Test
  public void subscriptionManagerOpensAView() {
    MRGSBilling billing = start(MRGSPlatform.AMAZON);
    Activity activity = startActivity();
    billing.openSubscriptionManager(activity);
    // The page opens as an ACTION_VIEW intent on an amazon.com host with no component, so any app
    // that handles the link may open it.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertTrue(intent.getData().getHost().endsWith("amazon.com"));
    assertNull(intent.getComponent());
  }
}
