/*
 * Checks MRGService's start and the shared jobs of MRGSBilling using the BillingTestSupport
 * harness. Each test starts the service through the inherited start helper, drives
 * MRGSBilling.getInstance(), and then checks two things: the RecordingDelegate's callbacks and the
 * JSON bodies that StandInServer logs for each action. One test clears the singletons by
 * reflection so it can see the billing before any start. Another swaps the wrapper's base for
 * RecordingBilling to catch the receipt answers that MRGSTransferManager routes back. Answers
 * arrive from background work, so the tests poll with await, which keeps running the main looper.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.billing.BillingTestSupport;
import games.my.mrgs.billing.BillingWrapper;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.billing.MRGSBillingDelegate;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.billing.MRGSSamsungBillingParams;
import games.my.mrgs.billing.internal.BillingRequestCallback;
import games.my.mrgs.billing.internal.ValidationResult;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The start and the core jobs of MRGSBilling, against the stand-in server. */
public class MRGServiceTest extends BillingTestSupport {

  /**
   * Each start call restarts MRGService with another platform, so getBillingName reflects the
   * latest start only. Samsung is the only platform started with params, passed in TEST mode
   * through the two-argument start.
   */
  @Test
  public void theStartPicksTheBackendOfThePlatform() {
    assertEquals("google", start(MRGSPlatform.ANDROID).getBillingName());
    assertEquals("amazon", start(MRGSPlatform.AMAZON).getBillingName());
    assertEquals("samsung", start(MRGSPlatform.SAMSUNG,
        new MRGSSamsungBillingParams(MRGSSamsungBillingParams.OperationMode.TEST)).getBillingName());
    assertEquals("huawei", start(MRGSPlatform.HUAWEI).getBillingName());
    assertEquals("onestore", start(MRGSPlatform.ONESTORE).getBillingName());
    assertEquals("facebook-cloud", start(MRGSPlatform.FACEBOOK_CLOUD).getBillingName());
    assertTrue(MRGService.getInstance().isInitialized());

    // UNKNOWN still starts the service. Its billing answers a products request through
    // onReceiveProductsError with the text 'billing wasn't initialized' rather than throwing.
    MRGSBilling billing = start(MRGSPlatform.UNKNOWN);
    assertEquals("unknown", billing.getBillingName());
    billing.requestProductsInfo(new MRGSBankProductsRequest());
    MRGSBankProductsResponse products = delegate.await("onReceiveProductsError");
    assertEquals("billing wasn't initialized", products.getError().getErrorText());

    // The activity that Robolectric drives through setup becomes the service's current activity,
    // and the service then reports the app as active.
    Activity activity = startActivity();
    assertSame(activity, MRGService.getInstance().getCurrentActivity());
    assertTrue(MRGService.getInstance().isAppActive());
  }

  /**
   * Before any start, getInstance still returns a usable billing whose calls fail through
   * callbacks. Products and purchases go to the delegate, while checkPromoCode answers inside the
   * call itself, since promo.get() is read with no await.
   */
  @Test
  public void beforeTheStartBillingAnswersUninitializedAndTheDelegateIsKept() throws Exception {
    // Earlier tests leave MRGService started, so clearing the statics keeps this test independent
    // of the order in which tests run.
    resetStatics();
    MRGSBilling billing = MRGSBilling.getInstance();
    billing.setDelegate(delegate);
    assertFalse(MRGService.getInstance().isInitialized());
    assertEquals("unknown", billing.getBillingName());
    billing.requestProductsInfo(new MRGSBankProductsRequest());
    MRGSBankProductsResponse products = delegate.await("onReceiveProductsError");
    assertEquals("billing wasn't initialized", products.getError().getErrorText());
    // Even the uninitialized failure carries the product id taken from the request.
    billing.buyItem(new MRGSBankPurchaseRequest("coins", null));
    MRGSBankPurchaseResult purchase = delegate.await("onReceiveFailedPurchase");
    assertEquals("coins", purchase.getProductId());
    assertEquals("billing wasn't initialized", purchase.getError().getErrorText());
    AtomicReference<Object[]> promo = new AtomicReference<>();
    billing.checkPromoCode("PROMO", (valid, error) -> promo.set(new Object[]{valid, error}));
    assertEquals(false, promo.get()[0]);
    assertEquals("MRGService is not initialized.", ((MRGSError) promo.get()[1]).getErrorText());

    // The start hands the delegate that was set before it to the backend.
    MRGServiceParams params = new MRGServiceParams("app-1", "secret-1", MRGSPlatform.ANDROID);
    params.setServerUrl(server.baseUrl());
    MRGService.start(app, params);
    // getInstance must return the very object created before the start; otherwise the delegate set
    // earlier would sit on an object the started service does not use.
    assertSame(billing, MRGSBilling.getInstance());
    delegate.calls.clear();
    billing.requestProductsInfo(new MRGSBankProductsRequest());
    // Clearing calls leaves the delegate's last-argument map intact, so delegate.await alone would
    // return the earlier error at once. The test therefore waits for a fresh entry in calls first.
    await(() -> delegate.calls.contains("onReceiveProductsError"));
    products = delegate.await("onReceiveProductsError");
    // The empty request now ends in error code 3, as in the platform tests, instead of the
    // uninitialized text.
    assertEquals(3, products.getError().getErrorCode());
  }

