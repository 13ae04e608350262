package games.my.mrgs.billing.internal;

import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

public final class PendingPurchase {
  public final Receipt receipt;
  public final UserData userData;
  public final String productSku;
  public final String transactionId;

  /**
   * Pairs an Amazon receipt with its user. productSku and transactionId are copied from the receipt here, so
   * receipt must not be null.
   */
  public PendingPurchase(Receipt receipt, UserData userData) {
    this.receipt = receipt;
    this.userData = userData;
    this.productSku = receipt.getSku();
    this.transactionId = receipt.getReceiptId();
  }
}
