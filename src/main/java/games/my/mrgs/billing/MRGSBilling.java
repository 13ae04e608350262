package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest;
import games.my.mrgs.billing.internal.PromoCodeCallback;
import games.my.mrgs.billing.internal.utils.BillingUtils;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

public abstract class MRGSBilling {

	/**
	 * Unknown billing type
	 */
	public static final String BILLING_UNKNOWN = "unknown";
	/**
	 * Google billing type
	 */
	public static final String BILLING_GOOGLE = "google";
	/**
	 * Amazon billing type
	 */
	public static final String BILLING_AMAZON = "amazon";
	/**
	 * OneStore billing type
	 */
	public static final String BILLING_ONE_STORE = "onestore";
	/**
	 * Samsung billing type
	 */
	public static final String BILLING_SAMSUNG = "samsung";
	/**
	 * Huawei IAP billing type
	 */
	public static final String BILLING_HUAWEI = "huawei";
	/**
	 * Facebook Cloud billing type
	 */
	public static final String BILLING_FACEBOOK_CLOUD = "facebook-cloud";
	/**
	 * volatile makes the instance fully constructed before other threads see it. The
	 * double-checked locking below depends on this.
	 */
	private static volatile MRGSBilling instance;

	/**
	 * <p>Get instance of the billing service.</p>
	 */
	public static MRGSBilling getInstance() {
		// The volatile field is read once into a local on the fast path. After initialisation no
		// lock is taken.
		MRGSBilling currentInstance = instance;
		if (currentInstance == null) {
			synchronized (MRGSBilling.class) {
				// Re-read under the lock: another thread may have created the instance between the
				// first check and acquiring the lock.
				currentInstance = instance;
				if (currentInstance == null) {
					instance = currentInstance = new BillingWrapper();
				}
			}
		}

		return currentInstance;
	}

	/**
	 * <p>Method is checking the IAP service on the device.</p>
	 * @param context Context.
	 */
	public abstract boolean isBillingAvailable(final Context context);

	/**
	 * <p>Method is checking the payments service on the device.</p>
	 *
	 * @param context  Context.
	 * @param callback Callback with checking result.
	 */
	public abstract void isBillingAvailable(final Context context, final MRGSBillingAvailableCallback callback);

	/**
	 * <p>Method loads a list of products. Product entities we know about from input MRGSBankProductsRequest. Products include common fields and some platform specific fields. If the product is not loaded from the store, such a product won't be in loaded products. Use {@link MRGSBillingDelegate} to check the real discrepancy between input and final list.</p>
	 *
	 * @param request Request to load products info from the store.
	 */
	public abstract void requestProductsInfo(final MRGSBankProductsRequest request);

	/**
	 * <p>Start the purchasing flow for the given item.</p>
	 * <p>Note: This function just starts the purchase flow. The purchase result you will receive from delegate. See {@link MRGSBillingDelegate}.</p>
	 *
	 * @param productId ID of product to buy.
	 */
	public abstract void buyItem(final String productId);

	/**
	 * <p>Start the purchasing flow for the given item.</p>
	 * <p>Note: This function just starts the purchase flow. The purchase result you will receive from delegate. See {@link MRGSBillingDelegate}.</p>
	 *
	 * @param productId ID of product to buy.
	 * @param extra Extra information to add to the purchase.
	 */
	public abstract void buyItem(final String productId, final String extra);

	/**
	 * <p>Start the purchasing flow for the given item.</p>
	 * <p>Note: This function just starts the purchase flow. The purchase result you will receive from delegate. See {@link MRGSBillingDelegate}.</p>
	 *
	 * @param request Purchase request to send to store side.
	 */
	public abstract void buyItem(final MRGSBankPurchaseRequest request);

	public abstract void setDelegate(MRGSBillingDelegate delegate);

	/**
	 * If you're going to automatic restore unprocessed transaction please call this method after initialization of MRGSBilling.
	 *
	 * @param autorestore If true class will automatically restore unprocessed transactions after the setting delegate.
	 */
	public abstract void autoRestoreTransactions(boolean autorestore);

	/**
	 * <p>Call this method when you need to restore purchases. For example: after new device installation, after new reinstall etc.</p>
	 */
	public abstract void restoreTransaction();

