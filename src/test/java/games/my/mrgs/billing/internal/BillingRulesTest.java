/*
 * Checks the shared billing rules directly, without a store. Records and payloads written by one
 * instance are read back by a fresh one, as after a restart. The answer readers are fed JSON in
 * each shape the server may send.
 */
package games.my.mrgs.billing.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.billing.BankTransaction;
import games.my.mrgs.billing.BillingTestSupport;
import games.my.mrgs.billing.internal.utils.BillingUtils;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.HttpResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** The shared rules that the backends' jobs rest on: stored records, answer readers, host URLs. */
public class BillingRulesTest extends BillingTestSupport {
  /**
   * This is 86,400 seconds, because timestamps here are compared with MRGS.timeUnix() in seconds.
   */
  private static final long DAY = 24 * 60 * 60;

  @Before
  public void startService() {
    start(MRGSPlatform.UNKNOWN);
  }

  @Test
  public void transactionRecordsAreFoundForTheirUserWithinSixDaysAfterARestart() throws Exception {
    JSONObject validation = new JSONObject("{\"sq\":\"coins\",\"paymentAmount\":0.99}");
    TransactionRecordStore store = new TransactionRecordStore();
    store.saveTransaction(new PendingTransaction("order-1", "user-1", validation));
    store.saveTransaction(record("order-5d", MRGS.timeUnix() - 5 * DAY));
    store.saveTransaction(record("order-7d", MRGS.timeUnix() - 7 * DAY));

    // A fresh store reads back what the first one saved. Lookups need both the order id and the
    // user, so user-2 gets null. The age cutoff falls between the two old records: 5 × 86,400 =
    // 432,000 seconds back is kept, while 7 × 86,400 = 604,800 seconds back is dropped.
    TransactionRecordStore restarted = new TransactionRecordStore();
    assertEquals(validation.toString(), restarted.getTransaction("order-1", "user-1").getValidationResult().toString());
    assertNull(restarted.getTransaction("order-1", "user-2"));
    assertEquals("user-1", restarted.getTransaction("order-5d", "user-1").userId);
    assertNull(restarted.getTransaction("order-7d", "user-1"));
    assertNull(restarted.getTransaction("order-2", "user-1"));
  }

  /**
   * The JSON form lets the test set an old timestamp.
   */
  private static PendingTransaction record(String id, long timestamp) throws JSONException {
    return new PendingTransaction(new JSONObject().put("transactionId", id).put("userId", "user-1")
        .put("timestamp", timestamp).put("validationResult", new JSONObject()));
  }

  @Test
  public void payloadsSurviveARestartPerProduct() {
    PayloadStorageV2 storage = new PayloadStorageV2();
    storage.savePayload("coins", "user-1", "payload-1", "PROMO");
    storage.savePayload("gems", "user-2", null, null);
    storage.savePayload("vip", "user-3", "payload-3", null);
    storage.removePayload("vip");

    // Values are read back per product. A null payload returns as an empty string while a null
    // promo code stays null, and a removed product falls back to the given user id and an empty
    // payload.
    PayloadStorageV2 restarted = new PayloadStorageV2();
    assertEquals("user-1", restarted.getUserId("coins", "fallback"));
    assertEquals("payload-1", restarted.getDeveloperPayload("coins"));
    assertEquals("PROMO", restarted.getPromoCode("coins"));
    assertEquals("user-2", restarted.getUserId("gems", "fallback"));
    assertEquals("", restarted.getDeveloperPayload("gems"));
    assertNull(restarted.getPromoCode("gems"));
    assertEquals("fallback", restarted.getUserId("vip", "fallback"));
    assertEquals("", restarted.getDeveloperPayload("vip"));
  }

