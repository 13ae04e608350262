/*
 * Turns a Collector result into GoogleBillingService calls: a failure is passed on unchanged, and
 * a success reports the loaded details along with the requested ids that came back without
 * details.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.MRGSError
import games.my.mrgs.utils.MRGSPair
import java.util.LinkedList

internal class DetailsCallback(
  private val listener: GoogleBillingService,
  private val products: Set<MRGSPair<String, String>>
) : Collector.ResultCallback {

  override fun onFailed(error: MRGSError) {
    listener.onProductsLoadingFailed(error)
  }

  override fun onSuccess(result: Any?) {
    // The cast expects the list of BillingProductWrapper that ProductDetailsCollector delivers.
    val details = result as List<BillingProductWrapper>

    val productIds = HashSet<String>()
    for (wrapper in details) {
      val productId = wrapper.productDetails.productId
      productIds.add(productId)
    }

    // For example, requesting a, b and c and receiving details for a and c gives missing = [b].
    val missing = LinkedList<String?>()
    for (pair in products) {
      if (!productIds.contains(pair.first)) {
        missing.add(pair.first)
      }
    }

    listener.onProductsLoaded(details, missing)
  }
}
