/*
 * Pairs a HuaweiBilling with the products request it serves, so both travel together through an
 * asynchronous products query. Both references are final and public.
 */
package games.my.mrgs.billing;

import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;

/**
 * Holds the HuaweiBilling that receives the results and the original request, used to list missing
 * SKUs.
 */
public final class HuaweiProductsContext {
	public final HuaweiBilling billing;
	public final MRGSBankProductsRequest request;

	public HuaweiProductsContext(HuaweiBilling billing, MRGSBankProductsRequest request) {
		this.billing = billing;
		this.request = request;
	}
}
