/*
 * When run, reports a failed product collection to the task's collector, with null title and null
 * products.
 */
package games.my.mrgs.billing.internal;

public final class ProductsFailureRunnable implements Runnable {
  public final CollectTask task;
  public final BillingResponse response;

  public ProductsFailureRunnable(CollectTask task, BillingResponse response) {
    this.task = task;
    this.response = response;
  }

  @Override
  public void run() {
    task.collector.handleSkuDetailsResult(response, null, null);
  }
}
