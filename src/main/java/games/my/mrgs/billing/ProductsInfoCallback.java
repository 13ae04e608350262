package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.billing.internal.JsonBillingProduct;
import games.my.mrgs.utils.MRGSPair;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Receives catalog results for a FacebookCloudBilling load and works out which requested SKUs the
 * store did not return.
 */
public final class ProductsInfoCallback implements Collector.ResultCallback {
	public final FacebookCloudBilling billing;
	public final MRGSBankProductsRequest request;

	public ProductsInfoCallback(FacebookCloudBilling billing, MRGSBankProductsRequest request) {
		this.billing = billing;
		this.request = request;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onSuccess(Object object) {
		// The collector must pass a List of JsonBillingProduct. Any other type throws
		// ClassCastException at the loop.
		List<JsonBillingProduct> products = (List<JsonBillingProduct>) object;
		// Products are collected before the response is sent, so the billing already holds them
		// when its delegate is notified.
		for (JsonBillingProduct item : products) {
			billing.collectProduct(item);
		}

		List<String> missingSkus = new LinkedList<>();
		Set<String> returnedSkus = new HashSet<>();
		for (JsonBillingProduct product : products) {
			returnedSkus.add(product.getSku());
		}
		// Example: requesting a, b and c when the store returns a and c gives missingSkus [b]. A SKU
		// requested twice is listed twice.
		for (MRGSPair<String, String> item : request.getItems()) {
			if (!returnedSkus.contains(item.first)) {
				missingSkus.add(item.first);
			}
		}

		BankProductsResponse response = BankProductsResponse.newInstance(products, missingSkus);
		billing.notifyProductsResponse(response);
	}

	@Override
	public void onFailed(MRGSError error) {
		BankProductsResponse response = BankProductsResponse.newInstance(error);
		billing.notifyProductsError(response);
	}
}
