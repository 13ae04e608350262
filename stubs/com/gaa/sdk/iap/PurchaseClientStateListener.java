/*
 * Stand-in for the ONE store IAP SDK's PurchaseClientStateListener: hears how a connection of the
 * PurchaseClient stand-in ended.
 */
package com.gaa.sdk.iap;

public interface PurchaseClientStateListener {
  void onSetupFinished(IapResult iapResult);

  void onServiceDisconnected();
}
