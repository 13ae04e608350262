/*
 * Drives one purchase flow from an activity. onCreate reads the platform, the product ids and the
 * server URL from the intent, and adds those products to the matching Store. It then starts
 * MRGService and requests product info, with the activity itself as the billing delegate. The
 * delegate methods print what arrives. A products response buys the first product, and every error
 * or purchase outcome sets finished, which the ExampleRun loop polls.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingDelegate;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.billing.MRGSSamsungBillingParams;

import standin.Store;

/**
 * The example app: starts the service on a platform with the stand-in server, fills that store
 * stand-in's catalogue, prints every delegate callback, loads the products and buys the first.
 * Nothing is paid: the purchase ends unpaid.
 */
public class ExampleActivity extends Activity implements MRGSBillingDelegate {
  /** Store stand-in name and the store's own product type, per platform. */
  private static final String[][] STORES = {
      {"ANDROID", "google", "inapp"}, {"AMAZON", "amazon", "CONSUMABLE"}, {"SAMSUNG", "samsung", "item"},
      {"HUAWEI", "huawei", "0"}, {"ONESTORE", "onestore", "inapp"}, {"FACEBOOK_CLOUD", "facebook", "inapp"}};
  /** Set once the products failed or the purchase ended. */
  static volatile boolean finished;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // valueOf throws if the extra is missing or is not an MRGSPlatform name; ExampleRun maps
    // "google" to ANDROID before passing it.
    MRGSPlatform platform = MRGSPlatform.valueOf(getIntent().getStringExtra("platform"));
    // A comma-separated list such as "coins,gems" gives the ids coins and gems. Each id is both
    // added to the store and requested.
    String[] productIds = getIntent().getStringExtra("products").split(",");
    for (String[] store : STORES) {
      // Only the row whose first column equals the platform name is used. Store.of gets that row's
      // name, and every product gets that row's product type.
      if (store[0].equals(platform.name())) {
        for (String id : productIds) {
          Store.of(store[1]).add(new Store.Product(id, store[2], "Product " + id, "An example product", 990000, "USD"));
        }
      }
    }

    // The params are complete before MRGService.start reads them; the server extra is the
    // StandInServer base URL from ExampleRun.
    MRGServiceParams params = new MRGServiceParams("example-app", "example-secret", platform);
    params.setServerUrl(getIntent().getStringExtra("server"));
    params.setSamsungParams(new MRGSSamsungBillingParams(MRGSSamsungBillingParams.OperationMode.TEST));
    MRGService.start(getApplication(), params);
    MRGSUsers.getInstance().setCurrentUserId("example-user");

    MRGSBilling billing = MRGSBilling.getInstance();
    System.out.println("billing: " + billing.getBillingName());
    // The delegate is set before requestProductsInfo, so the answer has a receiver.
    billing.setDelegate(this);
    MRGSBankProductsRequest request = new MRGSBankProductsRequest();
    for (String id : productIds) {
      // Every id is requested with the same "cons" type.
      request.add(id, "cons");
    }
    billing.requestProductsInfo(request);
  }

  @Override
  public void onReceiveProductsResponse(MRGSBankProductsResponse response) {
    System.out.println("onReceiveProductsResponse: missing " + response.getInvalidProductIds());
    for (MRGSBillingProduct product : response.getProducts()) {
      System.out.println("  product " + product.getSku() + ": " + product.getTitle() + ", " + product.getPrice());
    }
    // If no product was found, nothing is bought and finished stays false, so the runner waits out
    // its timeout.
    if (!response.getProducts().isEmpty()) {
      MRGSBilling.getInstance().buyItem(response.getProducts().get(0).getSku(), "example-payload");
    }
  }

  @Override
  public void onReceiveProductsError(MRGSBankProductsResponse response) {
    System.out.println("onReceiveProductsError: " + response.getError());
    finished = true;
  }

  @Override
  public void onReceiveSuccessfulPurchase(MRGSBankPurchaseResult result) {
    System.out.println("onReceiveSuccessfulPurchase: " + result.getProductId());
    finished = true;
  }

  @Override
  public void onReceiveFailedPurchase(MRGSBankPurchaseResult result) {
    System.out.println("onReceiveFailedPurchase: " + result.getProductId() + ", " + result.getError());
    finished = true;
  }

  @Override
  public void onReceiveCancelledPurchase(MRGSBankPurchaseResult result) {
    System.out.println("onReceiveCancelledPurchase: " + result.getProductId() + ", " + result.getError());
    finished = true;
  }

  @Override
  public void onReceivePendingPurchase(MRGSBankPurchaseResult result) {
    System.out.println("onReceivePendingPurchase: " + result.getProductId());
    finished = true;
  }

  @Override
  public void onTransactionsRestoreCompleted() {
    // A finished restore doesn't end the run, so finished stays unset.
    System.out.println("onTransactionsRestoreCompleted");
  }
}
