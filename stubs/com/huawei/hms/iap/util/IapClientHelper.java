/* Stand-in for the HMS IapClientHelper: reads the answer code the stand-in payment screen returns. */
package com.huawei.hms.iap.util;

import android.content.Intent;

public final class IapClientHelper {
  private static final int CANCELLED = 60000;
  private static final int FAILED = -1;

  private IapClientHelper() {}

  /** A screen that returns no answer was left without paying: cancelled. */
  public static int parseRespCodeFromIntent(Intent data) {
    return data == null ? CANCELLED : data.getIntExtra("returnCode", FAILED);
  }
}
