/*
 * Exercises the Huawei billing path of MRGSBilling under Robolectric. It uses a Store catalogue
 * that is rebuilt before every test and a server that records each request body it receives. Most
 * tests start billing for MRGSPlatform.HUAWEI and load products, then buy through
 * HuaweiBillingProxyActivity, whose payment result the test hands back itself through the shadow
 * activity. The assertions read the delegate's callbacks through delegate.await and
 * delegate.count, the BankCheckReceipt bodies on the server, and whether the Store marked a
 * purchase consumed or still owned. Order matters: products are loaded before buying, and
 * Store.payNext is set before buyItem.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.billing.internal.huawei.HuaweiBillingProxyActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import standin.Store;

public class HuaweiBillingTest extends BillingTestSupport {
  /**
   * Rebuilt in fillCatalogue before each test, so owned purchases never carry over from one test
   * to the next.
   */
  private Store store;

  /**
   * Prices are in micros: 990_000 is later shown as "0.99 USD" and sent to the server as 0.99.
   */
  @Before
  public void fillCatalogue() {
    // The stand-in's store types are the price types: 0 consumable, 1 non-consumable, 2 subscription.
    store = Store.of("huawei")
        .add(new Store.Product("coins", "0", "Coins", "A bag of coins", 990_000, "USD"))
        .add(new Store.Product("vip", "1", "VIP", "VIP access", 4_990_000, "USD"))
        .add(new Store.Product("monthly", "2", "Monthly", "A month of VIP", 2_990_000, "USD"));
  }

  /**
   * Requests the three catalogue items, one of each type, plus an id the Store lacks, so one
   * response checks both the loaded products and the invalid ids.
   */
  private static MRGSBankProductsRequest request() {
    MRGSBankProductsRequest request = new MRGSBankProductsRequest();
    request.add("coins", "cons");
    request.add("vip", "noncons");
    request.add("monthly", "subs");
    request.add("missing", "cons");
    return request;
  }

  /**
   * Waits for the products response because buyItem needs loaded products; without them it fails
   * before the store, as purchaseIsRefusedBeforeTheStore shows.
   */
  private MRGSBilling startAndLoad() {
    MRGSBilling billing = start(MRGSPlatform.HUAWEI);
    billing.requestProductsInfo(request());
    delegate.await("onReceiveProductsResponse");
    return billing;
  }

  /** Buys through the proxy activity: it starts the store's payment screen, whose answer it hands back. */
  private HuaweiBillingProxyActivity buy(MRGSBilling billing, Activity activity, String sku, Store.Outcome outcome) {
    // Must come before buyItem, because the payment screen started further down answers with this
    // outcome.
    store.payNext(outcome);
    billing.buyItem(sku, "payload-1");
    ShadowActivity shadow = shadowOf(activity);
    // buyItem starts the proxy asynchronously, so the test polls until the activity has launched
    // it.
    await(() -> shadow.peekNextStartedActivity() != null);
    Intent proxyIntent = shadow.getNextStartedActivity();
    // setup() runs the proxy through its start-up lifecycle, which is where it starts the payment
    // screen for a result.
    HuaweiBillingProxyActivity proxy = Robolectric.buildActivity(HuaweiBillingProxyActivity.class, proxyIntent).setup().get();
    ShadowActivity.IntentForResult payment = shadowOf(proxy).getNextStartedActivityForResult();
    assertEquals(100, payment.requestCode);
    // The result code is always RESULT_OK and the payment intent is passed back as the data, so
    // UNPAID, PENDING and FAILED are told apart only by what that intent carries.
    shadowOf(proxy).receiveResult(payment.intent, Activity.RESULT_OK, payment.intent);
    return proxy;
  }

  @Test
  public void billingIsAvailable() {
    MRGSBilling billing = start(MRGSPlatform.HUAWEI);
    assertEquals("huawei", billing.getBillingName());
    assertTrue(billing.isBillingAvailable(app));
    AtomicReference<Boolean> available = new AtomicReference<>();
    billing.isBillingAvailable(app, available::set);
    // The value is read right after the call, so the test passes only if the callback runs before
    // isBillingAvailable returns.
    assertTrue(available.get());
  }

  @Test
  public void productsOfEachTypeAreLoadedAndMissingIdsListed() {
    MRGSBilling billing = start(MRGSPlatform.HUAWEI);
    billing.requestProductsInfo(request());
    MRGSBankProductsResponse response = delegate.await("onReceiveProductsResponse");
    // Three of the four requested ids exist in the catalogue, which leaves "missing" as the only
    // invalid id.
    assertEquals(3, response.getProducts().size());
    assertEquals(Collections.singletonList("missing"), response.getInvalidProductIds());
    assertEquals("noncons", billing.getProductInfo("vip").getType());
    assertEquals("subs", billing.getProductInfo("monthly").getType());
    assertEquals("0.99 USD", billing.getProductInfo("coins").getPrice());
    assertEquals(3, billing.getLoadedProducts().size());

    billing.requestProductsInfo(new MRGSBankProductsRequest());
    // An empty request is reported through onReceiveProductsError with error code 3, not through a
    // products response.
    assertEquals(3, delegate.<MRGSBankProductsResponse>await("onReceiveProductsError").getError().getErrorCode());
  }

  @Test
  public void paidConsumableIsValidatedConsumedAndDelivered() {
    MRGSBilling billing = startAndLoad();
    HuaweiBillingProxyActivity proxy = buy(billing, startActivity(), "coins", Store.Outcome.PAID);

    MRGSBankPurchaseResult result = delegate.await("onReceiveSuccessfulPurchase");
    // The purchase is looked up by the delegate's transaction id, while the receipt below is
    // matched on that purchase's orderId.
    Store.Purchase purchase = store.find(result.getTransaction().getTransactionId());
    // The proxy finishes itself once it has handed the payment result on.
    assertTrue(proxy.isFinishing());
    assertEquals("coins", result.getProductId());
    assertEquals("payload-1", result.getDeveloperPayload());
    JSONObject sent = server.received("BankCheckReceipt").get(0);
    assertEquals(purchase.orderId, sent.optString("transactionId"));
    assertEquals("huawei", sent.optString("billing"));
    assertEquals("user-1", sent.optString("userId"));
    // The product price goes out as a number: 990_000 micros divided by 1,000,000 gives 0.99.
    assertEquals(0.99, sent.optJSONObject("product").optDouble("price"), 1e-9);
    // A consumable is consumed only after the receipt check succeeds, as
    // unsentReceiptFailsThePurchase shows by contrast.
    assertTrue(purchase.consumed);
  }

  @Test
  public void validatedNonConsumableStaysOwnedAndIsRestoredWithoutSecondReceipt() {
    MRGSBilling billing = startAndLoad();
    buy(billing, startActivity(), "vip", Store.Outcome.PAID);
    MRGSBankPurchaseResult result = delegate.await("onReceiveSuccessfulPurchase");
    assertEquals("vip", result.getProductId());
    assertFalse(store.find(result.getTransaction().getTransactionId()).consumed);

    // The validated order was recorded: the restore delivers it directly.
    billing.restoreTransaction();
    delegate.await("onTransactionsRestoreCompleted");
    // The restore adds a second successful purchase, but the server still holds only the one
    // receipt from the purchase.
    assertEquals(2, delegate.count("onReceiveSuccessfulPurchase"));
    assertEquals(1, server.received("BankCheckReceipt").size());
  }

  @Test
  public void unpaidPendingAndFailedPaymentsAreReported() {
    MRGSBilling billing = startAndLoad();
    Activity activity = startActivity();

    // All three buys share one activity; getNextStartedActivity in buy takes each started intent
    // off the shadow, so every buy sees only its own proxy.
    buy(billing, activity, "coins", Store.Outcome.UNPAID);
    MRGSBankPurchaseResult cancelled = delegate.await("onReceiveCancelledPurchase");
    assertEquals("coins", cancelled.getProductId());
    assertEquals("payload-1", cancelled.getDeveloperPayload());

    buy(billing, activity, "vip", Store.Outcome.PENDING);
    assertEquals("vip", delegate.<MRGSBankPurchaseResult>await("onReceivePendingPurchase").getProductId());

    buy(billing, activity, "monthly", Store.Outcome.FAILED);
    MRGSBankPurchaseResult failed = delegate.await("onReceiveFailedPurchase");
    assertEquals("monthly", failed.getProductId());
    assertEquals(-1, failed.getError().getErrorCode());
    // None of the three outcomes gets as far as receipt validation.
    assertTrue(server.received("BankCheckReceipt").isEmpty());
  }

  @Test
  public void purchaseIsRefusedBeforeTheStore() {
    MRGSBilling billing = startAndLoad();
    // No activity has been started yet, and this purchase fails with error code 1.
    billing.buyItem("coins", "payload-1");
    assertEquals(1, delegate.<MRGSBankPurchaseResult>await("onReceiveFailedPurchase").getError().getErrorCode());

    Activity activity = startActivity();
    billing.buyItem("unknown", null);
    // Waiting for the count first makes sure the second failure has arrived before its code is
    // read.
    await(() -> delegate.count("onReceiveFailedPurchase") == 2);
    assertEquals(3, delegate.<MRGSBankPurchaseResult>await("onReceiveFailedPurchase").getError().getErrorCode());

    char[] payload = new char[256];
    Arrays.fill(payload, 'x');
    // A 256-character payload is refused as well, so after idling the Store owns nothing and no
    // proxy was started.
    billing.buyItem("coins", new String(payload));
    await(() -> delegate.count("onReceiveFailedPurchase") == 3);
    idle();
    assertTrue(store.owned().isEmpty());
    assertNull(shadowOf(activity).peekNextStartedActivity());
  }

  @Test
  public void unsentReceiptFailsThePurchase() {
    MRGSBilling billing = startAndLoad();
    // Closing the server makes the receipt check fail after the store has already been paid.
    server.close();
    buy(billing, startActivity(), "coins", Store.Outcome.PAID);
    MRGSBankPurchaseResult failed = delegate.await("onReceiveFailedPurchase");
    assertEquals("coins", failed.getProductId());
    assertEquals(-1, failed.getError().getErrorCode());
    // When validation fails, the purchase stays in the Store unconsumed.
    assertFalse(store.owned().get(0).consumed);
  }

  @Test
  public void ownedPurchasesOfEachTypeAreRestoredAfterProductsLoad() {
    // Purchases made straight in the Store before billing starts are owned purchases that are
    // waiting to be restored.
    for (String sku : new String[] {"coins", "vip", "monthly"}) {
      store.payNext(Store.Outcome.PAID);
      store.buy(sku, null);
    }
    MRGSBilling billing = start(MRGSPlatform.HUAWEI);
    // Auto-restore is switched on before products are requested, so the restore runs once the
    // products response arrives.
    billing.autoRestoreTransactions(true);
    billing.requestProductsInfo(request());

    delegate.await("onTransactionsRestoreCompleted");
    assertEquals(3, delegate.count("onReceiveSuccessfulPurchase"));
    assertEquals(3, server.received("BankCheckReceipt").size());
    // Only the consumable is consumed after its receipt check, so of the 3 bought, 2 stay owned.
    assertEquals(2, store.owned().size());
  }

  @Test
  public void restoreWithNothingOwnedCompletes() {
    MRGSBilling billing = startAndLoad();
    billing.restoreTransaction();
    delegate.await("onTransactionsRestoreCompleted");
    // Completion is reported even though no purchase callback comes before it.
    assertEquals(0, delegate.count("onReceiveSuccessfulPurchase"));
  }

  @Test
  public void subscriptionManagerOpensTheStoreScreen() {
    MRGSBilling billing = start(MRGSPlatform.HUAWEI);
    Activity activity = startActivity();
    // No products are loaded here; the screen is opened straight from the given activity.
    billing.openSubscriptionManager(activity);
    await(() -> shadowOf(activity).peekNextStartedActivity() != null);
    Intent screen = shadowOf(activity).getNextStartedActivity();
    assertEquals("standin.huawei.iap.SCREEN", screen.getAction());
    // The type extra 2 matches the subscription price type used in the catalogue.
    assertEquals(2, screen.getIntExtra("type", -1));
  }
}
