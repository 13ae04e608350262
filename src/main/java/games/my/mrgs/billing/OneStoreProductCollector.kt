/*
 * Loads product details from the store for one products request and hands them to a Collector
 * callback. The constructor maps each requested id to its type. collect sends the unique ids in
 * one asynchronous query. When the query answers, every returned details object is wrapped
 * together with the type requested for its id. On success the callback gets the accumulated
 * product list; on failure the store's code and message are logged and a OneStoreError is passed
 * on.
 */
package games.my.mrgs.billing

import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.ProductDetailsParams
import com.gaa.sdk.iap.PurchaseClient

import games.my.mrgs.MRGSLog
import games.my.mrgs.billing.internal.Collector
import games.my.mrgs.billing.internal.GaaBillingProduct

class OneStoreProductCollector(
    private val billingClient: PurchaseClient,
    request: MRGSBillingEntities.MRGSBankProductsRequest
) : Collector {

    /**
     * Duplicate product ids collapse to one entry, and the last type wins; each id is queried
     * only once.
     */
    private val typesByProductId = request.items.associate { it.first to it.second }
    /**
     * The initial capacity is only a size hint; the list grows if the store returns more entries.
     */
    private val products: ArrayList<GaaBillingProduct> = ArrayList(request.items.size)

    override fun collect(callback: Collector.ResultCallback) {

        // The store receives the type map's unique ids, so request order and duplicates are not
        // kept.
        val productIds = typesByProductId.keys.toList()
        // Type "all" fetches every product type in one query, so each product's type comes from
        // the request map, not from the store's answer.
        val productsFilterParams =
            ProductDetailsParams.newBuilder()
                .setProductIdList(
                    productIds
                ).setProductType("all")
                .build()

        billingClient.queryProductDetailsAsync(productsFilterParams) { result, productDetailsList ->
            if (result.isSuccess) {
                for (details in productDetailsList) {
                    val productType = typesByProductId[details.productId]!!
                    val product = GaaBillingProduct(details, productType)
                    products.add(product)
                }
                // The callback receives this field's list itself, not a copy.
                callback.onSuccess(products)
            } else {
                MRGSLog.d("Can't get product details from store: " + result.responseCode + " - " + result.message)
                val error =
                    when (result.responseCode) {
                        // Response code 10 is given its own login message. Every other failure is
                        // reported with code 1 and the store's message.
                        IapResult.RESULT_NEED_LOGIN -> MRGSBillingError.OneStoreError(
                            result.responseCode,
                            "User is not logged in to the ONEstore. Please login to store!"
                        )
                        else ->
                            MRGSBillingError
                                .OneStoreError(
                                    1,
                                    result.message,

                                )
                    }
                callback.onFailed(error)
            }
        }
    }
}
