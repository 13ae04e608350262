/*
 * Stand-in for the Facebook SDK's DaemonRequest: only its Callback, which hears the answer of a
 * call of the InAppPurchaseLibrary stand-in.
 */
package com.facebook.gamingservices.cloudgaming;

import com.facebook.GraphResponse;

public final class DaemonRequest {
  private DaemonRequest() {
  }

  public interface Callback {
    void onCompleted(GraphResponse response);
  }
}
