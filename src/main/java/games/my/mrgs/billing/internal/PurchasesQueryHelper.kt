/*
 * Chains asynchronous purchase queries over a queue of product types on a PurchaseClient,
 * gathering every successful page into one shared list. Each step polls one type. The result
 * handler then either recurses for the next type or reports the combined list once the queue is
 * empty, so both the queue and the list are changed in place.
 */
package games.my.mrgs.billing.internal

import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.PurchaseClient
import com.gaa.sdk.iap.PurchaseData
import com.gaa.sdk.iap.QueryPurchasesListener

import java.util.Queue

object PurchasesQueryHelper {
    // Queries the product types one after another and reports all collected purchases once the queue is drained.
    fun queryAllPurchases(
        remainingTypes: Queue<String>, client: PurchaseClient, callback: QueryPurchasesListener,
        allPurchases: MutableList<PurchaseData>
    ) {
        val type = remainingTypes.poll()
        client.queryPurchasesAsync(type) { iapResult: IapResult, purchases: List<PurchaseData>? ->
            onPurchasesPage(
                callback, allPurchases, remainingTypes, client, iapResult, purchases
            )
        }
    }

    private fun onPurchasesPage(
        callback: QueryPurchasesListener, allPurchases: MutableList<PurchaseData>,
        remainingTypes: Queue<String>, client: PurchaseClient, iapResult: IapResult,
        purchases: List<PurchaseData>?
    ) {
        // A failure stops the chain and reports only that query's result; purchases gathered from
        // earlier types are not passed on.
        if (iapResult.isFailure) {
            callback.onPurchasesResponse(iapResult, purchases)
            return
        }
        allPurchases.addAll(purchases!!)
        if (remainingTypes.isEmpty()) {
            callback.onPurchasesResponse(iapResult, allPurchases)
        } else {
            queryAllPurchases(remainingTypes, client, callback, allPurchases)
        }
    }
}
