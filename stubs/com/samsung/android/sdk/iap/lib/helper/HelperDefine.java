/* Stand-in for the Samsung IAP HelperDefine: the operation modes and the answer codes of the stand-in IapHelper. */
package com.samsung.android.sdk.iap.lib.helper;

public final class HelperDefine {
  public enum OperationMode { OPERATION_MODE_PRODUCTION, OPERATION_MODE_TEST, OPERATION_MODE_TEST_FAILURE }

  public static final int ERROR_NONE = 0;
  public static final int ERROR_PAYMENT_CANCELED = 1;
  public static final int ERROR_STORE_NOT_INSTALLED = 2;
  public static final int ERROR_FAILED = 3;

  private HelperDefine() {}
}
