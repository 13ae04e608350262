/*
 * Runnable that collects store products for one batch. It posts the batch's product ids and the
 * app version as a form body to the products endpoint for the batch's app id, and it parses
 * response.products into JsonProduct items. It reports through the collector on the main looper: a
 * ProductsSuccessRunnable with code OK and the windowTitle, or a ProductsFailureRunnable with code
 * ERROR. The request runs synchronously through execute(), so run() blocks its thread until the
 * call finishes. Any Throwable raised in the request or parsing becomes the failure path.
 */
package games.my.mrgs.billing.internal;

import com.android.billingclient.api.BillingClient;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.billing.MyGamesProductsCollector;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CollectTask implements Runnable {
  public final BillingExecutor executor;
  public final ProductBatch batch;
  public final MyGamesProductsCollector collector;

  public CollectTask(BillingExecutor executor, ProductBatch batch, MyGamesProductsCollector collector) {
    this.executor = executor;
    this.batch = batch;
    this.collector = collector;
  }

  @Override
  public void run() {
    try {
      StringBuilder data = new StringBuilder();
      // Each id adds one repeated form key, joined by "&": ids a and b give
      // "productIds[]=a&productIds[]=b".
      for (String sku : batch.productIds) {
        if (data.length() != 0) {
          data.append("&");
        }
        data.append("productIds").append("[]=").append(sku);
      }
      // The "&" is always added, so an empty batch produces a body that starts with
      // "&appVersion=".
      data.append("&").append("appVersion").append("=").append(MRGSApplication.getInstance().getApplicationVersion());
      HttpRequest httpRequest = new HttpRequest.Builder()
          .url(executor.host.mygamesProducts(batch.appId))
          .post(HttpRequest.Body.create(MediaType.APPLICATION_FORM, data.toString()))
          .build();
      // This is a blocking call, so it must run on a worker thread.
      HttpResponse response = executor.restClient.newCall(httpRequest).execute();
      if (!response.isSuccessful()) {
        // Non-successful HTTP codes, and the empty-body and missing-key checks below, throw so
        // that the single catch block builds the error response.
        throw new IllegalArgumentException("Http request failed, code: " + response.code() + " message: " + response.message());
      }
      String body = response.body();
      if (MRGSStringUtils.isEmpty(body)) {
        throw new IllegalArgumentException("Http body is empty");
      }
      JSONObject json = new JSONObject(body);
      if (!json.has("response")) {
        throw new IllegalArgumentException("Response is null");
      }
      JSONObject jsonResponse = json.getJSONObject("response");
      if (!jsonResponse.has("products")) {
        throw new IllegalArgumentException("Products is null");
      }
      JSONArray products = jsonResponse.getJSONArray("products");
      ArrayList productList = new ArrayList<>(products.length());
      for (int i = 0; i < products.length(); ++i) {
        // Each array entry is read as a string and passed to JsonProduct for parsing.
        productList.add(new JsonProduct(products.getString(i)));
      }
      // optString returns an empty string when windowTitle is missing, so the title is never null.
      String title = jsonResponse.optString("windowTitle");
      BillingResponseBuilder result = new BillingResponseBuilder();
      result.message = "OK";
      result.code = BillingClient.BillingResponseCode.OK;
      BillingResponse billingResponse = new BillingResponse(result);
      // Posting through the main-looper handler makes the collector run on the main thread, not on
      // this worker.
      executor.handler.post(new ProductsSuccessRunnable(this, billingResponse, title, productList));
    } catch (Throwable e) {
      String errorText = e.getMessage();
      // Exceptions without a message get a fixed text, so the error response always carries a
      // message.
      errorText = (errorText == null) ? "Unknown error" : errorText;
      BillingResponseBuilder result = new BillingResponseBuilder();
      result.message = errorText;
      result.code = BillingClient.BillingResponseCode.ERROR;
      BillingResponse billingResponse = new BillingResponse(result);
      executor.handler.post(new ProductsFailureRunnable(this, billingResponse));
    }
  }
}
