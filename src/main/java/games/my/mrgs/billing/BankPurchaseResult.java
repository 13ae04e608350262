/*
 * The outcome of a purchase as handed to the delegate. All six constructors lead to the first.
 * Three take the sku explicitly and three take it from the product, and each group of three offers
 * a transaction with an error, an error alone, or a transaction alone. The sku, product, payload
 * and error are public mutable fields; only the transaction is fixed when the result is built.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankTransaction;

/**
 * A purchase result as the backends build it. The forms without a sku take it from the product
 * ("" without a product).
 */
public final class BankPurchaseResult extends MRGSBankPurchaseResult {
	public String productIdentifier;
	public MRGSBillingProduct purchaseItem;
	public String developerPayload;
	public MRGSError error;
	private final MRGSBankTransaction transaction;

	public BankPurchaseResult(String sku, MRGSBillingProduct product, MRGSBankTransaction transaction, MRGSError error, String developerPayload) {
		this.productIdentifier = sku;
		this.purchaseItem = product;
		this.transaction = transaction;
		this.error = error;
		this.developerPayload = developerPayload;
	}

	public BankPurchaseResult(String sku, MRGSBillingProduct product, MRGSError error, String developerPayload) {
		// This is the error form, with no transaction.
		this(sku, product, null, error, developerPayload);
	}

	public BankPurchaseResult(String sku, MRGSBillingProduct product, MRGSBankTransaction transaction, String developerPayload) {
		// This is the success form, with a null error.
		this(sku, product, transaction, null, developerPayload);
	}

	public BankPurchaseResult(MRGSBillingProduct product, MRGSBankTransaction transaction, MRGSError error, String developerPayload) {
		// A product with sku gem_pack gives productIdentifier gem_pack. A null product gives ""
		// rather than null, but a product whose sku is null still gives null.
		this(product != null ? product.getSku() : "", product, transaction, error, developerPayload);
	}

	public BankPurchaseResult(MRGSBillingProduct product, MRGSError error, String developerPayload) {
		this(product, null, error, developerPayload);
	}

	public BankPurchaseResult(MRGSBillingProduct product, MRGSBankTransaction transaction, String developerPayload) {
		this(product, transaction, null, developerPayload);
	}

	@Override
	public String getProductId() {
		// This reads the public field, so a later write to productIdentifier shows up here.
		return productIdentifier;
	}

	@Override
	public MRGSBankTransaction getTransaction() {
		return transaction;
	}

	@Override
	public String getDeveloperPayload() {
		return developerPayload;
	}

	@Override
	public MRGSError getError() {
		return error;
	}
}
