/*
 * Single-method listener notified through onStart, which takes no arguments.
 */
package games.my.mrgs.billing.internal;

public interface BillingStartListener {
  void onStart();
}
