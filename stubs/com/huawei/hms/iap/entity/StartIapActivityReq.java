/* Stand-in for the HMS StartIapActivityReq: which store screen the stand-in IapClient opens. */
package com.huawei.hms.iap.entity;

public final class StartIapActivityReq {
  private int type;

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }
}
