/* Stand-in for the Samsung IAP OnPaymentListener: receives the stand-in IapHelper's answer. */
package com.samsung.android.sdk.iap.lib.listener;

import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

public interface OnPaymentListener {
  void onPayment(ErrorVo error, PurchaseVo purchase);
}
