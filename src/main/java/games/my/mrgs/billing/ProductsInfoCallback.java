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
	public final FacebookCloudBilling loader;
	public final MRGSBankProductsRequest request;

	public ProductsInfoCallback(FacebookCloudBilling loader, MRGSBankProductsRequest request) {
		this.loader = loader;
		this.request = request;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onSuccess(Object object) {
		// The collector must pass a List of JsonBillingProduct. Any other type throws
		// ClassCastException at the loop.
		List<JsonBillingProduct> products = (List<JsonBillingProduct>) object;
		// Products are collected before the response is sent, so the loader already holds them
		// when its delegate is notified.
		for (JsonBillingProduct item : products) {
			loader.collectProduct(item);
		}

		List<String> skuError = new LinkedList<>();
		Set<String> searchSet = new HashSet<>();
		for (JsonBillingProduct skuDetails : products) {
			searchSet.add(skuDetails.getSku());
		}
		// Example: requesting a, b and c when the store returns a and c gives skuError [b]. A SKU
		// requested twice is listed twice.
		for (MRGSPair<String, String> item : request.getItems()) {
			if (!searchSet.contains(item.first)) {
				skuError.add(item.first);
			}
		}

		BankProductsResponse response = BankProductsResponse.newInstance(products, skuError);
		loader.notifyProductsResponse(response);
	}

	@Override
	public void onFailed(MRGSError error) {
		BankProductsResponse response = BankProductsResponse.newInstance(error);
		loader.notifyProductsError(response);
	}
}