	/**
	 * Redeems promo code and delegate for the given promo code.
	 *
	 * @param promoCode Promo code to check and use to buy.
	 */
	public abstract void redeemPromoCode(String promoCode);

	/**
	 * Method shows subscriptions manager to manage user subscriptions.
	 *
	 * @param context Context.
	 */
	public abstract void openSubscriptionManager(final Activity context);

	/**
	 * <p>Getter for all loaded product information.</p>
	 * <p>
	 * Loading information of products happens after {@link #requestProductsInfo(MRGSBankProductsRequest)}
	 *
	 * @return A List of {@link MRGSBillingProduct} information about available product.
	 */
	public abstract List<MRGSBillingProduct> getLoadedProducts();

	/**
	 * <p>Getter information of the concrete product.</p>
	 * <p>
	 * Loading information of products happens after {@link #requestProductsInfo(MRGSBankProductsRequest)}
	 *
	 * @param sku Product identifier.
	 */
	public abstract MRGSBillingProduct getProductInfo(final String sku);

	/**
	 * <p>Getter for current type of billing.</p>
	 * List of valid billing names:
	 * <ul>
	 * <li>{@link MRGSBilling#BILLING_UNKNOWN}</li>
	 * <li>{@link MRGSBilling#BILLING_GOOGLE}</li>
	 * <li>{@link MRGSBilling#BILLING_AMAZON}</li>
	 * <li>{@link MRGSBilling#BILLING_SAMSUNG}</li>
	 * <li>{@link MRGSBilling#BILLING_HUAWEI}</li>
	 * <li>{@link MRGSBilling#BILLING_FACEBOOK_CLOUD}</li>
	 * </ul>
	 *
	 * @return String billing name.
	 */
	public abstract String getBillingName();

	public interface MRGSBillingAvailableCallback {
		void onAvailable(boolean available);
	}

	/**
	 * <p>Check and use promo code for buy a product at reduced price</p>
	 *
	 * @param promoCode Promo code to check.
	 * @param cb        Callback with result of validation.
	 */
	public final void checkPromoCode(final String promoCode, final BiConsumer<Boolean, MRGSError> cb) {
		Preconditions.checkNotNull(cb, "Callback cannot be null");
		MRGService service = MRGService.getInstance();
		// Fails fast when the core service is not initialised, before the promo code is even
		// looked at.
		if (!service.isInitialized()) {
			cb.accept(false, MRGSBillingError.innerError("MRGService is not initialized."));
			return;
		}
		// Null and empty codes are rejected the same way.
		if (MRGSStringUtils.isEmpty(promoCode)) {
			cb.accept(false, MRGSBillingError.innerError("PromoCode cannot be null or empty"));
			return;
		}

		final HttpRequest request = BillingUtils.createPromoCodeRequest(promoCode);
		TransferManager.requestAsync(request, new PromoCodeCallback(cb));
	}

	/**
	 * Notify MRGS server about purchase finish. Use this method only if you have external purchase provider.
	 */
	public final void notifyMRGSAboutConsume(String productId, String receiptId) {
		MRGSLog.function(true);
		if (MRGSStringUtils.isEmpty(productId)) {
			MRGSLog.error("#notifyMRGSAboutConsume failed, cause: sku cannot be null or empty.");
			return;
		}

		if (MRGSStringUtils.isEmpty(receiptId)) {
			MRGSLog.error("#notifyMRGSAboutConsume failed, cause: transactionId cannot be null or empty.");
			return;
		}

		MRGSMap out = new MRGSMap();

		// The request is a map with a GET part naming the action, a POST body and SENDING_PARAMS.
		MRGSMap url = new MRGSMap("action", "BankFinishReceipt");
		out.put("GET", url);

		MRGSMap post = new MRGSMap();
		// productId goes under "transactionIdentifier" and receiptId under "transactionId". The
		// keys are what the server reads; keep them as they are.
		post.put("transactionIdentifier", productId);
		post.put("transactionId", receiptId);
		post.put("platform", "Android");
		out.put("POST", post);

		MRGSMap sending = new MRGSMap();
		sending.put("SEND_NOW", true);
		sending.put("SECURE", true);
		out.put("SENDING_PARAMS", sending);

		// The request is queued in the sending buffer rather than sent inline, so this method
		// returns before anything reaches the server.
		MRGSTransferManager.addToSendingBuffer(out);
	}
}
