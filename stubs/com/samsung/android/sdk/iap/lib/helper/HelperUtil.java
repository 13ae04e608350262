/* Stand-in for the Samsung IAP HelperUtil: tells whether the Galaxy Store app is installed (0 = available). */
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.content.pm.PackageManager;

public final class HelperUtil {
  private static final String STORE_PACKAGE = "com.sec.android.app.samsungapps";

  private HelperUtil() {}

  public static int checkAppsPackage(Context context) {
    try {
      context.getPackageManager().getPackageInfo(STORE_PACKAGE, 0);
      return HelperDefine.ERROR_NONE;
    } catch (PackageManager.NameNotFoundException e) {
      return HelperDefine.ERROR_STORE_NOT_INSTALLED;
    }
  }
}
