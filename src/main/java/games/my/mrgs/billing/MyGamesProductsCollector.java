/*
 * Collects product details for one request through the MyGames billing connection. The constructor
 * records each id's type and queues all ids as a single batch, or none if the request is empty.
 * collect stores the callback and either submits a CollectTask for the pending batch on the
 * connection's executor service or, with nothing pending, reports the products gathered so far.
 * Results come back through handleSkuDetailsResult, which builds products, records the store title
 * on the owner, and reports success or a failure with code 1.
 */
package games.my.mrgs.billing;

import com.android.billingclient.api.BillingClient;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.internal.BillingConnection;
import games.my.mrgs.billing.internal.BillingResponse;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.billing.internal.CollectTask;
import games.my.mrgs.billing.internal.JsonProduct;
import games.my.mrgs.billing.internal.MyGamesBillingProduct;
import games.my.mrgs.billing.internal.ProductBatch;
import games.my.mrgs.billing.internal.BillingExecutor;
import games.my.mrgs.utils.MRGSPair;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public final class MyGamesProductsCollector implements Collector {

    public final BillingConnection connection;
    /**
     * Replaced on each collect call; handleSkuDetailsResult reports through whichever callback was
     * stored last.
     */
    public Collector.ResultCallback callback;

    public final MyGamesBillingImpl owner;

    public final TreeMap<String, String> skuTypes;
    public final LinkedList<List<String>> pendingBatches;

    public final ArrayList<BillingProduct> products;

    public MyGamesProductsCollector(MyGamesBillingImpl owner,
                                    BillingConnection connection,
                                    MRGSBillingEntities.MRGSBankProductsRequest request) {
        this.owner = owner;
        this.skuTypes = new TreeMap<>();
        this.pendingBatches = new LinkedList<>();

        this.connection = connection;
        this.products = new ArrayList<>(request.getItems().size());

        final ArrayList<String> productIds = new ArrayList<>();
        for (MRGSPair<String, String> pair : request.getItems()) {
            this.skuTypes.put(pair.first, pair.second);
            productIds.add(pair.first);
        }
        // An empty request queues no batch, so collect reports an empty product list straight
        // away.
        if (productIds.size() > 0) {
            pendingBatches.add(productIds);
        }
    }

    @Override
    public final void collect(Collector.ResultCallback callback) {
        this.callback = callback;
        final List<String> nextBatch = pendingBatches.poll();
        if (nextBatch != null) {
            final ArrayList<String> skus = new ArrayList<>(nextBatch);
            final String appId = MRGSApplication.getInstance().getAppId();
            // The app id is checked before any task is submitted; a null or empty id throws from
            // collect instead of reaching the callback.
            if (appId == null || appId.length() == 0) {
                throw new IllegalArgumentException("Application id cannot be null or empty");
            }
            final ProductBatch batch = new ProductBatch(skus, appId);
            final BillingExecutor billingExecutor = connection.executor;
            billingExecutor.executorService.execute(new CollectTask(billingExecutor, batch, this));
        } else {
            callback.onSuccess(products);
        }
    }

    public final void handleSkuDetailsResult(BillingResponse response, String storeTitle, ArrayList<JsonProduct> productList) {
        // Any code other than OK is treated as a failure, and no products are added.
        if (response.code == BillingClient.BillingResponseCode.OK) {
            // An OK response with a null list still reports success, with whatever products were
            // already collected.
            if (productList != null) {
                for (JsonProduct item : productList) {
                    BillingProduct product = new MyGamesBillingProduct(item);
                    // The type is looked up by the productId field of the product JSON, so an id
                    // that was not requested gets a null type.
                    product.type = skuTypes.get(item.json.optString("productId"));
                    products.add(product);
                }
            }
            MRGSLog.d("Loading skuDetails OK. Result: title - " + storeTitle + " products - " + productList);
            // The store title is set on the owner before the callback runs, so the callback can
            // already see it.
            owner.storeTitleKey = storeTitle;
            callback.onSuccess(products);
        } else {
            String errorMessage = "Error loading skuDetails. Response code: " + response.code;
            MRGSLog.error(errorMessage);
            callback.onFailed(MRGSBillingError.MyGamesBillingError(1, errorMessage));
        }
    }
}
