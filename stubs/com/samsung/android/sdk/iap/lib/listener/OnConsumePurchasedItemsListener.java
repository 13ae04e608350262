/* Stand-in for the Samsung IAP OnConsumePurchasedItemsListener: receives the stand-in IapHelper's answer. */
package com.samsung.android.sdk.iap.lib.listener;

import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;

import java.util.ArrayList;

public interface OnConsumePurchasedItemsListener {
  void onConsumePurchasedItems(ErrorVo error, ArrayList<ConsumeVo> items);
}
