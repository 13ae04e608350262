/* Stand-in for the HMS ProductInfoReq: which ids of which price type the stand-in IapClient looks up. */
package com.huawei.hms.iap.entity;

import java.util.List;

public final class ProductInfoReq {
  private int priceType;
  private List<String> productIds;

  public int getPriceType() {
    return priceType;
  }

  public void setPriceType(int priceType) {
    this.priceType = priceType;
  }

  public List<String> getProductIds() {
    return productIds;
  }

  public void setProductIds(List<String> productIds) {
    this.productIds = productIds;
  }
}
