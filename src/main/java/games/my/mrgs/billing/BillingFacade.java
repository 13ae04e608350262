/*
 * Forwards every billing call to whatever implementation the public billing field holds and
 * returns that implementation's results unchanged. The field starts out as an UninitializedBilling
 * instance, and assigning another MRGSBilling to it redirects all later calls, because each method
 * reads the field again when it is called.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import java.util.List;

public final class BillingFacade extends MRGSMyGamesBilling {

    /**
     * Each forwarding method reads this field at call time, so calls made before a new
     * implementation is assigned go to the UninitializedBilling instance.
     */
    public MRGSBilling billing = new UninitializedBilling();

    @Override
    public final boolean isBillingAvailable(Context context) {
        return billing.isBillingAvailable(context);
    }

    /**
     * Unlike the overload above, this variant returns nothing and leaves reporting availability to
     * the callback, passed on as given.
     */
    @Override
    public final void isBillingAvailable(Context context, MRGSBilling.MRGSBillingAvailableCallback callback) {
        billing.isBillingAvailable(context, callback);
    }

    @Override
    public final void setDelegate(MRGSBillingDelegate delegate) {
        billing.setDelegate(delegate);
    }

    @Override
    public final void autoRestoreTransactions(boolean restore) {
        billing.autoRestoreTransactions(restore);
    }

    @Override
    public final void restoreTransaction() {
        billing.restoreTransaction();
    }

    @Override
    public final void openSubscriptionManager(Activity activity) {
        billing.openSubscriptionManager(activity);
    }

    @Override
    public final MRGSBillingProduct getProductInfo(String productId) {
        return billing.getProductInfo(productId);
    }

    @Override
    public final List<MRGSBillingProduct> getLoadedProducts() {
        return billing.getLoadedProducts();
    }

    @Override
    public final void buyItem(String productId) {
        billing.buyItem(productId);
    }

    @Override
    public final void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest items) {
        billing.requestProductsInfo(items);
    }

    @Override
    public final void redeemPromoCode(String code) {
        billing.redeemPromoCode(code);
    }

    /**
     * The developer payload and the request object overload are passed through unchanged; the
     * facade adds no checks of its own.
     */
    @Override
    public final void buyItem(String productId, String developerPayload) {
        billing.buyItem(productId, developerPayload);
    }

    @Override
    public final void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        billing.buyItem(request);
    }

    @Override
    public final String getBillingName() {
        return billing.getBillingName();
    }

}