  /** A fresh app's state: the start's statics are cleared. */
  private static void resetStatics() throws Exception {
    // Each class keeps its singleton in a static field named instance; setting it to null drops
    // the objects left by earlier starts. A renamed field makes getDeclaredField throw
    // NoSuchFieldException and fails the test.
    for (Class<?> type : new Class<?>[]{MRGService.class, MRGSBilling.class, MRGSApplication.class}) {
      Field instance = type.getDeclaredField("instance");
      instance.setAccessible(true);
      instance.set(null, null);
    }
  }

  /**
   * Only non-empty codes reach the server. The empty code fails locally with error code 1, so the
   * server logs exactly two promocode requests, and the first one is KNOWN.
   */
  @Test
  public void checkPromoCodeAsksTheServer() {
    start(MRGSPlatform.UNKNOWN);
    server.addPromoCode("KNOWN");
    assertEquals("true null", checkPromoCode("KNOWN"));
    assertEquals("false null", checkPromoCode("UNKNOWN"));
    assertEquals("false MRGSError{errorCode=1, errorText='PromoCode cannot be null or empty'}", checkPromoCode(""));
    assertEquals("KNOWN", server.received("promocode").get(0).optString("promocode"));
    assertEquals(2, server.received("promocode").size());
  }

  /**
   * Joins the callback's two arguments into one string, for example 'true null' when the error is
   * null. It waits because, once the service is started, the answer comes back asynchronously from
   * the server.
   */
  private static String checkPromoCode(String code) {
    AtomicReference<String> answer = new AtomicReference<>();
    MRGSBilling.getInstance().checkPromoCode(code, (valid, error) -> answer.set(valid + " " + error));
    await(() -> answer.get() != null);
    return answer.get();
  }

  /**
   * Of three consume notices, only the one with both a product id and a receipt is sent. The empty
   * id and the null receipt are each rejected with an MRGS log line starting
   * '#notifyMRGSAboutConsume failed', and the test counts two of them.
   */
  @Test
  public void notifyMRGSAboutConsumeSendsBankFinishReceipt() {
    start(MRGSPlatform.UNKNOWN);
    // Clearing the log first keeps messages logged during the start out of the count.
    ShadowLog.clear();
    MRGSBilling billing = MRGSBilling.getInstance();
    billing.notifyMRGSAboutConsume("", "receipt-0");
    billing.notifyMRGSAboutConsume("coins", null);
    billing.notifyMRGSAboutConsume("coins", "receipt-1");
    await(() -> server.received("BankFinishReceipt").size() == 1);
    JSONObject body = server.received("BankFinishReceipt").get(0);
    // In the request body the product id travels as transactionIdentifier and the receipt as
    // transactionId.
    assertEquals("coins", body.optString("transactionIdentifier"));
    assertEquals("receipt-1", body.optString("transactionId"));
    assertEquals(2, ShadowLog.getLogsForTag("MRGS").stream()
        .filter(log -> log.msg.startsWith("#notifyMRGSAboutConsume failed")).count());
  }

