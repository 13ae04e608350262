/* Stand-in for the HMS PurchaseIntentResult: a Status whose resolution is the stand-in payment screen. */
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Result;
import com.huawei.hms.support.api.client.Status;

public final class PurchaseIntentResult extends Result {
  public PurchaseIntentResult(Status status) {
    super(status);
  }
}
