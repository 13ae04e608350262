/* Stand-in for the HMS IsEnvReadyResult: the stand-in store's answer to isEnvReady (it has no carrier id). */
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Result;
import com.huawei.hms.support.api.client.Status;

public final class IsEnvReadyResult extends Result {
  private final int returnCode;

  public IsEnvReadyResult(int returnCode, Status status) {
    super(status);
    this.returnCode = returnCode;
  }

  public int getReturnCode() {
    return returnCode;
  }

  public String getCarrierId() {
    return null;
  }
}
