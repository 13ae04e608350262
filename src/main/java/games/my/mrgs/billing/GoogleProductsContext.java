/*
 * Pairs a GoogleBilling with the products request it serves, so both travel together through an
 * asynchronous products query. Both references are final and public.
 */
package games.my.mrgs.billing;

import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;

/**
 * Holds the GoogleBilling that receives the results and the original request, used to list missing
 * SKUs.
 */
public final class GoogleProductsContext {
	public final GoogleBilling billing;
	public final MRGSBankProductsRequest request;

	public GoogleProductsContext(GoogleBilling billing, MRGSBankProductsRequest request) {
		this.billing = billing;
		this.request = request;
	}
}
