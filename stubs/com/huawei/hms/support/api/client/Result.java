/* Stand-in for the HMS Result: an answer of the stand-in IapClient that carries a Status. */
package com.huawei.hms.support.api.client;

public class Result {
  private final Status status;

  public Result() {
    this(null);
  }

  protected Result(Status status) {
    this.status = status;
  }

  public Status getStatus() {
    return status;
  }
}
