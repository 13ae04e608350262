/*
 * Acts as the result callback of a product lookup: a failure goes straight to the billing's error
 * notifier, while a success fills the billing's cache before building a single response.
 */
package games.my.mrgs.billing

import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.billing.internal.Collector
import games.my.mrgs.billing.internal.GaaBillingProduct

import java.util.LinkedList

/**
 * Merges the store results into the billing's product cache, then reports any requested ids that
 * the store did not return.
 */
internal class BankProductsCallback(
    private val billing: OneStoreBilling,
    private val request: MRGSBillingEntities.MRGSBankProductsRequest
) : Collector.ResultCallback {

    override fun onFailed(error: MRGSError) {
        billing.notifyProductsError(BankProductsResponse.newInstance(error))
    }

    override fun onSuccess(resultProductList: Any) {
        val products = resultProductList as List<GaaBillingProduct>
        val invalid = LinkedList<String>()
        val valid = HashSet<String>()
        for (product in products) {
            with(billing) {
                MRGSLog.function()
                MRGSLog.d("add item sku: ${product.sku}; item: $product")
                // A later product with the same sku overwrites the earlier entry in the shared
                // map.
                this.products[product.sku] = product
                MRGSLog.d("size: ${this.products.size}")
            }
            valid.add(product.sku)
        }

        // Request ids are matched on the first element of each item; e.g. request ids a, b, c with
        // the store returning a and c yields the invalid list [b], and an id repeated in the
        // request is listed once per occurrence.
        for (product in request.items) {
            if (!valid.contains(product.first)) {
                invalid.add(product.first)
            }
        }
        billing.notifyProductsResponse(BankProductsResponse.newInstance(products, invalid))
    }
}
