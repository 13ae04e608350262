/*
 * Turns a purchase result broadcast into calls on the billing listener held by the helper.
 * onReceive reads a response code and message from the intent extras and at most one purchase from
 * its purchase data, then takes one of three paths. An OK code with a purchase goes to
 * processPurchasesAsync, a user cancel becomes a cancelled result built from the pending request,
 * and anything else becomes a failure. Each path logs a purchased, canceled or failed metric
 * first.
 */
package games.my.mrgs.billing.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.BankPurchaseResult;
import games.my.mrgs.billing.BillingMetrics;
import games.my.mrgs.billing.MRGSBillingEntities;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.billing.MyGamesBillingImpl;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public final class PurchaseResultReceiver extends BroadcastReceiver {

    public final BillingHelper helper;

    public PurchaseResultReceiver(BillingHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BillingResponse response = resolveResponse(intent);
        List<JsonPurchase> purchases = retrievePurchases(intent);
        MyGamesBillingImpl billing = helper.listener;
        MRGSLog.function();
        int responseCode = response.code;
        // Both conditions are needed: an OK code whose extras lack usable purchase data falls to
        // the last branch and is reported through failPurchase carrying the OK code.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            BillingMetrics.logPurchasedEvent();
            billing.processPurchasesAsync(purchases);
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            BillingMetrics.logCanceledEvent();
            MRGSLog.function();
            String productId;
            // With no pending request the product id is empty, so getProductInfo is looked up with
            // an empty string.
            if (billing.pendingRequest.isPresent()) {
                productId = ((MRGSBillingEntities.MRGSBankPurchaseRequest) billing.pendingRequest.get()).getProductId();
            } else {
                productId = "";
            }
            MRGSBillingProduct productInfo = billing.getProductInfo(productId);
            MRGSError error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase");
            Optional developerPayload;
            if (billing.pendingRequest.isPresent()) {
                developerPayload = ((MRGSBillingEntities.MRGSBankPurchaseRequest) billing.pendingRequest.get()).getDeveloperPayload();
            } else {
                developerPayload = Optional.of("");
            }
            // The payload becomes empty when there is no pending request, when the request returns
            // null, or when its Optional is empty; otherwise its value is passed on unchanged.
            Optional payload = developerPayload == null || !developerPayload.isPresent() ? Optional.of("")
                    : developerPayload;
            billing.deliverCancelledPurchase(new BankPurchaseResult(productId, productInfo, error, (String) payload.get()));
        } else {
            BillingMetrics.logFailedEvent();
            String debugMessage = response.message;
            String errorMessage;
            // The broadcast's message is preferred; for example, an empty message with code 6
            // yields "onPurchasesUpdated with responseCode: 6".
            if (MRGSStringUtils.isNotEmpty(debugMessage)) {
                errorMessage = "onPurchasesUpdated with debugMessage: " + debugMessage;
            } else {
                errorMessage = "onPurchasesUpdated with responseCode: " + response.code;
            }
            int errorCode = response.code;
            MRGSLog.function();
            MRGSLog.error("proceedPurchasesError: " + errorMessage);
            // Uses the same fallback as the cancel path: no pending request means product info is
            // looked up for an empty id.
            MRGSBillingProduct productInfo = billing.getProductInfo(billing.pendingRequest.isPresent()
                    ? ((MRGSBillingEntities.MRGSBankPurchaseRequest) billing.pendingRequest.get()).getProductId() : "");
            billing.failPurchase(MRGSBillingError.MyGamesBillingError(errorCode, errorMessage), productInfo);
        }
    }

    /**
     * Builds a response without ever throwing. A null intent or missing extras both give an ERROR
     * code, and the message stays empty unless the extras carry a String.
     */
    private static BillingResponse resolveResponse(Intent intent) {
        BillingResponse response;
        if (intent == null) {
            BillingResponseBuilder result = new BillingResponseBuilder();
            result.code = BillingClient.BillingResponseCode.ERROR;
            result.message = "An internal error occurred.";
            response = new BillingResponse(result);
        } else {
            int responseCode;
            BillingResponseBuilder result = new BillingResponseBuilder();
            Bundle extras = intent.getExtras();
            if (extras == null) {
                MRGSLog.d("BillingHelper#retrieveResultCode: bundle is null.");
                responseCode = BillingClient.BillingResponseCode.ERROR;
            } else {
                Object o = extras.get("response_code");
                if (o == null) {
                    // An absent code is read as OK, so a broadcast carrying only purchase data
                    // counts as a success.
                    responseCode = BillingClient.BillingResponseCode.OK;
                } else if (o instanceof Integer) {
                    responseCode = (int) o;
                } else {
                    // A code of any other type, such as a String, is not parsed but mapped to
                    // ERROR.
                    MRGSLog.d("BillingHelper#retrieveResultCode: "
                            + "Unexpected type for bundle response code: " + o.getClass().getName());
                    responseCode = BillingClient.BillingResponseCode.ERROR;
                }
            }
            result.code = responseCode;
            String message;
            if (extras == null) {
                MRGSLog.d("BillingHelper#retrieveResultMessage: bundle is null.");
                message = "";
            } else {
                Object o = extras.get("response_message");
                if (o == null) {
                    message = "";
                } else if (o instanceof String) {
                    message = (String) o;
                } else {
                    MRGSLog.d("BillingHelper#retrieveResultMessage: "
                            + "Unexpected type for message: " + o.getClass().getName());
                    message = "";
                }
            }
            result.message = message;
            response = new BillingResponse(result);
        }
        return response;
    }

    /**
     * Returns null rather than an empty list when nothing can be read, and onReceive treats null
     * as no purchases.
     */
    private static List<JsonPurchase> retrievePurchases(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return null;
        }

        JsonPurchase purchase = toPurchase(extras);
        if (purchase == null) {
            MRGSLog.d("BillingHelper#retrievePurchases: couldn't retrieve purchase");
            return null;
        }

        // One broadcast carries at most one purchase, so a non-null result always has exactly one
        // element.
        return Collections.singletonList(purchase);
    }

    private static JsonPurchase toPurchase(Bundle extras) {
        String purchaseData = extras.getString("inapp_purchase_data");
        // Null and empty data both return null without any attempt to parse.
        if (purchaseData == null || purchaseData.length() == 0) {
            MRGSLog.d("BillingHelper#toPurchase: Received a bad purchase data.");
            return null;
        }
        try {
            return new JsonPurchase(purchaseData);
        } catch (JSONException e) {
            MRGSLog.d("BillingHelper#toPurchase: Received an invalid purchase data: " + purchaseData);
            return null;
        }
    }
}
