/* Stand-in for the Amazon IAP UserData: the account signed in to the stand-in store. */
package com.amazon.device.iap.model;

public final class UserData {
  private final String userId;

  public UserData(String userId) {
    this.userId = userId;
  }

  public String getUserId() {
    return userId;
  }
}
