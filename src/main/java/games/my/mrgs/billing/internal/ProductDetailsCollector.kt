/*
 * Loads Play product details for a set of (productId, type) pairs by splitting them into an INAPP
 * query and a SUBS query, each added only if non-empty, and running those queries one after
 * another. collect stores the callback and starts the chain. Each OK response appends wrapped
 * details and starts the next query, and an empty queue delivers the collected list. The first
 * failed response reports an error and ends the chain, and details gathered up to then are not
 * delivered.
 */
package games.my.mrgs.billing.internal

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import games.my.mrgs.MRGSLog
import games.my.mrgs.billing.MRGSBillingError
import games.my.mrgs.utils.MRGSPair
import java.util.LinkedList
import java.util.Queue
import java.util.TreeMap

internal class ProductDetailsCollector(private val client: BillingClient, products: Set<MRGSPair<String, String>>) : Collector {

  private var callback: Collector.ResultCallback? = null

  /**
   * Maps each id to the type string the caller passed; if an id appears twice with different
   * types, the last one kept wins.
   */
  private val productTypes = TreeMap<String, String>()
  private val details: MutableList<BillingProductWrapper>
  private val queue: Queue<MRGSPair<String, List<QueryProductDetailsParams.Product>>>

  init {
    details = ArrayList(products.size)
    queue = LinkedList()

    val inapps: MutableList<QueryProductDetailsParams.Product> = ArrayList()
    val subscriptions: MutableList<QueryProductDetailsParams.Product> = ArrayList()
    for (product in products) {
      productTypes[product.first] = product.second

      val builder = QueryProductDetailsParams.Product.newBuilder()
        .setProductId(product.first)

      // Any type other than SUBS is queried as INAPP, for example an empty or unknown type string.
      if (BillingClient.ProductType.SUBS == product.second) {
        builder.setProductType(BillingClient.ProductType.SUBS)
        subscriptions.add(builder.build())
      } else {
        builder.setProductType(BillingClient.ProductType.INAPP)
        inapps.add(builder.build())
      }
    }

    // With no products the queue stays empty, so collect reports success at once with an empty
    // list.
    if (inapps.size > 0) {
      queue.add(MRGSPair(BillingClient.ProductType.INAPP, inapps))
    }

    if (subscriptions.size > 0) {
      queue.add(MRGSPair(BillingClient.ProductType.SUBS, subscriptions))
    }
  }

  private fun queryNext() {
    val pair = queue.poll()
    if (pair != null) {
      val params = QueryProductDetailsParams.newBuilder()
        .setProductList(pair.second)
        .build()

      client.queryProductDetailsAsync(params, this::onDetailsResult)
    } else {
      callback?.onSuccess(details)
    }
  }

  override fun collect(callback: Collector.ResultCallback) {
    this.callback = callback
    queryNext()
  }

  private fun onDetailsResult(result: BillingResult, list: MutableList<ProductDetails>) {
    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
      for (detail in list) {
        // Tags each result with the caller's original type string, so an id requested with an
        // unknown type is queried as INAPP but wrapped with that unknown string.
        val productType: String = productTypes[detail.getProductId()]!!
        details.add(BillingProductWrapper(detail, productType))
      }

      queryNext()
    } else {
      MRGSLog.d("MRGSBillingCollector Load products failed: $result")

      val code = result.responseCode
      val debugMessage = result.debugMessage
      // Uses Play's debug message when it has one; otherwise the message includes the numeric
      // response code.
      val errorMessage = if (debugMessage.isNotEmpty()) debugMessage else "Error loading skuDetails. Response code: $code"
      val error = MRGSBillingError.google(code, errorMessage)

      callback?.onFailed(error)
    }
  }
}
