/*
 * Receives the restored purchase list from a collector and feeds it to the Facebook cloud billing.
 * Each pending purchase is processed; when there are none, the restore is marked finished and
 * completion is announced.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.FacebookCloudBilling;

import java.util.List;

public final class RestoreCallback implements Collector.ResultCallback {

    public final FacebookCloudBilling billing;

    public RestoreCallback(FacebookCloudBilling billing) {
        this.billing = billing;
    }

    @Override
    public void onSuccess(Object result) {
        List<CloudPurchase> purchases = (List<CloudPurchase>) result;
        // Adds to pendingResults rather than replacing it, so the loop below also covers entries
        // already queued there, and the empty check sees both.
        billing.pendingResults.addAll(purchases);
        if (billing.pendingResults.isEmpty()) {
            MRGSLog.d("restoreTransaction list is empty");
            billing.restoreInProgress = false;
            billing.notifyRestoreCompleted();
            return;
        }

        for (CloudPurchase purchase : billing.pendingResults) {
            billing.processPurchase(purchase);
        }
    }

    @Override
    public void onFailed(MRGSError error) {
        billing.restoreInProgress = false;
        MRGSLog.d("restoreTransaction error, cause: " + error.getErrorText());
    }
}