  /**
   * Builds a BankCheckReceipt map by hand and pushes it through MRGSTransferManager. The test
   * checks that the answer reaches the current base's BillingRequestCallback together with the
   * very map that was sent, for three cases: a readable receipt, an unreadable one, and a closed
   * server.
   */
  @Test
  public void receiptAnswersAreRoutedToTheBillingWithTheSentMap() {
    start(MRGSPlatform.UNKNOWN);
    // setBase replaces the backend inside the wrapper, so answers routed to the billing land in
    // RecordingBilling.
    RecordingBilling billing = new RecordingBilling();
    ((BillingWrapper) MRGSBilling.getInstance()).setBase(billing);

    MRGSRequest.BankCheckReceipt receipt = new MRGSRequest.BankCheckReceipt(false)
        .setProductSku("coins").setProductTitle("Coins").setTransactionId("order-1")
        .setTransactionReceipt("{\"signature\":\"s\",\"data\":\"{}\"}").setDeveloperPayload("").setBilling("google");
    // The price set here reappears as paymentAmount in the ValidationResult's JSON, 0.99 in this
    // case.
    receipt.setPrice(0.99, "USD");
    receipt.setGooglePurchaseInfo("{\"productId\":\"coins\"}", "{}", "s");
    MRGSMap sent = receipt.build();
    // The built map keeps its GET part, holding only action and sq, apart from SENDING_PARAMS,
    // where the Google item JSON sits under GOOGLE_ITEM.
    assertEquals("{action=BankCheckReceipt, sq=coins}", sent.get("GET").toString());
    assertEquals("{\"productId\":\"coins\"}", sent.getFromPath("SENDING_PARAMS", "GOOGLE_ITEM"));
    MRGSTransferManager.addToSendingBuffer(sent);
    await(() -> billing.map != null);
    assertSame(sent, billing.map);
    assertEquals("coins", billing.success.getSku());
    assertEquals(0.99, billing.success.getOriginalJson().optDouble("paymentAmount"), 1e-9);
    JSONObject body = server.received("BankCheckReceipt").get(0);
    assertEquals("coins", body.optString("transactionIdentifier"));
    assertEquals("order-1", body.optString("transactionId"));
    assertEquals("Coins", body.optJSONObject("product").optString("localizedTitle"));
    assertEquals("USD", body.optJSONObject("product").optString("localeIdentifier"));
    // Neither the developer payload nor the SENDING_PARAMS branch appears in the body the server
    // receives.
    assertFalse(body.has("developerPayload") || body.has("SENDING_PARAMS"));

    // Resetting map makes the next await wait for the new answer instead of seeing the previous
    // one.
    billing.map = null;
    MRGSTransferManager.addToSendingBuffer(new MRGSRequest.BankCheckReceipt(false)
        .setProductSku("gems").setTransactionReceipt("not json").setBilling("google"));
    await(() -> billing.map != null);
    // A receipt that is not JSON fails with code 2 and the text 'The receipt is unreadable', with
    // the sku as sq.
    assertEquals("2 The receipt is unreadable gems", billing.failure);

    billing.map = null;
    // With the server closed, the same map fails with code -1. The message between the code and
    // the sq is not fixed, so only the two ends are checked.
    server.close();
    MRGSTransferManager.addToSendingBuffer(sent);
    await(() -> billing.map != null);
    assertTrue(billing.failure, billing.failure.startsWith("-1 ") && billing.failure.endsWith(" coins"));
  }

  /** A base that records the answers routed to it; the rest is not reached. */
  private static final class RecordingBilling extends MRGSBilling implements BillingRequestCallback {
    /**
     * volatile so that the polling test thread sees writes made by whichever thread delivers the
     * answer.
     */
    volatile ValidationResult success;
    volatile String failure;
    volatile MRGSMap map;

    /**
     * map is written last in both callbacks. Once the test reads map as non-null, the result or
     * failure written before it is visible too.
     */
    @Override public void requestSuccess(ValidationResult result, MRGSMap sent) {
      success = result;
      map = sent;
    }

    @Override public void requestFail(int code, String message, String sq, MRGSMap sent) {
      // Joins code, message and sq with spaces, for example '2 The receipt is unreadable gems'.
      failure = code + " " + message + " " + sq;
      map = sent;
    }

    @Override public boolean isBillingAvailable(Context context) { return false; }
    @Override public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {}
    @Override public void requestProductsInfo(MRGSBankProductsRequest request) {}
    @Override public void buyItem(String productId) {}
    @Override public void buyItem(String productId, String extra) {}
    @Override public void buyItem(MRGSBankPurchaseRequest request) {}
    @Override public void setDelegate(MRGSBillingDelegate delegate) {}
    @Override public void autoRestoreTransactions(boolean autorestore) {}
    @Override public void restoreTransaction() {}
    @Override public void redeemPromoCode(String promoCode) {}
    @Override public void openSubscriptionManager(Activity context) {}
    @Override public List<MRGSBillingProduct> getLoadedProducts() { return null; }
    @Override public MRGSBillingProduct getProductInfo(String sku) { return null; }
    @Override public String getBillingName() { return "recording"; }
  }
}
