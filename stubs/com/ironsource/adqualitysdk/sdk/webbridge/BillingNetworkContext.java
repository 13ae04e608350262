/*
 * Stand-in for the ad quality SDK's BillingNetworkContext: only the shared state that the string
 * decoder of WebEventBridge$15 works in, under its lock.
 */
package com.ironsource.adqualitysdk.sdk.webbridge;

final class BillingNetworkContext {
  static final Object lock = new Object();
  static int index;
  static char byte2;

  private BillingNetworkContext() {
  }
}