  @Test
  public void validationResultsReadBothAnswerShapes() throws Exception {
    // In the flat shape, sq gives the sku, and error is preferred over errorText.
    ValidationResult receipt = new ValidationResult(new JSONObject("{\"sq\":\"coins\",\"error\":\"bad\",\"errorText\":\"worse\"}"), false);
    assertEquals("coins", receipt.getSku());
    assertEquals("bad", receipt.getError());
    // In the nested shape, the sku is the productId of the first object in response.products,
    // skipping the non-object 1; with no error field, errorText is used.
    ValidationResult products = new ValidationResult(new JSONObject(
        "{\"errorText\":\"late\",\"response\":{\"products\":[1,{\"productId\":\"gems\"},{\"productId\":\"vip\"}]}}"), false);
    assertEquals("gems", products.getSku());
    assertEquals("late", products.getError());
    ValidationResult empty = new ValidationResult(new JSONObject(), true);
    assertEquals("", empty.getSku());
    assertEquals("", empty.getError());
  }

  @Test
  public void mergeTransactionDataTakesUsdAndSandboxFromEitherShape() throws Exception {
    BankTransaction transaction = new BankTransaction();
    // Top-level fields are taken here: isTestPurchase 1 counts as true although response says
    // false.
    BillingUtils.mergeTransactionData(transaction, new ValidationResult(
        new JSONObject("{\"paymentAmount\":4.99,\"isTestPurchase\":1,\"response\":{\"isTestPurchase\":false}}"), false));
    assertEquals(4.99, transaction.getUsd(), 1e-9);
    assertTrue(transaction.isSandbox());

    // With no top-level amount, the products' amounts are summed, counting a missing one as zero:
    // 1.99 + 0.99 + 0 = 2.98. Each merge replaces usd and sandbox rather than adding to the
    // previous call's values.
    BillingUtils.mergeTransactionData(transaction, new ValidationResult(new JSONObject(
        "{\"response\":{\"isTestPurchase\":true,\"products\":[{\"paymentAmount\":1.99},{\"paymentAmount\":0.99},{}]}}"), false));
    assertEquals(2.98, transaction.getUsd(), 1e-9);
    assertTrue(transaction.isSandbox());

    // isTestPurchase 0 clears sandbox, and with no amount anywhere usd goes back to 0.
    BillingUtils.mergeTransactionData(transaction, new ValidationResult(new JSONObject("{\"isTestPurchase\":0}"), false));
    assertEquals(0, transaction.getUsd(), 1e-9);
    assertFalse(transaction.isSandbox());
  }

  @Test
  public void promoCodeAnswersAreRead() throws Exception {
    // Only an exact "OK" status inside response counts; lowercase ok is invalid, and a body
    // without response throws.
    assertTrue(BillingUtils.isPromoCodeValid("{\"response\":{\"status\":\"OK\"}}"));
    assertFalse(BillingUtils.isPromoCodeValid("{\"response\":{\"status\":\"ok\"}}"));
    try {
      BillingUtils.isPromoCodeValid("{\"status\":\"OK\"}");
      throw new AssertionError("no response object read as valid");
    } catch (JSONException expected) {
      // PromoCodeCallback turns this into (false, error).
    }
    // The error text is the HTTP code in brackets plus the body's error field; when the body is
    // not JSON, the HTTP message takes its place.
    assertEquals("[400] expired", BillingUtils.invalidPromoCode(
        new HttpResponse(400, "Bad Request", "{\"error\":\"expired\"}")).getErrorText());
    assertEquals("[502] Bad Gateway", BillingUtils.invalidPromoCode(
        new HttpResponse(502, "Bad Gateway", "<html>")).getErrorText());
  }

  @Test
  public void hostUrlsAreBuiltOnTheServerUrl() {
    MRGSHost host = new MRGSHost("http://127.0.0.1:1");
    // Each path is appended to the server URL given to MRGSHost, with the app id as a path
    // segment.
    assertEquals("http://127.0.0.1:1/mygames/app-1/products", host.mygamesProducts("app-1"));
    assertEquals("http://127.0.0.1:1/promocode/app-1", host.checkPromoCode("app-1"));
    assertEquals("http://127.0.0.1:1/payments/google/app-1", host.paymentsGoogle("app-1"));
  }
}
