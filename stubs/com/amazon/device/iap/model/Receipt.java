/* Stand-in for the Amazon IAP Receipt: a paid purchase of the stand-in store, its token as receipt id. */
package com.amazon.device.iap.model;

import org.json.JSONObject;

import java.util.Date;

import standin.Store;

public final class Receipt {
  private final String receiptId;
  private final String sku;
  private final String productType;
  private final Date purchaseDate;
  private final Date cancelDate;

  public Receipt(Store.Purchase purchase) {
    receiptId = purchase.token;
    sku = purchase.product.id;
    productType = purchase.product.type;
    purchaseDate = new Date(purchase.time);
    cancelDate = purchase.cancelTime == 0 ? null : new Date(purchase.cancelTime);
  }

  public String getReceiptId() {
    return receiptId;
  }

  public String getSku() {
    return sku;
  }

  public Date getPurchaseDate() {
    return purchaseDate;
  }

  public Date getCancelDate() {
    return cancelDate;
  }

  public boolean isCanceled() {
    return cancelDate != null;
  }

  public JSONObject toJSON() {
    return Store.json("receiptId", receiptId, "sku", sku, "productType", productType,
        "purchaseDate", purchaseDate.getTime(), "cancelDate", cancelDate == null ? JSONObject.NULL : cancelDate.getTime());
  }
}
