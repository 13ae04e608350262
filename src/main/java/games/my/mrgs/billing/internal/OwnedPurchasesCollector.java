/*
 * Loads the player's purchases through the Facebook cloud gaming in-app purchase library and
 * reports them to a result callback as CloudPurchase items. collect stores the callback and starts
 * the asynchronous request. handleResponse then turns an error into a failure, or turns the
 * returned JSON array into a list, tagging each purchase with the type of its product from the
 * supplied details map.
 */
package games.my.mrgs.billing.internal;

import android.content.Context;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.MRGSBillingError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OwnedPurchasesCollector implements Collector {

    public final Context context;
    /**
     * Keyed by SKU with JsonBillingProduct values; toPurchases casts entries to that type.
     */
    public final Map productDetails;

    @Override
    public void collect(ResultCallback callback) {
        // The callback must be set before loading starts, because handleResponse reads it when the
        // request completes.
        this.callback = callback;

        loadPurchases();
    }

    public ResultCallback callback;

    public OwnedPurchasesCollector(Context context, Map productDetails) {
        this.context = context;
        this.productDetails = productDetails;
    }

    public void loadPurchases() {
        InAppPurchaseLibrary.getPurchases(context, this::handleResponse);
    }

    public void handleResponse(GraphResponse response) {
        if (null != response.getError()) {
            FacebookRequestError error = response.getError();
            MRGSLog.error("MRGSFacebookCloudBilling.OwnedPurchasesCollector error loading transactions. Response message: " + error);
            callback.onFailed(MRGSBillingError.facebook(error.getErrorCode(), error.getErrorMessage()));
        } else if (null != response.getJSONArray()) {
            callback.onSuccess(toPurchases(response.getJSONArray()));
        } else {
            // A response with neither an error nor an array still succeeds, with an empty list.
            callback.onSuccess(new ArrayList());
        }
    }

    private Object toPurchases(JSONArray jsonArray) {
        List<CloudPurchase> result = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            // Each element is handled on its own, so one bad entry is logged and skipped without
            // failing the rest.
            try {
                JSONObject json = jsonArray.getJSONObject(i);
                CloudPurchase purchase = new CloudPurchase(json);
                // A SKU absent from productDetails gives null here; the getType call then throws
                // into the catch, and that purchase is dropped.
                JsonBillingProduct product = (JsonBillingProduct) productDetails.get(purchase.sku);
                purchase.type = product.getType();
                result.add(purchase);
            } catch (Throwable ex) {
                MRGSLog.error("MRGSFacebookCloudBilling.OwnedPurchasesCollector error parse skuDetails: " + ex);
            }
        }
        return result;
    }
}
