package games.my.mrgs.billing;

import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;

/**
 * Holds the HuaweiBilling that receives the results and the original request, used to list missing
 * SKUs.
 */
public final class CloudProductsContext {
	public final HuaweiBilling catalog;
	public final MRGSBankProductsRequest request;

	public CloudProductsContext(HuaweiBilling catalog, MRGSBankProductsRequest request) {
		this.catalog = catalog;
		this.request = request;
	}
}
