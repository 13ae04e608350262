/*
 * Stand-in for the Facebook SDK's FacebookRequestError: the code and message of a failed call of
 * the InAppPurchaseLibrary stand-in (2581004 = the user cancelled).
 */
package com.facebook;

public final class FacebookRequestError {
  private final int errorCode;
  private final String errorMessage;

  public FacebookRequestError(int errorCode, String errorMessage) {
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  @Override
  public String toString() {
    return "{errorCode: " + errorCode + ", errorMessage: " + errorMessage + "}";
  }
}
