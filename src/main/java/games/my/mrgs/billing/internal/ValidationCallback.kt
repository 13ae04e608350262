/*
 * Handles the server's reply to a purchase validation request for one transaction. Each callback
 * first updates the owner's validatingIds, then logs a billing metric. It then either reports a
 * purchase error through the owner or, on a clean reply, switches to the UI thread to consume or
 * acknowledge the purchase.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.billing.BillingMetrics
import games.my.mrgs.billing.MRGSBillingError
import games.my.mrgs.billing.MRGSBillingProduct
import games.my.mrgs.internal.api.Call
import games.my.mrgs.internal.api.Callback
import games.my.mrgs.internal.api.HttpResponse
import games.my.mrgs.utils.MRGSThreadUtil

import java.io.IOException

import org.json.JSONObject

class ValidationCallback(
    private val owner: GoogleBillingBase,
    private val transactionId: String,
    private val product: MRGSBillingProduct,
    private val transaction: BaseTransaction
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        // The transaction id is freed on every outcome so the same purchase can be validated again.
        owner.validatingIds.remove(transactionId)
        BillingMetrics.logUnreachableServerEvent()
        val error = MRGSBillingError.unreachableServer(e.message)
        owner.reportPurchaseError(error, product, transaction)
    }

    override fun onResponse(call: Call, response: HttpResponse) {
        owner.validatingIds.remove(transactionId)

        if (!response.isSuccessful) {
            val body = response.body()
            // A failed status with a null or empty body counts as an unreachable server. A failed
            // status that still has a body falls through and is parsed like a normal reply, so
            // error JSON from the server reaches the validation-failed path.
            if (body?.isEmpty() != false) {
                BillingMetrics.logServerErrorEvent()
                val error = MRGSBillingError.unreachableServer(response.message())
                owner.reportPurchaseError(error, product, transaction)
                return
            }
        }

        try {
            // Any parse failure, including a null body on a successful status through the !!
            // assertion, lands in the catch below and is reported with error code 1.
            val json = JSONObject(response.body()!!)
            val result = ValidationResult(json, false)
            // Success requires both error keys to be absent; e.g. {"errorText":"x"} is reported as
            // validationFailed with the message x from getError.
            if (!json.has("error") && !json.has("errorText")) {
                BillingMetrics.logSuccessfulValidationEvent()
                // Only this branch moves to the UI thread; every error report is made on the
                // thread that delivered the response.
                MRGSThreadUtil.runOnUiThread { handleValidatedPurchase(owner, product, transaction, result) }

            } else {
                BillingMetrics.logFailedValidationEvent()
                val error = MRGSBillingError.validationFailed(result.getError())
                owner.reportPurchaseError(error, product, transaction)

            }
        } catch (e: Exception) {
            BillingMetrics.logFailedValidationEvent()
            val error =
                MRGSBillingError.MRGSBillingError(
                    1,
                    "Couldn't parse server response: " + e.message
                )
            owner.reportPurchaseError(error, product, transaction)

        }
    }

    companion object {
        private fun handleValidatedPurchase(
            owner: GoogleBillingBase,
            product: MRGSBillingProduct,
            transaction: BaseTransaction,
            validationResult: ValidationResult
        ) {
            with(owner as GoogleBillingService) {
                // A product of type "cons" is consumed and any other type is acknowledged. The
                // casts require the owner to be a GoogleBillingService and the product and
                // transaction to be the wrapper and Google Play types, otherwise a
                // ClassCastException is thrown.
                when ((product as BillingProductWrapper).productType) {
                    "cons" -> consumePurchaseAsync(
                        transaction as GooglePlayTransaction,
                        product,
                        validationResult
                    )
                    else -> acknowledgePurchaseAsync(
                        transaction as GooglePlayTransaction,
                        product,
                        validationResult
                    )
                }
            }
        }
    }
}
