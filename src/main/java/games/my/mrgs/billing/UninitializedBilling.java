/*
 * Stands in for a billing implementation until a real one is installed: every method logs that
 * billing is not initialized and then gives a negative result. Availability checks report false
 * and product lookups return empty or null. Purchases, promo-code redemption and product requests
 * are reported as failures to the delegate, if one is set. Restores and the subscription manager
 * do nothing. The delegate stored by setDelegate is the only state, and failure reports are
 * skipped when no delegate is present.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest;
import games.my.mrgs.utils.optional.Optional;

import java.util.Collections;
import java.util.List;

public final class UninitializedBilling extends MRGSBilling {
	/**
	 * Public and reassignable, so the checks below test for null as well as for an empty Optional.
	 */
	public Optional<MRGSBillingDelegate> delegate = Optional.empty();

	public void notifyFailedPurchase(String sku, String developerPayload) {
		if (delegate != null && delegate.isPresent()) {
			// Every failure uses code 0 and the same message; the result gets null as its second
			// argument.
			MRGSError error = MRGSBillingError.MRGSBillingError(0, "billing wasn't initialized");
			BankPurchaseResult result = new BankPurchaseResult(sku, null, error, developerPayload);
			delegate.get().onReceiveFailedPurchase(result);
		}
	}

	@Override
	public boolean isBillingAvailable(final Context context) {
		MRGSLog.function();
		MRGSLog.d("billing wasn't initialized");
		return false;
	}

	@Override
	public void isBillingAvailable(final Context context, final MRGSBillingAvailableCallback callback) {
		MRGSLog.function();
		MRGSLog.d("billing wasn't initialized");
		// A null callback is ignored rather than dereferenced.
		if (callback != null) {
			callback.onAvailable(false);
		}
	}

	@Override
	public void requestProductsInfo(final MRGSBankProductsRequest request) {
		MRGSLog.function();
		MRGSLog.d("billing wasn't initialized");
		if (delegate != null && delegate.isPresent()) {
			BankProductsResponse response = BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(0, "billing wasn't initialized"));
			delegate.get().onReceiveProductsError(response);
		}
	}

	@Override
	public void buyItem(final String productId, final String extra) {
		MRGSLog.function();
		MRGSLog.d("billing wasn't initialized");
		// extra is passed on as the developer payload of the failed result.
		notifyFailedPurchase(productId, extra);
	}

	@Override
	public void buyItem(final String productId) {
		MRGSLog.function();
		MRGSLog.d("billing wasn't initialized");
		// Without an extra, the failed result carries an empty payload rather than null.
		notifyFailedPurchase(productId, "");
	}

	@Override
	public void buyItem(MRGSBankPurchaseRequest request) {
		MRGSLog.function();
		MRGSLog.d("billing wasn't initialized");
		// The request is dereferenced for its product id, so a null request throws
		// NullPointerException here, after the log lines.
		notifyFailedPurchase(request.getProductId(), "");
	}

	@Override
	public void setDelegate(MRGSBillingDelegate delegate) {
		MRGSLog.function();
		MRGSLog.d("billing wasn't initialized");
		// ofNullable turns a null delegate into an empty Optional, which clears any earlier
		// delegate and stops failure reports.
		this.delegate = Optional.ofNullable(delegate);
	}

	@Override
	public void autoRestoreTransactions(boolean autorestore) {
		MRGSLog.function();
		MRGSLog.d("billing wasn't initialized");
	}

	@Override
	public void restoreTransaction() {
		MRGSLog.function();
		MRGSLog.d("billing wasn't initialized");
	}

	@Override
	public void redeemPromoCode(String promoCode) {
		MRGSLog.function();
		MRGSLog.d("billing wasn't initialized");
		// The promo code is reported as the SKU of the failed purchase, with an empty payload.
		notifyFailedPurchase(promoCode, "");
	}

	@Override
	public void openSubscriptionManager(Activity context) {
		MRGSLog.function();
		MRGSLog.d("billing wasn't initialized");
	}

	@Override
	public List<MRGSBillingProduct> getLoadedProducts() {
		MRGSLog.function();
		MRGSLog.d("billing wasn't initialized");
		return Collections.emptyList();
	}

	@Override
	public MRGSBillingProduct getProductInfo(String sku) {
		MRGSLog.function();
		MRGSLog.d("billing wasn't initialized");
		// Returns null for any SKU, so callers must check for null before using the product.
		return null;
	}

	@Override
	public String getBillingName() {
		MRGSLog.function();
		MRGSLog.d("billing wasn't initialized");
		return BILLING_UNKNOWN;
	}
}
