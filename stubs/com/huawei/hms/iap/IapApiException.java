/* Stand-in for the HMS IapApiException: a failed stand-in IapClient task, with its Status. */
package com.huawei.hms.iap;

import com.huawei.hms.support.api.client.Status;

/**
 * This extends Exception directly, unlike HMS, where it extends ApiException.
 */
public final class IapApiException extends Exception {
  private final Status status;

  public IapApiException(Status status) {
    super(status.getStatusCode() + ": " + status.getStatusMessage());
    this.status = status;
  }

  public Status getStatus() {
    return status;
  }

  public int getStatusCode() {
    return status.getStatusCode();
  }
}
