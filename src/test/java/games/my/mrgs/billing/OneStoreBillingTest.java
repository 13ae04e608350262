/*
 * Exercises the OneStore billing path of MRGSBilling. How its connection attempts end is decided
 * by the static PurchaseClient.connectionAnswer, and a Store catalogue supplies two in-app
 * products and one subscription. The tests cover connecting, and recovering from a failed,
 * login-needed or update-needed connection. They also cover loading products, purchases through
 * validation followed by consumption or acknowledgement, restores and the subscription page.
 * connectionAnswer is shared static state, so it is set to RESULT_OK before and after every test.
 * A purchase needs a connected client, loaded products and a started activity, and a Store outcome
 * set with payNext before buyItem.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.PurchaseClient;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Store;

public class OneStoreBillingTest extends BillingTestSupport {
  private Store store;

  @Before
  public void fillCatalogue() {
    // Set before each test because the field is static and several tests change it.
    PurchaseClient.connectionAnswer = IapResult.RESULT_OK;
    store = Store.of("onestore")
        .add(new Store.Product("gems", "inapp", "Gems", "A pile of gems", 990_000, "USD"))
        .add(new Store.Product("noads", "inapp", "No ads", "No more ads", 1_990_000, "USD"))
        .add(new Store.Product("vip", "subscription", "VIP", "VIP access", 4_990_000, "USD"));
  }

  @After
  public void resetConnectionAnswer() {
    // Set back after each test, so a test that sets an error answer cannot leak it into later
    // tests.
    PurchaseClient.connectionAnswer = IapResult.RESULT_OK;
  }

  private MRGSBilling startConnected() {
    MRGSBilling billing = start(MRGSPlatform.ONESTORE);
    // The connection completes asynchronously, so the test polls isBillingAvailable until it turns
    // true.
    await(() -> billing.isBillingAvailable(app));
    return billing;
  }

  private MRGSBilling startAndLoad() {
    MRGSBilling billing = startConnected();
    billing.requestProductsInfo(request());
    delegate.await("onReceiveProductsResponse");
    return billing;
  }

  /**
   * Four ids, one of which the store lacks, so a response carries three products and one invalid
   * id.
   */
  private static MRGSBankProductsRequest request() {
    MRGSBankProductsRequest request = new MRGSBankProductsRequest();
    request.add("gems", "cons");
    request.add("noads", "nonc");
    request.add("vip", "subs");
    request.add("missing", "cons");
    return request;
  }

  /**
   * Gives the BankCheckReceipt bodies the server has received so far, in order.
   */
  private List<JSONObject> receipts() {
    return server.received("BankCheckReceipt");
  }

  @Test
  public void connectsAtTheStart() {
    MRGSBilling billing = startConnected();
    assertEquals("onestore", billing.getBillingName());
    AtomicReference<Boolean> available = new AtomicReference<>();
    billing.isBillingAvailable(app, available::set);
    assertTrue(available.get());
  }

  @Test
  public void reconnectsWhenAnActivityStartsAfterAFailedConnection() {
    PurchaseClient.connectionAnswer = IapResult.RESULT_ERROR;
    MRGSBilling billing = start(MRGSPlatform.ONESTORE);
    billing.requestProductsInfo(request());
    // With the connection failing, the products request fails with code 1 rather than waiting.
    MRGSBankProductsResponse response = delegate.await("onReceiveProductsError");
    assertEquals(1, response.getError().getErrorCode());
    assertFalse(billing.isBillingAvailable(app));
    PurchaseClient.connectionAnswer = IapResult.RESULT_OK;
    // Starting an activity triggers a new connection attempt, which succeeds now that the answer
    // is RESULT_OK again.
    startActivity();
    await(() -> billing.isBillingAvailable(app));
  }

  @Test
  public void signsInWhenTheStoreAsksForALoginThenConnectsOnTheNextRequest() {
    PurchaseClient.connectionAnswer = IapResult.RESULT_NEED_LOGIN;
    MRGSBilling billing = start(MRGSPlatform.ONESTORE);
    startActivity();
    // The sign-in run with the started activity turns connectionAnswer into RESULT_OK; the test
    // waits for that before requesting products, and that request then connects.
    await(() -> PurchaseClient.connectionAnswer == IapResult.RESULT_OK);
    billing.requestProductsInfo(request());
    MRGSBankProductsResponse response = delegate.await("onReceiveProductsResponse");
    assertEquals(3, response.getProducts().size());
    assertTrue(billing.isBillingAvailable(app));
  }

  @Test
  public void updatesTheStoreWhenItNeedsAnUpdateThenConnects() {
    startConnected();
    startActivity();
    // The first start leaves an activity running, and the answer is switched to RESULT_NEED_UPDATE
    // before billing starts again.
    PurchaseClient.connectionAnswer = IapResult.RESULT_NEED_UPDATE;
    // The app starts again with an activity present, so the update flow has one to use.
    MRGSBilling billing = start(MRGSPlatform.ONESTORE);
    assertFalse(billing.isBillingAvailable(app));
    await(() -> {
      // Each poll moves the main looper three seconds ahead, so any delayed work posted to it can
      // run.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
      return billing.isBillingAvailable(app);
    });
    // Once the update flow has run, connectionAnswer is left at RESULT_OK.
    assertEquals(IapResult.RESULT_OK, PurchaseClient.connectionAnswer);
  }

  @Test
  public void productsAreLoadedWithTheMissingIds() {
    MRGSBilling billing = startConnected();
    billing.requestProductsInfo(request());
    MRGSBankProductsResponse response = delegate.await("onReceiveProductsResponse");
    assertEquals(3, response.getProducts().size());
    assertEquals(Arrays.asList("missing"), response.getInvalidProductIds());
    MRGSBillingProduct gems = billing.getProductInfo("gems");
    assertEquals("cons", gems.getType());
    // The catalogue's 990_000 micros are reported unchanged as a string.
    assertEquals("990000", gems.getPriceMicros());
    assertEquals("USD", gems.getCurrency());
    assertEquals(3, billing.getLoadedProducts().size());
  }

  @Test
  public void productsFailWithTheLoginMessageWhenTheStoreAsksForALogin() {
    PurchaseClient.connectionAnswer = IapResult.RESULT_NEED_LOGIN;
    MRGSBilling billing = start(MRGSPlatform.ONESTORE);
    billing.requestProductsInfo(request());
    MRGSBankProductsResponse response = delegate.await("onReceiveProductsError");
    // Requesting products while the store asks for a login fails with code 10 and a message asking
    // the user to log in.
    assertEquals(10, response.getError().getErrorCode());
    assertTrue(response.getError().getErrorText().contains("Please login"));
  }

  @Test
  public void paidConsumableIsValidatedThenConsumed() throws Exception {
    MRGSBilling billing = startAndLoad();
    // A started activity is needed for the store's payment screen.
    startActivity();
    store.payNext(Store.Outcome.PAID);
    billing.buyItem("gems", "payload-1");
    MRGSBankPurchaseResult result = delegate.await("onReceiveSuccessfulPurchase");
    assertEquals("gems", result.getProductId());
    assertEquals("payload-1", result.getDeveloperPayload());
    JSONObject receipt = receipts().get(0);
    assertEquals("onestore", receipt.optString("billing"));
    assertEquals("payload-1", receipt.optString("developerPayload"));
    assertEquals(result.getTransaction().getTransactionId(), receipt.optString("transactionId"));
    // The receipt carries the billing name and the payload, and inside its transactionReceipt
    // string the store's marketCode.
    assertEquals("onestore", new JSONObject(receipt.getString("transactionReceipt")).getString("marketCode"));
    // A consumable is consumed once validation succeeds, so the Store keeps nothing owned.
    assertTrue(store.owned().isEmpty());
  }

  @Test
  public void paidSubscriptionIsValidatedThenAcknowledged() {
    MRGSBilling billing = startAndLoad();
    startActivity();
    store.payNext(Store.Outcome.PAID);
    billing.buyItem("vip");
    MRGSBankPurchaseResult result = delegate.await("onReceiveSuccessfulPurchase");
    assertEquals("vip", result.getProductId());
    // A subscription is acknowledged rather than consumed, so it stays owned with acknowledged
    // set.
    assertTrue(store.owned().get(0).acknowledged);
    assertEquals(1, receipts().size());
  }

  @Test
  public void unpaidPurchaseIsCancelled() {
    MRGSBilling billing = startAndLoad();
    startActivity();
    // No outcome was set with payNext, so the Store leaves this purchase unpaid and it is reported
    // as cancelled.
    billing.buyItem("gems", "payload-2");
    MRGSBankPurchaseResult result = delegate.await("onReceiveCancelledPurchase");
    assertEquals("gems", result.getProductId());
    assertEquals("payload-2", result.getDeveloperPayload());
    // The request-object form with a null payload is cancelled in the same way.
    billing.buyItem(new MRGSBillingEntities.MRGSBankPurchaseRequest("gems", null));
    await(() -> delegate.count("onReceiveCancelledPurchase") == 2);
    assertTrue(receipts().isEmpty());
  }

  @Test
  public void purchaseFailsBeforeTheStore() {
    MRGSBilling billing = startAndLoad();
    // Four refusals follow: an unknown SKU, a purchase before any activity, a 201-character
    // payload and no current user. None of them reaches the Store.
    billing.buyItem("missing");
    assertEquals(3, ((MRGSBankPurchaseResult) delegate.await("onReceiveFailedPurchase")).getError().getErrorCode());
    billing.buyItem("gems");
    startActivity();
    char[] longPayload = new char[201];
    Arrays.fill(longPayload, 'x');
    billing.buyItem("gems", new String(longPayload));
    MRGSUsers.getInstance().setCurrentUserId(null);
    billing.buyItem("gems");
    idle();
    assertEquals(4, delegate.count("onReceiveFailedPurchase"));
    assertTrue(store.owned().isEmpty());
  }

  @Test
  public void storeErrorsAndPendingPurchasesFail() {
    MRGSBilling billing = startAndLoad();
    startActivity();
    store.payNext(Store.Outcome.FAILED);
    billing.buyItem("gems");
    // A store error fails with code 6.
    assertEquals(6, ((MRGSBankPurchaseResult) delegate.await("onReceiveFailedPurchase")).getError().getErrorCode());
    store.payNext(Store.Outcome.PENDING);
    billing.buyItem("gems");
    // A pending payment is also reported as a failed purchase, and neither outcome sends a
    // receipt.
    await(() -> delegate.count("onReceiveFailedPurchase") == 2);
    assertTrue(receipts().isEmpty());
  }

  @Test
  public void unreachableServerFailsThePurchase() {
    MRGSBilling billing = startAndLoad();
    startActivity();
    // Closing the server makes validation fail after payment, so the gems stay owned unconsumed.
    server.close();
    store.payNext(Store.Outcome.PAID);
    billing.buyItem("gems");
    MRGSBankPurchaseResult result = delegate.await("onReceiveFailedPurchase");
    assertEquals("gems", result.getProductId());
    assertFalse(store.owned().isEmpty());
  }

  @Test
  public void restoreValidatesInAppThenSubscriptionPurchases() throws Exception {
    MRGSBilling billing = startAndLoad();
    // vip is bought before gems, yet the receipts list gems before vip, so in-app purchases are
    // validated before subscriptions.
    store.payNext(Store.Outcome.PAID);
    store.buy("vip", "payload-vip");
    store.payNext(Store.Outcome.PAID);
    store.buy("gems", "payload-gems");
    billing.restoreTransaction();
    delegate.await("onTransactionsRestoreCompleted");
    assertEquals(2, delegate.count("onReceiveSuccessfulPurchase"));
    // Completion is the last callback, after both purchases.
    assertEquals("onTransactionsRestoreCompleted", delegate.calls.get(delegate.calls.size() - 1));
    assertEquals("gems", receipts().get(0).getJSONObject("product").optString("productIdentifier"));
    assertEquals("vip", receipts().get(1).getJSONObject("product").optString("productIdentifier"));
    assertTrue(store.owned().get(0).acknowledged);
  }

  @Test
  public void autoRestoreFollowsTheProductsResponse() {
    MRGSBilling billing = startConnected();
    // Auto-restore is set before the products request, so the restore follows the products
    // response, and the three calls come in exactly that order.
    billing.autoRestoreTransactions(true);
    store.payNext(Store.Outcome.PAID);
    store.buy("noads", "");
    billing.requestProductsInfo(request());
    delegate.await("onTransactionsRestoreCompleted");
    assertEquals(Arrays.asList("onReceiveProductsResponse", "onReceiveSuccessfulPurchase", "onTransactionsRestoreCompleted"),
        delegate.calls);
  }

  @Test
  public void subscriptionManagerOpensTheStorePage() {
    MRGSBilling billing = startConnected();
    Activity activity = startActivity();
    billing.openSubscriptionManager(activity);
    // The page is read without polling, so openSubscriptionManager starts it before returning.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(PurchaseClient.ACTION_MANAGE_SUBSCRIPTION, intent.getAction());
  }
}
