/*
 * A products response with two forms: an error with empty lists, or the loaded products and
 * invalid ids with a null error. A caller tells them apart by whether getError() is null.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class BankProductsResponse extends MRGSBankProductsResponse {
	/**
	 * Never null in either form: the error form holds empty lists and the success form holds
	 * copies.
	 */
	private final List<MRGSBillingProduct> products;
	private final List<String> invalidProductIds;
	private final MRGSError error;

	private BankProductsResponse(List<MRGSBillingProduct> products, List<String> invalidProductIds, MRGSError error) {
		this.products = products;
		this.invalidProductIds = invalidProductIds;
		this.error = error;
	}

	/**
	 * The products could not be loaded: no products, no invalid ids, only the error.
	 */
	public static BankProductsResponse newInstance(MRGSError error) {
		// The shared empty lists reject changes, so adding to them throws
		// UnsupportedOperationException.
		return new BankProductsResponse(Collections.<MRGSBillingProduct>emptyList(), Collections.<String>emptyList(), error);
	}

	/**
	 * @param products          the products that the store returned.
	 * @param invalidProductIds the requested product ids that the store did not return.
	 */
	public static BankProductsResponse newInstance(List<? extends MRGSBillingProduct> products, Collection<String> invalidProductIds) {
		// Both collections are copied into new ArrayLists, so later changes to the passed
		// collections do not reach this response. A null error marks success, and a null argument
		// throws NullPointerException.
		return new BankProductsResponse(new ArrayList<MRGSBillingProduct>(products), new ArrayList<>(invalidProductIds), null);
	}

	@Override
	public List<MRGSBillingProduct> getProducts() {
		// The stored list itself is returned, not a copy.
		return products;
	}

	@Override
	public List<String> getInvalidProductIds() {
		return invalidProductIds;
	}

	@Override
	public MRGSError getError() {
		return error;
	}
}
