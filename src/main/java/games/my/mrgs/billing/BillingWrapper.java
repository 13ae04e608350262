/*
 * Forwards every billing call to a replaceable backing MRGSBilling. This lets the single object
 * handed out by MRGSBilling.getInstance stay the same while the real store implementation is
 * swapped in through setBase. Until then, the backing object is an UninitializedBilling, which
 * answers with failures or empty results. Connection, start and request-callback calls are passed
 * on only when the backing object implements the matching internal interface; otherwise they are
 * dropped without effect.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.billing.internal.BillingStartListener;
import games.my.mrgs.billing.internal.BillingConnector;
import games.my.mrgs.billing.internal.BillingRequestCallback;
import games.my.mrgs.billing.internal.ValidationResult;

import java.util.List;

public final class BillingWrapper extends MRGSBilling implements BillingConnector, BillingStartListener, BillingRequestCallback {
	/**
	 * Changed only by setBase; the forwarding methods dereference it directly, so it must not be
	 * null when they run.
	 */
	private MRGSBilling base = new UninitializedBilling();

	@Override
	public void startConnection() {
		if (this.base instanceof BillingConnector) {
			((BillingConnector) this.base).startConnection();
		}
	}

	@Override
	public void onStart() {
		if (this.base instanceof BillingStartListener) {
			((BillingStartListener) this.base).onStart();
		}
	}

	@Override
	public void requestSuccess(ValidationResult response, MRGSMap rawResult) {
		if (this.base instanceof BillingRequestCallback) {
			((BillingRequestCallback) this.base).requestSuccess(response, rawResult);
		}
	}

	@Override
	public void requestFail(int code, String message, String sku, MRGSMap rawResult) {
		if (this.base instanceof BillingRequestCallback) {
			((BillingRequestCallback) this.base).requestFail(code, message, sku, rawResult);
		}
	}

	@Override
	public boolean isBillingAvailable(final Context context) {
		return this.base.isBillingAvailable(context);
	}

	@Override
	public void isBillingAvailable(final Context context, final MRGSBillingAvailableCallback callback) {
		this.base.isBillingAvailable(context, callback);
	}

	@Override
	public void requestProductsInfo(final MRGSBillingEntities.MRGSBankProductsRequest request) {
		this.base.requestProductsInfo(request);
	}

	@Override
	public void buyItem(final String sku, final String developerPayload) {
		this.base.buyItem(sku, developerPayload);
	}

	@Override
	public void buyItem(String productId) {
		this.base.buyItem(productId);
	}

	@Override
	public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
		this.base.buyItem(request);
	}

	@Override
	public void restoreTransaction() {
		this.base.restoreTransaction();
	}

	@Override
	public void redeemPromoCode(String promoCode) {
		this.base.redeemPromoCode(promoCode);
	}

	@Override
	public void openSubscriptionManager(Activity context) {
		base.openSubscriptionManager(context);
	}

	@Override
	public List<MRGSBillingProduct> getLoadedProducts() {
		return base.getLoadedProducts();
	}

	@Override
	public MRGSBillingProduct getProductInfo(String sku) {
		return base.getProductInfo(sku);
	}

	@Override
	public void setDelegate(MRGSBillingDelegate delegate) {
		this.base.setDelegate(delegate);
	}

	@Override
	public String getBillingName() {
		return base.getBillingName();
	}

	@Override
	public void autoRestoreTransactions(boolean autoRestore) {
		this.base.autoRestoreTransactions(autoRestore);
	}

	@SuppressWarnings("unchecked")
	public <T extends MRGSBilling> T getBase() {
		return (T) this.base;
	}

	public void setBase(MRGSBilling base) {
		// Replacing the backing object does not carry over a delegate set earlier through
		// setDelegate, because that call reached only the previous object.
		this.base = base;
	}

	boolean isInitialised() {
		// False both while the UninitializedBilling placeholder is in place and after setBase was
		// given null.
		return base != null && !(base instanceof UninitializedBilling);
	}
}
