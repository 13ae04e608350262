/* Stand-in for the Samsung IAP ErrorVo: the answer code of a stand-in IapHelper call (0 OK, 1 cancelled). */
package com.samsung.android.sdk.iap.lib.vo;

public final class ErrorVo {
  private final int errorCode;
  private final String errorString;

  public ErrorVo(int errorCode, String errorString) {
    this.errorCode = errorCode;
    this.errorString = errorString;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public String getErrorString() {
    return errorString;
  }

  @Override
  public String toString() {
    return "ErrorVo{errorCode=" + errorCode + ", errorString=" + errorString + "}";
  }
}
