/*
 * Static nested types that the billing exchanges with the app. The two request classes are
 * concrete and built by the app. The response, result and transaction types are abstract, so the
 * backends supply the implementations, e.g. BankProductsResponse, BankPurchaseResult and
 * BankTransaction.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.optional.Optional;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * What the app hands to the billing (product and purchase requests) and what the delegate gets
 * back (products responses, purchase results and their transactions).
 */
public final class MRGSBillingEntities {

	private MRGSBillingEntities() {
	}

	/**
	 * Products to load from the store: product ids with their types ("cons", "noncons", "subs"),
	 * kept in the order they were added.
	 */
	public static final class MRGSBankProductsRequest {
		/**
		 * A LinkedHashSet keeps the order in which items were first added.
		 */
		private final Set<MRGSPair<String, String>> items = new LinkedHashSet<>();

		public MRGSBankProductsRequest() {
		}

		public void add(String sku, String type) {
			// The sku and type are stored as given; the type is not checked against the listed
			// values here.
			items.add(new MRGSPair<>(sku, type));
		}

		/**
		 * Pairs of product id (first) and product type (second), in request order.
		 */
		public Set<MRGSPair<String, String>> getItems() {
			// The live set is returned, so changes made by a caller change this request.
			return items;
		}

		public boolean isEmpty() {
			return items.isEmpty();
		}

		@Override
		public String toString() {
			// For example, add("gems", "cons") then add("sub1", "subs") gives
			// MRGSBankProductsRequest(items=[gems:cons, sub1:subs]); an empty request gives
			// MRGSBankProductsRequest(items=[]).
			StringBuilder builder = new StringBuilder("MRGSBankProductsRequest(items=[");
			String separator = "";
			for (MRGSPair<String, String> item : items) {
				// The separator is empty before the first item and ", " after it, so the list has
				// no leading comma.
				builder.append(separator).append(item.first).append(':').append(item.second);
				separator = ", ";
			}
			return builder.append("])").toString();
		}
	}

	/**
	 * A purchase of one product. A non-empty old subscription id asks the store to change that
	 * subscription into this product. The app sets no promo code, obfuscated ids or quantity on a
	 * request: those stay null, null and 1.
	 */
	public static final class MRGSBankPurchaseRequest {
		private final String productId;
		private final Optional<String> developerPayload;
		/**
		 * Null until setOldSubscriptionId is called; this is the only mutable part of the request.
		 */
		private String oldSubscriptionId;

		public MRGSBankPurchaseRequest(String productId, String developerPayload) {
			this.productId = productId;
			// The payload is wrapped once here, so getDeveloperPayload and hasDeveloperPayload
			// both read the same Optional.
			this.developerPayload = Optional.ofNullable(developerPayload);
		}

		public String getProductId() {
			return productId;
		}

		public Optional<String> getDeveloperPayload() {
			return developerPayload;
		}

		public boolean hasDeveloperPayload() {
			return developerPayload.isPresent();
		}

		public String getPromoCode() {
			return null;
		}

		public String getOldSubscriptionId() {
			return oldSubscriptionId;
		}

		/**
		 * Returns this for chaining, e.g. new MRGSBankPurchaseRequest("sub_gold",
		 * null).setOldSubscriptionId("sub_silver").
		 */
		public MRGSBankPurchaseRequest setOldSubscriptionId(String oldSubscriptionId) {
			this.oldSubscriptionId = oldSubscriptionId;
			return this;
		}

		public String getObfuscatedAccountId() {
			return null;
		}

		public String getObfuscatedProfileId() {
			return null;
		}

		public int getQuantity() {
			return 1;
		}
	}

	/**
	 * The answer to a products request: the loaded products and the requested ids that the store
	 * did not return, or the error that stopped the loading.
	 */
	public abstract static class MRGSBankProductsResponse {
		/**
		 * Loaded products; BankProductsResponse returns an empty list here in its error form.
		 */
		public abstract List<MRGSBillingProduct> getProducts();

		/**
		 * Requested ids that the store did not return.
		 */
		public abstract List<String> getInvalidProductIds();

		public abstract MRGSError getError();
	}

	/**
	 * The outcome of a purchase. The error is set for failed and cancelled purchases.
	 */
	public abstract static class MRGSBankPurchaseResult {
		public abstract String getProductId();

		/**
		 * Null when the result was built without a transaction, as in the error forms of
		 * BankPurchaseResult.
		 */
		public abstract MRGSBankTransaction getTransaction();

		public abstract String getDeveloperPayload();

		public abstract MRGSError getError();
	}

	/**
	 * A store transaction. Usd and sandbox come from the server's validation of the receipt.
	 */
	public abstract static class MRGSBankTransaction {
		public abstract String getTransactionId();

		public abstract String getRawPurchaseResult();

		public abstract String getSignature();

		/**
		 * Milliseconds since the epoch in both BankTransaction factories, or 0 when an Amazon
		 * receipt has no date.
		 */
		public abstract long getOriginalPurchaseTime();

		public abstract int getQuantity();

		/**
		 * 0 until the server's validation sets it.
		 */
		public abstract double getUsd();

		public abstract boolean isSandbox();
	}
}
