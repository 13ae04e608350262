/*
 * Wraps a Play Billing purchase and its optional developer payload as a BaseTransaction.
 */
package games.my.mrgs.billing.internal

import com.android.billingclient.api.Purchase

class GooglePlayTransaction(
    val purchase: Purchase,
    val developerPayload: String?
) : BaseTransaction() {
    override val transactionId: String
        get() {
            val orderId = purchase.orderId
            // When the order ID is null or empty, the purchase token serves as the transaction ID
            // instead.
            if (orderId.isNullOrEmpty()) {
                return purchase.purchaseToken
            }
            return orderId
        }

    override fun toString(): String {
        return "MRGSBillingTransaction(purchase=$purchase, developerPayload=$developerPayload)"
    }
}
