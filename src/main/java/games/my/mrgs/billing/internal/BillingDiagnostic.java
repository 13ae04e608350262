/*
 * Keeps one independent atomic counter per billing action. Each method increments its counter and
 * logs the new total, so the first call logs 1. Atomic increments keep the counts exact across
 * threads, and nothing in the class resets or reads the counters except the log lines.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSLog;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The billing's part of the integration check: counts the product loads, purchases and restores
 * that the app started, and logs each.
 */
public final class BillingDiagnostic {
  private final AtomicInteger productLoads = new AtomicInteger();
  private final AtomicInteger purchases = new AtomicInteger();
  private final AtomicInteger restores = new AtomicInteger();

  public void loadProducts() {
    MRGSLog.d("BillingDiagnostic: products requested, times: " + productLoads.incrementAndGet());
  }

  public void buyProduct() {
    MRGSLog.d("BillingDiagnostic: product bought, times: " + purchases.incrementAndGet());
  }

  public void restoreTransactions() {
    MRGSLog.d("BillingDiagnostic: transactions restored, times: " + restores.incrementAndGet());
  }
}
