package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.FacebookCloudBilling;

import java.util.List;

public final class RestoreCallback implements Collector.ResultCallback {

    public final FacebookCloudBilling helper;

    public RestoreCallback(FacebookCloudBilling helper) {
        this.helper = helper;
    }

    @Override
    public void onSuccess(Object o) {
        List<CloudPurchase> list = (List<CloudPurchase>) o;
        helper.pendingResults.addAll(list);
        if (helper.pendingResults.isEmpty()) {
            MRGSLog.d("restoreTransaction list is empty");
            helper.restoreInProgress = false;
            helper.notifyRestoreCompleted();
            return;
        }

        for (CloudPurchase purchase : helper.pendingResults) {
            helper.processPurchase(purchase);
        }
    }

    @Override
    public void onFailed(MRGSError error) {
        helper.restoreInProgress = false;
        MRGSLog.d("restoreTransaction error, cause: " + error.getErrorText());
    }
}
