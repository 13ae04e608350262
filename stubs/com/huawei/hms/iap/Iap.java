/* Stand-in for the HMS Iap entry point: hands out stand-in IapClients. */
package com.huawei.hms.iap;

import android.content.Context;

public final class Iap {
  private Iap() {}

  public static IapClient getIapClient(Context context) {
    return new IapClient();
  }
}
