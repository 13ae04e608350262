/*
 * Loads the Facebook in-app catalog and turns it into BillingProducts for a products request.
 * collect stores the result callback and starts the asynchronous catalog query. The response
 * either reports a Facebook error through onFailed, or parses each catalog entry and hands the
 * whole list to onSuccess. The SKU-to-type map built in the constructor supplies each product's
 * type.
 */
package games.my.mrgs.billing;

import android.content.Context;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.billing.internal.JsonBillingProduct;
import games.my.mrgs.utils.MRGSPair;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FacebookProductCollector implements Collector {
	public final TreeMap<String, String> skuTypes = new TreeMap<>();
	public final ArrayList<BillingProduct> products;
	public final Context context;
	public ResultCallback callback;

	public FacebookProductCollector(Context context, MRGSBankProductsRequest request) {
		this.context = context;
		products = new ArrayList<>(request.getItems().size());
		for (MRGSPair<String, String> item : request.getItems()) {
			skuTypes.put(item.first, item.second);
		}
	}

	@Override
	public void collect(ResultCallback callback) {
		// Must be stored before the query starts, because onCatalogResponse calls it
		// unconditionally; calling queryCatalog directly without collect leaves it null.
		this.callback = callback;
		queryCatalog();
	}

	public void queryCatalog() {
		InAppPurchaseLibrary.getCatalog(context, this::onCatalogResponse);
	}

	public void onCatalogResponse(GraphResponse response) {
		if (response.getError() != null) {
			FacebookRequestError error = response.getError();
			MRGSLog.error("MRGSFacebookCloudBilling.ProductCollector error loading skuDetails. Response message: " + error);
			callback.onFailed(MRGSBillingError.facebook(error.getErrorCode(), error.getErrorMessage()));
		} else {
			JSONArray catalog = response.getJSONArray();
			if (catalog != null) {
				for (int i = 0; i < catalog.length(); i++) {
					try {
						JSONObject skuDetails = catalog.getJSONObject(i);
						BillingProduct product = new JsonBillingProduct(skuDetails);
						// A catalog SKU that was not in the request gets a null type; if the
						// request repeated a SKU, the last type given for it wins.
						product.setType(skuTypes.get(product.getSku()));
						products.add(product);
					} catch (Throwable e) {
						MRGSLog.error("MRGSFacebookCloudBilling.ProductCollector error parse skuDetails: " + e);
					}
				}
			}

			// Also reached when the catalog is null, giving an empty list. products is never
			// cleared, so a second collect on the same instance appends to the earlier results.
			callback.onSuccess(products);
		}
	}
}
