/*
 * Static entry points that only log what they receive, at the library's vp level. One logs a
 * single purchase's product details, purchase data and signature. The other logs a purchase
 * update's response code and list, printed through the list's toString.
 */
package games.my.mrgs.internal;

import com.android.billingclient.api.Purchase;

import games.my.mrgs.MRGSLog;

import java.util.ArrayList;

/**
 * Hands purchases to mobile tracking; with no tracker in the app it logs them.
 */
public final class MRGSMobTrackingDispatcher {
    private MRGSMobTrackingDispatcher() {}

    public static void dispatchPurchase(String productDetails, String purchaseData, String signature) {
        MRGSLog.vp("MRGSMobTrackingDispatcher purchase: details=" + productDetails + ", purchase=" + purchaseData
                + ", signature=" + signature);
    }

    public static void dispatchPurchaseUpdated(int responseCode, ArrayList<Purchase> purchases) {
        MRGSLog.vp("MRGSMobTrackingDispatcher purchases updated: code=" + responseCode + ", purchases=" + purchases);
    }
}
