/*
 * Runs the Facebook cloud backend. Before each test the facebook Store gets a consumable and a
 * non-consumable, and the service starts with MRGSPlatform.FACEBOOK_CLOUD, so every test begins
 * with billing ready. loadProducts loads products, while purchases need a started activity and a
 * paid outcome armed with payNext. Results are checked through the delegate's callbacks, the
 * BankCheckReceipt bodies the server logged, and what Store.owned still holds.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import standin.Store;

public class FacebookCloudBillingTest extends BillingTestSupport {
  private Store store;
  private MRGSBilling billing;

  @Before
  public void startFacebook() {
    store = Store.of("facebook");
    store.add(new Store.Product("coins", "cons", "Coins", "A bag of coins", 990_000, "USD"));
    store.add(new Store.Product("sword", "noncons", "Sword", "A sword", 1_990_000, "USD"));
    billing = start(MRGSPlatform.FACEBOOK_CLOUD);
  }

  private MRGSBankProductsResponse loadProducts(String... skus) {
    MRGSBankProductsRequest request = new MRGSBankProductsRequest();
    for (String sku : skus) {
      // Only coins is requested as consumable; every other id is requested as non-consumable.
      request.add(sku, sku.equals("coins") ? "cons" : "noncons");
    }
    billing.requestProductsInfo(request);
    return delegate.await("onReceiveProductsResponse");
  }

  @Test
  public void isBillingAvailable() {
    assertTrue(billing.isBillingAvailable(app));
    AtomicReference<Boolean> available = new AtomicReference<>();
    billing.isBillingAvailable(app, available::set);
    // The callback form is awaited here, while the plain call answers true at once.
    await(() -> available.get() != null);
    assertTrue(available.get());
  }

  @Test
  public void requestProductsInfoGivesProductsAndMissingIds() {
    MRGSBankProductsResponse response = loadProducts("coins", "sword", "shield");
    assertEquals(2, response.getProducts().size());
    // shield is not in the catalogue, so it comes back as invalid.
    assertEquals(Arrays.asList("shield"), response.getInvalidProductIds());
    assertEquals("Coins", billing.getProductInfo("coins").getTitle());
    assertEquals("cons", billing.getProductInfo("coins").getType());

    billing.requestProductsInfo(new MRGSBankProductsRequest());
    MRGSBankProductsResponse error = delegate.await("onReceiveProductsError");
    // An empty request fails with code 3.
    assertEquals(3, error.getError().getErrorCode());
  }

  @Test
  public void paidPurchaseIsValidatedConsumedAndReported() throws Exception {
    loadProducts("coins", "sword");
    startActivity();
    store.payNext(Store.Outcome.PAID);
    billing.buyItem("sword", "payload-1");
    MRGSBankPurchaseResult result = delegate.await("onReceiveSuccessfulPurchase");

    assertEquals("sword", result.getProductId());
    assertEquals("payload-1", result.getDeveloperPayload());
    // The catalogue's 1_990_000 micros become 1.99 USD, both in the transaction and in the body's
    // product price.
    assertEquals(1.99, result.getTransaction().getUsd(), 1e-9);
    // Even the non-consumable sword is gone from store.owned after a successful purchase.
    assertTrue(store.owned().isEmpty());
    List<JSONObject> receipts = server.received("BankCheckReceipt");
    assertEquals(1, receipts.size());
    JSONObject receipt = receipts.get(0);
    assertEquals("facebook-cloud", receipt.getString("billing"));
    assertEquals("user-1", receipt.getString("userId"));
    assertEquals(result.getTransaction().getTransactionId(), receipt.getString("transactionId"));
    // The transaction's signature is sent as transactionReceipt.
    assertEquals(result.getTransaction().getSignature(), receipt.getString("transactionReceipt"));
    assertEquals(1.99, receipt.getJSONObject("product").getDouble("price"), 1e-9);
    assertFalse(delegate.calls.contains("onReceiveFailedPurchase"));
  }

  @Test
  public void unpaidPurchaseIsCancelled() {
    loadProducts("coins");
    startActivity();
    // Without payNext the store does not pay, so the delegate gets a cancel rather than a failure,
    // and no receipt is sent.
    billing.buyItem("coins", "payload-1");
    MRGSBankPurchaseResult result = delegate.await("onReceiveCancelledPurchase");
    assertEquals("coins", result.getProductId());
    assertTrue(server.received("BankCheckReceipt").isEmpty());
  }

  @Test
  public void purchaseFailsForUnknownProductMissingUserAndLongPayload() {
    loadProducts("coins");
    startActivity();
    // One paid outcome is armed, yet none of the three purchases below reaches the store.
    store.payNext(Store.Outcome.PAID);

    billing.buyItem("shield", "");
    // An unknown product fails with code 3.
    assertEquals(3, failure(1).getError().getErrorCode());

    // A 256-character payload is rejected with code 1.
    char[] longPayload = new char[256];
    Arrays.fill(longPayload, 'p');
    billing.buyItem("coins", new String(longPayload));
    assertEquals(1, failure(2).getError().getErrorCode());

    MRGSUsers.getInstance().setCurrentUserId(null);
    billing.buyItem("coins", "");
    // With no current user the code is 2.
    assertEquals(2, failure(3).getError().getErrorCode());
    // Runs any posted work before checking that nothing was bought or sent.
    idle();
    assertTrue(store.owned().isEmpty());
    assertTrue(server.received("BankCheckReceipt").isEmpty());
  }

  private MRGSBankPurchaseResult failure(int number) {
    // Waits for the numbered failure first, because the delegate's await would otherwise return
    // the previous one at once.
    await(() -> delegate.count("onReceiveFailedPurchase") == number);
    return delegate.await("onReceiveFailedPurchase");
  }

  @Test
  public void restoreValidatesAndConsumesUnconsumedPurchases() {
    // Both purchases are owned before the restore. The restore validates both, reports both, and
    // leaves none owned.
    store.payNext(Store.Outcome.PAID);
    store.buy("coins", "payload-1");
    store.payNext(Store.Outcome.PAID);
    store.buy("sword", "payload-2");
    loadProducts("coins", "sword");

    billing.restoreTransaction();
    delegate.await("onTransactionsRestoreCompleted");
    assertEquals(2, server.received("BankCheckReceipt").size());
    assertEquals(2, delegate.count("onReceiveSuccessfulPurchase"));
    assertTrue(store.owned().isEmpty());
  }

  @Test
  public void autoRestoreRunsAfterProductsResponse() {
    store.payNext(Store.Outcome.PAID);
    store.buy("sword", "payload-2");
    // Auto restore is enabled before loading, so the restore runs once the products answer
    // arrives.
    billing.autoRestoreTransactions(true);
    loadProducts("sword");

    MRGSBankPurchaseResult result = delegate.await("onReceiveSuccessfulPurchase");
    // The payload given when the purchase was made in the store returns with the restored result.
    assertEquals("payload-2", result.getDeveloperPayload());
    delegate.await("onTransactionsRestoreCompleted");
    assertTrue(store.owned().isEmpty());
  }
}
