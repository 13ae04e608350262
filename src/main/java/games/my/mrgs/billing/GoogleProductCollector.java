/*
 * Loads Google Play product details for a products request in up to two asynchronous batches,
 * in-app SKUs first and subscriptions second. The constructor sorts the request into those
 * batches, and queryNextBatch sends the next one with this object as listener. Each successful
 * response adds its products and calls queryNextBatch again. When the queue is empty, the products
 * are handed to the billing and a response listing requested but unreturned SKUs is sent. The
 * first failed batch sends an error instead and ends the chain. Nothing starts until
 * queryNextBatch is first called.
 */
package games.my.mrgs.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.internal.CachedProduct;
import games.my.mrgs.utils.MRGSPair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public final class GoogleProductCollector implements SkuDetailsResponseListener {
	public final TreeMap<String, String> skuTypes = new TreeMap<>();
	/**
	 * Each entry pairs a SKU type with its SKU list; entries are polled from the head, so batches
	 * run in insertion order.
	 */
	public final LinkedList<MRGSPair<String, List<String>>> pendingQueries = new LinkedList<>();
	public final GoogleProductsContext context;
	public final BillingClient billingClient;
	public final ArrayList<CachedProduct> products;

	public GoogleProductCollector(MRGSBankProductsRequest request, BillingClient billingClient, GoogleProductsContext context) {
		this.billingClient = billingClient;
		this.context = context;
		products = new ArrayList<>(request.getItems().size());
		List<String> inApps = new ArrayList<>();
		List<String> subscriptions = new ArrayList<>();
		for (MRGSPair<String, String> item : request.getItems()) {
			skuTypes.put(item.first, item.second);
			// Any type other than SUBS, including null, is queried as INAPP. Example: a as inapp,
			// b as subs and c with no type give an INAPP batch [a, c] followed by a SUBS batch
			// [b].
			if (BillingClient.SkuType.SUBS.equals(item.second)) {
				subscriptions.add(item.first);
			} else {
				inApps.add(item.first);
			}
		}

		// Empty groups are not queued, so for an empty request the first queryNextBatch sends an
		// empty response at once.
		if (inApps.size() > 0) {
			pendingQueries.add(new MRGSPair<>(BillingClient.SkuType.INAPP, inApps));
		}

		if (subscriptions.size() > 0) {
			pendingQueries.add(new MRGSPair<>(BillingClient.SkuType.SUBS, subscriptions));
		}
	}

	public void queryNextBatch() {
		MRGSPair<String, List<String>> query = pendingQueries.poll();
		if (query != null) {
			SkuDetailsParams.Builder requestSkuDetails = SkuDetailsParams.newBuilder();
			requestSkuDetails.setSkusList(query.second).setType(query.first);
			billingClient.querySkuDetailsAsync(requestSkuDetails.build(), this);
		} else {
			// Products are collected into the billing before the response is sent, so the billing
			// already holds them when it is notified.
			for (CachedProduct product : products) {
				context.billing.collectProduct(product);
			}

			// SKUs that were requested but not returned by the store
			List<String> missingSkus = new LinkedList<>();
			Set<String> returnedSkus = new HashSet<>();
			for (CachedProduct product : products) {
				returnedSkus.add(product.getSku());
			}
			// Missing SKUs are checked against context.request, in request order; with the example
			// batches, if the store returns a and b, missingSkus is [c].
			for (MRGSPair<String, String> item : context.request.getItems()) {
				if (!returnedSkus.contains(item.first)) {
					missingSkus.add(item.first);
				}
			}

			BankProductsResponse response = BankProductsResponse.newInstance(products, missingSkus);
			context.billing.notifyProductsResponse(response);
		}
	}

	@Override
	public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
		// Products from an earlier successful batch stay in the list after a later failure, but
		// they are neither collected nor included in the error response.
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			for (SkuDetails skuDetails : skuDetailsList) {
				CachedProduct product = new CachedProduct(skuDetails);
				product.type = skuTypes.get(skuDetails.getSku());
				products.add(product);
			}

			queryNextBatch();
		} else {
			String errorMessage = "Error loading skuDetails. Response code: " + billingResult.getResponseCode();
			MRGSLog.error(errorMessage);
			// The error code is always 1; the store's response code appears only in the message.
			MRGSError error = MRGSBillingError.GoogleBillingError(1, errorMessage);
			BankProductsResponse response = BankProductsResponse.newInstance(error);
			context.billing.notifyProductsError(response);
		}
	}
}
