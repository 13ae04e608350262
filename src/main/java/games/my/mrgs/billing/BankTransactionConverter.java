/*
 * Builds a BankTransaction from a product's transaction id and raw purchase info, but only for
 * BillingProduct instances; any other product, or null, gives null.
 */
package games.my.mrgs.billing;

public abstract class BankTransactionConverter {
	public static BankTransaction toBankTransaction(MRGSBillingProduct product) {
		if (product instanceof BillingProduct) {
			BillingProduct mrgsProduct = (BillingProduct) product;
			BankTransaction bankTransaction = new BankTransaction();
			bankTransaction.setTransactionId(mrgsProduct.transactionId);
			bankTransaction.setRawPurchaseResult(mrgsProduct.rawPurchaseInfo);
			return bankTransaction;
		}

		return null;
	}
}
