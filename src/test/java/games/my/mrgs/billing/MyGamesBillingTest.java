/*
 * Exercises MRGSMyGamesBilling, the web store billing. Its products come from the test server, and
 * its purchases take place on a MyGamesBillingActivity page that holds a WebView. A purchase first
 * loads products, then starts the page from a current activity. The test then answers as the
 * page's script would, either through the MRGSBilling JavaScript interface or by steering the
 * WebViewClient to the server's error page. Each purchase test closes the page and drives it
 * through pause, stop and destroy before it awaits the delegate, because a failed or missing
 * answer is reported when the page closes. The last test calls PurchaseDataBuilder directly to
 * check how an answer becomes the raw purchase result JSON.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.billing.internal.MyGamesBillingProduct;
import games.my.mrgs.billing.internal.PurchaseDataBuilder;
import games.my.mrgs.billing.internal.mygames.MyGamesBillingActivity;
import games.my.mrgs.internal.MRGSDefine;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

public class MyGamesBillingTest extends BillingTestSupport {
  /**
   * Taken from the singleton after it is reset, so every test works on a new instance.
   */
  private MRGSMyGamesBilling billing;

  /** The web store has its own singleton, made from the started service: a new one per test. */
  @Before
  public void startWebBilling() throws Exception {
    // The static singleton field is cleared by reflection before start, so getInstance builds a
    // new instance from the service started for this test instead of keeping the delegate and
    // products of an earlier test.
    Field instance = MRGSMyGamesBilling.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    // The MRGSBilling that start returns is not used; the web billing is reached through
    // MRGSMyGamesBilling.getInstance.
    start(MRGSPlatform.UNKNOWN);
    billing = MRGSMyGamesBilling.getInstance();
    billing.setDelegate(delegate);
    // The server lists gems at 2.5 USD, which the products test expects as 2500000 micros.
    server.addProduct("gems", "Gems", "A bag of gems", "$2.50", 2.5, "USD");
  }

  /** Loads the products, buys one from a current activity and opens the page it starts. */
  private ActivityController<MyGamesBillingActivity> openPage(String payload) {
    // Products must be loaded first, because buying an unloaded SKU fails with "Invalid SKU", as
    // aPurchaseThatCanNotStartFails shows.
    billing.requestProductsInfo(request("gems"));
    delegate.await("onReceiveProductsResponse");
    Activity activity = startActivity();
    billing.buyItem("gems", payload);
    // The intent is read without polling, so buyItem has already started the page by the time it
    // returns.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(MyGamesBillingActivity.class.getName(), intent.getComponent().getClassName());
    // setup() creates and resumes the page, so its WebView has already loaded the purchase URL
    // that thePageUrlIsTheProductsLinkWithTheSignedQuery reads.
    return Robolectric.buildActivity(MyGamesBillingActivity.class, intent).setup();
  }

  private static ShadowWebView webView(ActivityController<MyGamesBillingActivity> page) {
    return shadowOf((WebView) page.get().findViewById(R.id.web_view));
  }

  /** The page's answer, as its script gives it to the JavaScript object MRGSBilling. */
  private static void answer(ActivityController<MyGamesBillingActivity> page, String json) {
    ((MyGamesBillingActivity.BillingResultListener) webView(page).getJavascriptInterface("MRGSBilling"))
        .mrgsMarketPaymentCallback(json);
  }

  @Test
  public void billingIsAvailableAndOtherJobsAreNotSupported() {
    assertEquals("my-games", billing.getBillingName());
    assertTrue(billing.isBillingAvailable(app));
    AtomicReference<Boolean> available = new AtomicReference<>();
    billing.isBillingAvailable(app, available::set);
    assertTrue(available.get());

    // Restoring, redeeming promo codes and opening the subscription manager do nothing on this
    // store: after idling, the delegate has no calls and the server got no promocode request.
    billing.restoreTransaction();
    billing.redeemPromoCode("CODE");
    billing.openSubscriptionManager(startActivity());
    idle();
    assertTrue(delegate.calls.isEmpty());
    assertTrue(server.received("promocode").isEmpty());
  }

  @Test
  public void productsComeFromTheServer() throws Exception {
    // Both ids are posted to the server, which knows only gems, so missing comes back as invalid
    // and getProductInfo returns null for it.
    billing.requestProductsInfo(request("gems", "missing"));
    MRGSBankProductsResponse response = delegate.await("onReceiveProductsResponse");
    assertEquals(Collections.singletonList("missing"), response.getInvalidProductIds());
    MRGSBillingProduct gems = response.getProducts().get(0);
    assertEquals(1, response.getProducts().size());
    assertEquals("gems", gems.getSku());
    assertEquals("Gems", gems.getTitle());
    assertEquals("$2.50", gems.getPrice());
    // 2.5 USD times 1,000,000 gives the 2500000 micros, reported as a string.
    assertEquals("2500000", gems.getPriceMicros());
    assertEquals("USD", gems.getCurrency());
    assertEquals("cons", gems.getType());
    assertTrue(billing.getProductInfo("gems") instanceof MyGamesBillingProduct);
    assertEquals(Collections.singletonList(gems), billing.getLoadedProducts());
    assertNull(billing.getProductInfo("missing"));
    JSONObject sent = server.received("mygamesProducts").get(0);
    assertEquals("gems", sent.getJSONArray("productIds").getString(0));
    // The product ids are posted in the order of the request, in the productIds array.
    assertEquals("missing", sent.getJSONArray("productIds").getString(1));
  }

  @Test
  public void anEmptyRequestOrAServerErrorIsAProductsError() {
    // An empty request fails locally with its own error text, and nothing is sent to the server.
    billing.requestProductsInfo(request());
    MRGSBankProductsResponse empty = delegate.await("onReceiveProductsError");
    assertEquals("productsRequest with empty products", empty.getError().getErrorText());
    assertTrue(server.received("mygamesProducts").isEmpty());

    // With the server closed, a non-empty request also ends in a products error, and no products
    // are kept.
    server.close();
    billing.requestProductsInfo(request("gems"));
    await(() -> delegate.count("onReceiveProductsError") == 2);
    assertFalse(delegate.calls.contains("onReceiveProductsResponse"));
    assertTrue(billing.getLoadedProducts().isEmpty());
  }

  @Test
  public void aSuccessfulPurchaseOnThePageReachesTheDelegate() throws Exception {
    ActivityController<MyGamesBillingActivity> page = openPage("payload-1");
    // A successful answer finishes the page at once, whereas a failed answer leaves it open until
    // the user closes it.
    answer(page, "{\"status\":\"successfulPurchase\",\"orderId\":\"order-1\"}");
    assertTrue(page.get().isFinishing());
    page.pause().stop().destroy();
    MRGSBankPurchaseResult result = delegate.await("onReceiveSuccessfulPurchase");
    assertEquals("gems", result.getProductId());
    assertEquals("payload-1", result.getDeveloperPayload());
    assertEquals("order-1", result.getTransaction().getTransactionId());
    JSONObject raw = new JSONObject(result.getTransaction().getRawPurchaseResult());
    // The raw purchase result is built by PurchaseDataBuilder, which sets purchaseState 1 for a
    // successfulPurchase answer.
    assertEquals(1, raw.getInt("purchaseState"));
    // Index 0 is the products response from openPage; after it only the success was delivered, so
    // destroying the finished page reports no cancel.
    assertEquals(Collections.singletonList("onReceiveSuccessfulPurchase"), delegate.calls.subList(1, delegate.calls.size()));
  }

  @Test
  public void thePageUrlIsTheProductsLinkWithTheSignedQuery() {
    ActivityController<MyGamesBillingActivity> page = openPage("payload-1");
    String url = webView(page).getLastLoadedUrl();
    // The URL is the server's market link for the SKU, followed by the query and ending with the
    // hash parameter.
    String link = server.baseUrl() + "/market/gems?";
    assertTrue(url, url.startsWith(link));
    // The signed part is everything between the link and "&hash="; the hash is the MD5 of that
    // query joined by "&" to the MRGSDefine value and the app secret.
    String query = url.substring(link.length(), url.indexOf("&hash="));
    String hash = url.substring(url.indexOf("&hash=") + "&hash=".length());
    assertEquals(MRGS.md5(query + "&" + MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT) + "&secret-1"), hash);
    Uri uri = Uri.parse(url);
    assertEquals("app-1", uri.getQueryParameter("appId"));
    assertEquals("user-1", uri.getQueryParameter("userId"));
    assertEquals("Android", uri.getQueryParameter("platform"));
    assertEquals("payload-1", uri.getQueryParameter("developerPayload"));
    // deviceId and t change from run to run, so only their presence is checked.
    assertTrue(uri.getQueryParameter("deviceId").length() > 0);
    assertTrue(uri.getQueryParameter("t").length() > 0);
  }

  @Test
  public void aFailedPurchaseIsReportedWhenThePageCloses() {
    ActivityController<MyGamesBillingActivity> page = openPage("");
    answer(page, "{\"status\":\"failedPurchase\",\"detail\":\"Card declined\"}");
    // The failed answer leaves the page open; navigating up and destroying it then reports the
    // failure with error code 5 for the bought product.
    assertFalse(page.get().isFinishing());
    page.get().onSupportNavigateUp();
    page.pause().stop().destroy();
    MRGSBankPurchaseResult result = delegate.await("onReceiveFailedPurchase");
    assertEquals("gems", result.getProductId());
    assertEquals(5, result.getError().getErrorCode());
  }

  @Test
  public void aPageClosedWithoutAnswerCancelsThePurchase() {
    ActivityController<MyGamesBillingActivity> page = openPage("payload-2");
    // No answer was given, so closing the page counts as a cancel, which still carries the payload
    // passed to buyItem.
    page.get().onSupportNavigateUp();
    page.pause().stop().destroy();
    MRGSBankPurchaseResult result = delegate.await("onReceiveCancelledPurchase");
    assertEquals("gems", result.getProductId());
    assertEquals("payload-2", result.getDeveloperPayload());
  }

  @Test
  public void theServersInvalidParamsPageFailsThePurchaseOnce() {
    ActivityController<MyGamesBillingActivity> page = openPage("");
    WebView view = page.get().findViewById(R.id.web_view);
    // The server's 400 page is intercepted: shouldOverrideUrlLoading returns true and the page
    // finishes itself.
    assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://mrgs.my.games/pub/400.html?e=1"));
    assertTrue(page.get().isFinishing());
    page.pause().stop().destroy();
    MRGSBankPurchaseResult result = delegate.await("onReceiveFailedPurchase");
    assertEquals(6, result.getError().getErrorCode());
    assertTrue(result.getError().getErrorText(), result.getError().getErrorText().contains("Invalid web params."));
    // Idling lets any later callbacks run, which shows that destroying the page adds neither a
    // second failure nor a cancel.
    idle();
    assertEquals(1, delegate.count("onReceiveFailedPurchase"));
    assertFalse(delegate.calls.contains("onReceiveCancelledPurchase"));
  }

  /** Waits for the n-th failed purchase and gives its error text. */
  private String failure(int n) {
    // Counting first makes sure the n-th failure has arrived before its text is read.
    await(() -> delegate.count("onReceiveFailedPurchase") == n);
    return delegate.<MRGSBankPurchaseResult>await("onReceiveFailedPurchase").getError().getErrorText();
  }

  @Test
  public void aPurchaseThatCanNotStartFails() {
    // Nothing is loaded yet, so the SKU is invalid.
    billing.buyItem("gems", "");
    assertTrue(failure(1).startsWith("Invalid SKU"));
    billing.requestProductsInfo(request("gems"));
    delegate.await("onReceiveProductsResponse");
    // Products are loaded, but no activity has been started, so the page cannot be opened.
    billing.buyItem("gems", "");
    assertTrue(failure(2).contains("activity is null"));
    Activity activity = startActivity();
    // With no current user the purchase fails with the unknownUser text; the user id is set back
    // to user-1 before the next step so that only the payload can fail.
    MRGSUsers.getInstance().setCurrentUserId(null);
    billing.buyItem("gems", "");
    assertEquals(MRGSBillingError.unknownUser().getErrorText(), failure(3));
    MRGSUsers.getInstance().setCurrentUserId("user-1");
    // A 256-character payload goes past the payload limit.
    char[] payload = new char[256];
    Arrays.fill(payload, 'p');
    billing.buyItem("gems", new String(payload));
    assertTrue(failure(4).contains("developerPayload length exceeded"));
    // None of the refused purchases started the page.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void thePurchaseDataIsBuiltFromThePagesAnswer() throws Exception {
    // The builder reads the product from the Bundle keys product_id and developer_payload.
    Bundle product = new Bundle();
    product.putString("product_id", "gems");
    product.putString("developer_payload", "payload-1");
    JSONObject paid = new JSONObject(PurchaseDataBuilder.createPurchaseResultJson(product, "{\"status\":\"successfulPurchase\",\"orderId\":\"o\"}"));
    assertEquals(1, paid.getInt("purchaseState"));
    assertEquals("gems", paid.getString("productId"));
    assertEquals("payload-1", paid.getString("developerPayload"));
    assertEquals("o", paid.getString("orderId"));
    // The status field is dropped and replaced by purchaseState: 1 for successfulPurchase, 0 for
    // failedPurchase.
    assertFalse(paid.has("status"));

    product.remove("developer_payload");
    JSONObject failed = new JSONObject(PurchaseDataBuilder.createPurchaseResultJson(product, "{\"status\":\"failedPurchase\"}"));
    assertEquals(0, failed.getInt("purchaseState"));
    // Without developer_payload in the Bundle, the key is left out of the result.
    assertFalse(failed.has("developerPayload"));

    // null comes back for a Bundle without product_id, for an empty answer and for an answer that
    // is not JSON.
    assertNull(PurchaseDataBuilder.createPurchaseResultJson(new Bundle(), "{}"));
    assertNull(PurchaseDataBuilder.createPurchaseResultJson(product, ""));
    assertNull(PurchaseDataBuilder.createPurchaseResultJson(product, "not json"));
  }
}
