/*
 * Runs the Google backend (MRGSPlatform.ANDROID) against a google Store holding two in-app
 * products and two subscriptions. It covers availability after connection, product loading, paid,
 * unpaid, pending and failing purchases, a server error answer, subscription changes, automatic
 * restore, duplicate purchase updates and the store pages. Purchases are validated through the
 * server's paymentsGoogle action, whose bodies tests read back. Most tests start through
 * startAndLoad, which also clears the delegate's calls so later assertions see only the test's own
 * callbacks.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.billing.internal.GoogleBillingService;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import standin.Store;

public class GoogleBillingServiceTest extends BillingTestSupport {
  private Store store;

  @Before
  public void fillCatalogue() {
    store = Store.of("google")
        .add(new Store.Product("coins", "inapp", "Coins", "A bag of coins", 990_000, "USD"))
        .add(new Store.Product("vip", "inapp", "VIP", "VIP access", 4_990_000, "USD"))
        .add(new Store.Product("month", "subs", "Month", "A month", 2_990_000, "USD"))
        .add(new Store.Product("year", "subs", "Year", "A year", 19_990_000, "USD"));
  }

  private MRGSBilling startAndLoad() {
    MRGSBilling billing = start(MRGSPlatform.ANDROID);
    billing.requestProductsInfo(request());
    delegate.await("onReceiveProductsResponse");
    delegate.calls.clear();
    return billing;
  }

  /**
   * Mixes all three request types with one id the store lacks. The tests show the request type
   * deciding the finish: cons purchases end consumed, noncons only acknowledged.
   */
  private static MRGSBankProductsRequest request() {
    MRGSBankProductsRequest request = new MRGSBankProductsRequest();
    request.add("coins", "cons");
    request.add("vip", "noncons");
    request.add("month", "subs");
    request.add("year", "subs");
    request.add("missing", "cons");
    return request;
  }

  @Test
  public void billingIsAvailableOnceConnected() {
    MRGSBilling billing = start(MRGSPlatform.ANDROID);
    assertEquals("google", billing.getBillingName());
    // Before the connection exists the plain check answers false. The callback form waits for the
    // connection, and afterwards the plain check answers true.
    assertFalse(billing.isBillingAvailable(app));
    AtomicReference<Boolean> available = new AtomicReference<>();
    billing.isBillingAvailable(app, available::set);
    await(() -> available.get() != null);
    assertTrue(available.get());
    assertTrue(billing.isBillingAvailable(app));
  }

  @Test
  public void productsOfBothTypesAreLoadedWithTheMissingIds() {
    MRGSBilling billing = start(MRGSPlatform.ANDROID);
    billing.requestProductsInfo(request());
    MRGSBankProductsResponse response = delegate.await("onReceiveProductsResponse");
    // Four of the five ids load; the fifth comes back as invalid.
    assertEquals(4, response.getProducts().size());
    assertEquals(Collections.singletonList("missing"), response.getInvalidProductIds());
    assertEquals(4, billing.getLoadedProducts().size());
    MRGSBillingProduct month = billing.getProductInfo("month");
    assertEquals("subs", month.getType());
    // Price micros come back as a string, for example '2990000' for the month plan.
    assertEquals("2990000", month.getPriceMicros());
    assertEquals("USD", month.getCurrency());
    // An id the store rejected has no product info.
    assertNull(billing.getProductInfo("missing"));

    billing.requestProductsInfo(new MRGSBankProductsRequest());
    // An empty request fails with code 3.
    assertEquals(3, delegate.<MRGSBankProductsResponse>await("onReceiveProductsError").getError().getErrorCode());
  }

  @Test
  public void aPaidConsumableIsValidatedConsumedAndReported() throws Exception {
    MRGSBilling billing = startAndLoad();
    startActivity();
    store.payNext(Store.Outcome.PAID);
    billing.buyItem("coins", "payload-1");
    MRGSBankPurchaseResult result = delegate.await("onReceiveSuccessfulPurchase");
    assertEquals("coins", result.getProductId());
    assertEquals("payload-1", result.getDeveloperPayload());
    // The catalogue's 990_000 micros give 0.99 USD.
    assertEquals(0.99, result.getTransaction().getUsd(), 1e-9);
    assertTrue(result.getTransaction().isSandbox());
    // The server body lists product ids under productParams and the user under user.userId.
    JSONObject sent = server.received("paymentsGoogle").get(0);
    assertEquals("coins", sent.getJSONArray("productParams").getJSONObject(0).getString("productId"));
    assertEquals("user-1", sent.getJSONObject("user").getString("userId"));
    assertEquals(result.getTransaction().getTransactionId(), sent.getString("transactionId"));
    // The paid consumable ends up consumed in the store.
    assertTrue(store.find(result.getTransaction().getTransactionId()).consumed);
  }

  @Test
  public void aNonConsumableIsAcknowledgedAndItsValidationIsCached() {
    MRGSBilling billing = startAndLoad();
    startActivity();
    store.payNext(Store.Outcome.PAID);
    billing.buyItem(new MRGSBankPurchaseRequest("vip", null));
    MRGSBankPurchaseResult result = delegate.await("onReceiveSuccessfulPurchase");
    Store.Purchase owned = store.find(result.getTransaction().getTransactionId());
    // vip was requested as noncons, so it is acknowledged but not consumed.
    assertTrue(owned.acknowledged);
    assertFalse(owned.consumed);

    // The restore finds the purchase again: the cached validation answers, not the server.
    delegate.calls.clear();
    billing.restoreTransaction();
    delegate.await("onTransactionsRestoreCompleted");
    assertEquals(Arrays.asList("onReceiveSuccessfulPurchase", "onTransactionsRestoreCompleted"), delegate.calls);
    assertEquals(1, server.received("paymentsGoogle").size());
  }

  @Test
  public void unpaidAndPendingPurchasesAreReportedAsSuch() {
    MRGSBilling billing = startAndLoad();
    startActivity();
    // Without payNext the store does not pay, which ends as a cancel. A PENDING outcome gives the
    // pending callback instead, and neither purchase is validated.
    billing.buyItem("coins");
    assertEquals("coins", delegate.<MRGSBankPurchaseResult>await("onReceiveCancelledPurchase").getProductId());

    store.payNext(Store.Outcome.PENDING);
    billing.buyItem("vip");
    assertEquals("vip", delegate.<MRGSBankPurchaseResult>await("onReceivePendingPurchase").getProductId());
    assertEquals(0, server.received("paymentsGoogle").size());
  }

  @Test
  public void purchasesThatCannotStartFail() {
    MRGSBilling billing = startAndLoad();
    // Before any activity is started the purchase fails with code 1.
    billing.buyItem("vip");
    assertEquals(1, delegate.<MRGSBankPurchaseResult>await("onReceiveFailedPurchase").getError().getErrorCode());

    startActivity();
    // Three more failures follow: an id with no product, a payload over the byte limit, and no
    // current user.
    billing.buyItem("missing");
    // The limit counts bytes: 128 two-byte characters are 256 bytes.
    char[] payload = new char[128];
    Arrays.fill(payload, 'é');
    billing.buyItem("coins", new String(payload));
    MRGSUsers.getInstance().setCurrentUserId(null);
    billing.buyItem("coins");
    await(() -> delegate.count("onReceiveFailedPurchase") == 4);
    // calls holds only failures, so none of these purchases ended as cancelled, pending or
    // successful.
    assertEquals(Collections.nCopies(4, "onReceiveFailedPurchase"), delegate.calls);
    assertTrue(store.owned().isEmpty());
  }

  @Test
  public void aServerErrorAnswerFailsThePurchase() {
    // The first start sets up the user and delegate. The restart then keeps them but points the
    // service at a path the server answers with 'No such endpoint'.
    start(MRGSPlatform.ANDROID);
    MRGServiceParams params = new MRGServiceParams("app-1", "secret-1", MRGSPlatform.ANDROID);
    params.setServerUrl(server.baseUrl() + "/moved");
    MRGService.start(app, params);
    MRGSBilling billing = MRGSBilling.getInstance();
    billing.setDelegate(delegate);
    billing.requestProductsInfo(request());
    delegate.await("onReceiveProductsResponse");
    startActivity();
    store.payNext(Store.Outcome.PAID);
    billing.buyItem("coins");
    MRGSBankPurchaseResult result = delegate.await("onReceiveFailedPurchase");
    // The server's error text passes into the purchase error, and the coins purchase stays owned
    // and unconsumed.
    assertTrue(result.getError().getErrorText(), result.getError().getErrorText().contains("No such endpoint"));
    assertFalse(store.owned().get(0).consumed);
  }

  @Test
  public void aSubscriptionChangeReplacesTheOldPurchase() {
    MRGSBilling billing = startAndLoad();
    startActivity();
    store.payNext(Store.Outcome.PAID);
    billing.buyItem("month");
    // The month purchase's id is kept so the test can check that the year purchase replaces it.
    String oldId = delegate.<MRGSBankPurchaseResult>await("onReceiveSuccessfulPurchase").getTransaction().getTransactionId();
    delegate.calls.clear();

    store.payNext(Store.Outcome.PAID);
    // setOldSubscriptionId names the plan to replace. The year purchase succeeds with its payload,
    // the month purchase is marked consumed in the store, and only one purchase stays owned.
    billing.buyItem(new MRGSBankPurchaseRequest("year", "upgrade").setOldSubscriptionId("month"));
    await(() -> delegate.count("onReceiveSuccessfulPurchase") == 1);
    MRGSBankPurchaseResult result = delegate.await("onReceiveSuccessfulPurchase");
    assertEquals("year", result.getProductId());
    assertEquals("upgrade", result.getDeveloperPayload());
    assertTrue(store.find(oldId).consumed);
    assertEquals(1, store.owned().size());
  }

  @Test
  public void ownedPurchasesAreRestoredAutomaticallyAfterLoading() {
    // A consumable and a subscription are owned before the start. With auto restore on, loading
    // restores both, each validated once; coins ends consumed, while the month subscription stays
    // owned and acknowledged.
    store.payNext(Store.Outcome.PAID);
    store.buy("coins", null);
    store.payNext(Store.Outcome.PAID);
    store.buy("month", null);
    MRGSBilling billing = start(MRGSPlatform.ANDROID);
    billing.autoRestoreTransactions(true);
    billing.requestProductsInfo(request());
    delegate.await("onTransactionsRestoreCompleted");
    assertEquals(2, delegate.count("onReceiveSuccessfulPurchase"));
    assertEquals("onTransactionsRestoreCompleted", delegate.calls.get(delegate.calls.size() - 1));
    assertEquals(2, server.received("paymentsGoogle").size());
    assertEquals(1, store.owned().size());
    assertTrue(store.owned().get(0).acknowledged);
  }

  @Test
  public void oneValidationRunsPerTransaction() throws Exception {
    MRGSBilling billing = startAndLoad();
    store.payNext(Store.Outcome.PAID);
    Store.Purchase owned = store.buy("coins", null);
    // Built from the store's own order id, token and time, so the update refers to a purchase the
    // store really holds.
    JSONObject json = new JSONObject().put("orderId", owned.orderId).put("productId", "coins")
        .put("productIds", new JSONArray().put("coins")).put("purchaseState", 1)
        .put("purchaseToken", owned.token).put("purchaseTime", owned.time);
    Purchase purchase = new Purchase(json.toString(), "signature");
    BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
    GoogleBillingService service = ((BillingWrapper) billing).getBase();
    // The same Purchase passed twice in one update yields one validation and one success callback.
    service.onPurchasesUpdated(ok, Arrays.asList(purchase, purchase));
    delegate.await("onReceiveSuccessfulPurchase");
    assertEquals(1, server.received("paymentsGoogle").size());
    assertEquals(Collections.singletonList("onReceiveSuccessfulPurchase"), delegate.calls);
  }

  @Test
  public void promoCodesAndSubscriptionsOpenTheStorePage() {
    MRGSBilling billing = start(MRGSPlatform.ANDROID);
    Activity activity = startActivity();
    billing.redeemPromoCode("CODE1");
    Intent redeem = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, redeem.getAction());
    // The promo code is appended to the redeem URL as its code query parameter.
    assertEquals("https://play.google.com/redeem?code=CODE1", redeem.getDataString());
    billing.openSubscriptionManager(activity);
    Intent manage = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, manage.getAction());
    // The subscription page URL ends with the app's package name.
    assertTrue(manage.getDataString().endsWith("subscriptions?package=" + activity.getPackageName()));
  }
}
