/*
 * Gathers owned purchases across the given product types by querying one type at a time and
 * passing the combined list to callback once the queue is empty. Callers set callback and then
 * call queryNext to start. A type whose query fails is logged and skipped, so the list can be
 * partial instead of ending in an error.
 */
package games.my.mrgs.billing.internal

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import games.my.mrgs.MRGSLog
import games.my.mrgs.utils.optional.Consumer
import java.util.LinkedList
import java.util.Queue

internal class PurchaseRestorer(
  private val client: BillingClient,
  productTypes: List<String>
) {
  private val purchases: MutableList<Purchase> = ArrayList<Purchase>()
  private val productTypes: Queue<String> = LinkedList<String>(productTypes)

  var callback: Consumer<List<Purchase>>? = null

  fun queryNext() {
    val productType: String? = productTypes.poll()
    if (productType != null) {
      val params = QueryPurchasesParams.newBuilder()
        .setProductType(productType)
        .build()
      client.queryPurchasesAsync(params, this::onPurchasesResult)
    } else {
      // With no product types this fires at once with an empty list; if callback is still null,
      // the result is dropped.
      callback?.accept(purchases)
    }
  }

  private fun onPurchasesResult(result: BillingResult, list: MutableList<Purchase>) {
    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      purchases.addAll(list)
    } else {
      MRGSLog.d("MRGSBillingCollector restoreTransaction, failed cause: " + result)
    }
    queryNext()
  }
}
