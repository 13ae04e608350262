/* Stand-in for the HMS OwnedPurchasesReq: the price type whose owned purchases the stand-in IapClient lists. */
package com.huawei.hms.iap.entity;

public final class OwnedPurchasesReq {
  private int priceType;

  public int getPriceType() {
    return priceType;
  }

  public void setPriceType(int priceType) {
    this.priceType = priceType;
  }
}
