/*
 * Stand-in for the Amazon IAP UserDataResponse: only the type of PurchasingListener.onUserDataResponse;
 * the project never asks the stand-in store for its user data, so nothing answers one.
 */
package com.amazon.device.iap.model;

public final class UserDataResponse {
  private UserDataResponse() {}
}
