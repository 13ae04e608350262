/*
 * Takes the collector's outcome for one products request and hands it to MyGamesBillingImpl. On
 * success it stores each product in owner.products by SKU, then delivers a response with the
 * products and the requested ids that came back with no product. On failure it wraps the error in
 * a response and delivers that instead.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.utils.MRGSPair;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public final class ProductsCollectCallback implements Collector.ResultCallback {

    public final MyGamesBillingImpl owner;
    public final MRGSBillingEntities.MRGSBankProductsRequest request;

    public ProductsCollectCallback(MyGamesBillingImpl owner, MRGSBillingEntities.MRGSBankProductsRequest request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public final void onSuccess(Object result) {
        // The unchecked cast relies on the collector passing a list of BillingProduct, as
        // MyGamesProductsCollector does.
        @SuppressWarnings("unchecked")
        final List<BillingProduct> productList = (List<BillingProduct>) result;
        for (BillingProduct product : productList) {
            MRGSLog.function();
            MRGSLog.d("add item sku: " + product.getSku() + "; item: " + product);
            // A product with a SKU already present replaces the stored entry.
            owner.products.put(product.getSku(), product);
            MRGSLog.d("size: " + owner.products.size());
        }

        final List<String> missing = getMissingProducts(productList);
        final BankProductsResponse response = BankProductsResponse.newInstance(productList, missing);
        owner.deliverProductsResponse(response);
    }

    @Override
    public final void onFailed(MRGSError error) {
        final BankProductsResponse response = BankProductsResponse.newInstance(error);
        owner.deliverProductsError(response);
    }

    /**
     * Example: request a, b, c with products a and c gives [b]; an id listed twice in the request
     * and not returned appears twice.
     */
    private List<String> getMissingProducts(List<BillingProduct> productList) {
        final LinkedList<String> missing = new LinkedList<>();
        final HashSet<String> names = new HashSet<>();
        for (BillingProduct product : productList) {
            names.add(product.getSku());
        }
        for (MRGSPair<String, String> item : request.getItems()) {
            if (!names.contains(item.first)) {
                missing.add(item.first);
            }
        }
        return missing;
    }
}
