/*
 * Loads Huawei IAP product info for a products request. The constructor only groups the requested
 * ids by declared type and queues them as batches of at most 350 ids, so queryNextBatch must be
 * called once to start. Batches are then requested one at a time: each success adds the returned
 * products and calls queryNextBatch for the next one. When the queue is empty, the products are
 * stored in context.billing.loadedProducts and a response with the ids not found is posted. A
 * failure posts an error response and requests no further batches.
 */
package games.my.mrgs.billing;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.internal.HuaweiBillingProduct;
import games.my.mrgs.utils.MRGSPair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public final class HuaweiProductsLoader implements OnSuccessListener, OnFailureListener {

    /**
     * Maps each requested id to its declared type string; if an id appears twice, the later type
     * wins.
     */
    public final TreeMap<String, String> skuTypes;
    /**
     * FIFO queue of (Huawei price type, product ids) batches, consumed by queryNextBatch.
     */
    public final LinkedList<MRGSPair<Integer, List<String>>> pendingRequests;

    public final IapClient iapClient;
    public final HuaweiProductsContext context;

    /**
     * Accumulates products across all batches until the queue is drained.
     */
    public final ArrayList<BillingProduct> products;

    public HuaweiProductsLoader(MRGSBillingEntities.MRGSBankProductsRequest request, IapClient iapClient, HuaweiProductsContext context) {
        skuTypes = new TreeMap<>();
        pendingRequests = new LinkedList<>();

        this.iapClient = iapClient;
        this.context = context;

        products = new ArrayList<>(request.getItems().size());

        final ArrayList<String> consumables = new ArrayList<>();
        final ArrayList<String> nonConsumables = new ArrayList<>();
        final ArrayList<String> subscriptions = new ArrayList<>();

        // Ids with an unrecognised type are logged and kept in skuTypes but are put in no batch,
        // so they are never fetched.
        for (MRGSPair<String, String> product : request.getItems()) {
            skuTypes.put(product.first, product.second);
            switch (product.second) {
                case "cons":
                    consumables.add(product.first);
                    break;
                case "noncons":
                    nonConsumables.add(product.first);
                    break;
                case "subs":
                    subscriptions.add(product.first);
                    break;
                default:
                    MRGSLog.d("l unknown product type: " + product.first);
                    break;
            }
        }
        // Empty groups are skipped so no request with zero ids is queued; batches run as
        // consumables, then non-consumables, then subscriptions.
        if (!consumables.isEmpty()) {
            enqueueBatches(IapClient.PriceType.IN_APP_CONSUMABLE, consumables);
        }
        if (!nonConsumables.isEmpty()) {
            enqueueBatches(IapClient.PriceType.IN_APP_NONCONSUMABLE, nonConsumables);
        }
        if (!subscriptions.isEmpty()) {
            enqueueBatches(IapClient.PriceType.IN_APP_SUBSCRIPTION, subscriptions);
        }
    }

    // Splits the product ids into requests of at most 350 ids each.
    public final void enqueueBatches(int priceType, ArrayList<String> productIds) {
        int startIndex = 0;
        while (startIndex < productIds.size()) {
            // Example with 800 ids: batches cover [0,350), [350,700) and [700,800), the last cut
            // short by Math.min.
            final int endIndex = startIndex + 350;
            pendingRequests.add(new MRGSPair<>(priceType, productIds.subList(startIndex, Math.min(endIndex, productIds.size()))));
            startIndex = endIndex;
        }
    }

    @Override
    public final void onFailure(Exception e) {
        MRGSLog.error("Error loading skuDetails. Response message: " + e.getMessage());
        // Every failure is reported with code 1 and the exception message, whichever batch failed.
        final MRGSError error = MRGSBillingError.HuaweiError(1, e.getMessage());
        context.billing.postProductsError(BankProductsResponse.newInstance(error));
    }

    @Override
    public final void onSuccess(Object data) {
        ProductInfoResult result = (ProductInfoResult) data;
        // A null result adds nothing but still moves on to the next batch.
        if (result != null) {
            for (ProductInfo product : result.getProductInfoList()) {
                BillingProduct item = new HuaweiBillingProduct(product);
                // Type comes from the returned id; an id that was not requested gets a null type.
                item.type = skuTypes.get(product.getProductId());
                products.add(item);
            }
        }
        queryNextBatch();
    }

    public final void queryNextBatch() {
        // poll returns null once every batch has been answered, which switches to the finishing
        // branch.
        MRGSPair<Integer, List<String>> request = pendingRequests.poll();
        if (request == null) {
            for (BillingProduct product : products) {
                final HuaweiBilling billing = context.billing;
                MRGSLog.function();
                MRGSLog.d("add item sku: " + product.getSku() + "; item: " + product);
                // The cast holds because onSuccess adds only HuaweiBillingProduct instances; a
                // repeated SKU replaces the earlier entry.
                billing.loadedProducts.put(product.getSku(), (HuaweiBillingProduct) product);
                MRGSLog.d("size: " + billing.loadedProducts.size());
            }
            final LinkedList<String> missing = new LinkedList<>();
            final HashSet<String> names = new HashSet<>();
            for (BillingProduct product : products) {
                names.add(product.getSku());
            }
            // Example: request a, b, c with only a and c returned gives missing [b].
            for (MRGSPair<String, String> item : context.request.getItems()) {
                if (!names.contains(item.first)) {
                    missing.add(item.first);
                }
            }
            final BankProductsResponse response = BankProductsResponse.newInstance(products, missing);
            context.billing.postProductsResponse(response);
        } else {
            ProductInfoReq req = new ProductInfoReq();
            req.setPriceType(request.first);
            req.setProductIds(request.second);
            Task<ProductInfoResult> task = iapClient.obtainProductInfo(req);
            // Registering this object for both outcomes keeps the chain going: success fetches the
            // next batch, and failure ends the chain.
            task.addOnSuccessListener(this);
            task.addOnFailureListener(this);
        }
    }
}
