/*
 * When run, hands a successful product collection, with its response, window title and product
 * list, to the task's collector.
 */
package games.my.mrgs.billing.internal;

import java.util.ArrayList;

public final class ProductsSuccessRunnable implements Runnable {
  public final CollectTask task;
  public final BillingResponse response;
  public final String title;
  public final ArrayList products;

  public ProductsSuccessRunnable(CollectTask task, BillingResponse response, String title, ArrayList products) {
    this.task = task;
    this.response = response;
    this.title = title;
    this.products = products;
  }

  @Override
  public void run() {
    task.collector.handleSkuDetailsResult(response, title, products);
  }
}
