/*
 * Bundles one purchase request with its user id and product, exposing the request's optional
 * developer payload as a nullable string.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.billing.MRGSBillingEntities
import games.my.mrgs.billing.MRGSBillingProduct

class PurchaseContext(
    val userId: String,
    val product: MRGSBillingProduct,
    val originalRequest: MRGSBillingEntities.MRGSBankPurchaseRequest
) {
    val developerPayload: String? = originalRequest.developerPayload.orElse(null)
}
