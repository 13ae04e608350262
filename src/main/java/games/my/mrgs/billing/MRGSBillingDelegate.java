/*
 * Callbacks for each billing outcome: a products response or products error, a purchase that
 * succeeded, failed, was cancelled or is pending, and the end of a restore. Each purchase callback
 * receives one MRGSBankPurchaseResult.
 */
package games.my.mrgs.billing;

import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;

/**
 * Set by the app with {@link MRGSBilling#setDelegate(MRGSBillingDelegate)} to receive the results
 * of the billing.
 */
public interface MRGSBillingDelegate {
	void onReceiveProductsResponse(MRGSBankProductsResponse response);

	/**
	 * This receives the error form of a response; one built by
	 * BankProductsResponse.newInstance(MRGSError) has empty lists.
	 */
	void onReceiveProductsError(MRGSBankProductsResponse response);

	void onReceiveSuccessfulPurchase(MRGSBankPurchaseResult result);

	void onReceiveFailedPurchase(MRGSBankPurchaseResult result);

	void onReceiveCancelledPurchase(MRGSBankPurchaseResult result);

	/**
	 * A pending purchase is reported apart from successful and failed ones.
	 */
	void onReceivePendingPurchase(MRGSBankPurchaseResult result);

	/**
	 * This takes no arguments; the restored purchases themselves come through the purchase
	 * callbacks.
	 */
	void onTransactionsRestoreCompleted();
}
