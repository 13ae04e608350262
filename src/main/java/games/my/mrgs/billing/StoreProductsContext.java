package games.my.mrgs.billing;

import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;

/**
 * Holds the GoogleBilling that receives the results and the original request, used to list missing
 * SKUs.
 */
public final class StoreProductsContext {
	public final GoogleBilling catalog;
	public final MRGSBankProductsRequest request;

	public StoreProductsContext(GoogleBilling catalog, MRGSBankProductsRequest request) {
		this.catalog = catalog;
		this.request = request;
	}
}
