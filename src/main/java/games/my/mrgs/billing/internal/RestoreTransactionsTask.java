/*
 * Restores Huawei owned purchases by querying one price type at a time: consumable, then
 * non-consumable, then subscription. Each successful query adds its data and signature pairs to
 * purchaseInfos and starts the next query. When the queue runs out, the collected results go into
 * the billing's pendingResults. If nothing is pending, the restore ends; otherwise each pending
 * result goes to processPurchaseResult. A failed query clears restoreRunning and logs, and it
 * neither queries the remaining types nor calls notifyRestoreCompleted. queryNextType starts the
 * chain, and the instance can be used once only, because the queue is consumed.
 */
package games.my.mrgs.billing.internal;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.MRGSBillingError;

import java.util.ArrayList;
import java.util.LinkedList;

public final class RestoreTransactionsTask implements OnSuccessListener, OnFailureListener {
  public final IapClient client;
  public final LinkedList priceTypes = new LinkedList<>();
  public final ArrayList purchaseInfos = new ArrayList<>();
  public final ListenerWrapper listener;

  public RestoreTransactionsTask(IapClient client, ListenerWrapper listener) {
    this.client = client;
    this.listener = listener;
    // Owned purchases are requested one price type at a time.
    priceTypes.add(IapClient.PriceType.IN_APP_CONSUMABLE);
    priceTypes.add(IapClient.PriceType.IN_APP_NONCONSUMABLE);
    priceTypes.add(IapClient.PriceType.IN_APP_SUBSCRIPTION);
  }

  /**
   * poll removes the head of the queue and returns null once all three types have been queried,
   * which triggers the completion branch.
   */
  public void queryNextType() {
    Integer priceType = (Integer) priceTypes.poll();
    if (priceType != null) {
      OwnedPurchasesReq req = new OwnedPurchasesReq();
      req.setPriceType(priceType);
      Task task = client.obtainOwnedPurchases(req);
      task.addOnSuccessListener(this);
      task.addOnFailureListener(this);
    } else {
      // The results are added to pendingResults, which may already hold entries, so the empty
      // check and the loop below cover those entries too.
      listener.billing.pendingResults.addAll(purchaseInfos);
      if (listener.billing.pendingResults.isEmpty()) {
        MRGSLog.d("restoreTransaction list is empty");
        listener.billing.restoreRunning = false;
        listener.billing.notifyRestoreCompleted();
      } else {
        for (PurchaseResultInfo purchaseResultInfo : listener.billing.pendingResults) {
          listener.billing.processPurchaseResult(purchaseResultInfo);
        }
      }
    }
  }

  @Override
  public void onFailure(Exception exception) {
    MRGSLog.error("Error restore transactions. Response message: " + exception.getMessage());
    // This error object only supplies the text for the log line below.
    MRGSError error = MRGSBillingError.HuaweiError(1, exception.getMessage());
    listener.billing.restoreRunning = false;
    MRGSLog.d("restoreTransaction error, cause: " + error.getErrorText());
  }

  @Override
  public void onSuccess(Object result) {
    final OwnedPurchasesResult ownedPurchasesResult = (OwnedPurchasesResult) result;
    if (ownedPurchasesResult != null && ownedPurchasesResult.getInAppPurchaseDataList() != null) {
      // The same index reads both the data list and the signature list, so they are taken to be
      // parallel lists of equal length.
      for (int i = 0; i < ownedPurchasesResult.getInAppPurchaseDataList().size(); i++) {
        final PurchaseResultInfo purchaseResultInfo = new PurchaseResultInfo();
        purchaseResultInfo.setInAppPurchaseData(ownedPurchasesResult.getInAppPurchaseDataList().get(i));
        purchaseResultInfo.setInAppDataSignature(ownedPurchasesResult.getInAppSignature().get(i));
        purchaseInfos.add(purchaseResultInfo);
      }
    }
    queryNextType();
  }
}
