/*
 * Stand-in for the ONE store IAP SDK's IapResult: the response code and message of one answer of
 * the PurchaseClient stand-in.
 */
package com.gaa.sdk.iap;

public final class IapResult {
  public static final int RESULT_OK = 0;
  public static final int RESULT_USER_CANCELED = 1;
  public static final int RESULT_ERROR = 6;
  public static final int RESULT_NEED_LOGIN = 10;
  public static final int RESULT_NEED_UPDATE = 11;

  private final int responseCode;
  private final String message;

  public IapResult(int responseCode, String message) {
    this.responseCode = responseCode;
    this.message = message;
  }

  public int getResponseCode() {
    return responseCode;
  }

  public String getMessage() {
    return message;
  }

  public boolean isSuccess() {
    return responseCode == RESULT_OK;
  }

  public boolean isFailure() {
    return !isSuccess();
  }
}
