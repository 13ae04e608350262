/*
 * Wraps a validation server reply and reads the purchased sku and error text from it; isCache is
 * only stored and printed by toString.
 */
package games.my.mrgs.billing.internal

import org.json.JSONObject

class ValidationResult(val originalJson: JSONObject, val isCache: Boolean) {

    // Falls back to the first product id listed in the server response.
    val sku: String
        get() = if (originalJson.has("sq")) {
            originalJson.optString("sq", "")
        } else {
            when {
                originalJson.has("sq") -> listOf(originalJson.optString("sq", ""))

                else -> originalJson.optJSONObject("response")
                    ?.optJSONArray("products")
                    ?.let { products ->
                        ArrayList<JSONObject>(products.length()).apply {
                            // Entries that are not JSON objects are skipped; e.g. products
                            // [{"productId":"a"},{"productId":"b"}] gives "a", and a missing
                            // response or products array gives an empty string.
                            for (i in 0 until products.length()) {
                                products.optJSONObject(i)?.let { add(it) }
                            }
                        }
                    }
                    ?.map { it.optString("productId") }
                    .orEmpty()

            }.firstOrNull() ?: ""
        }

    /**
     * When both keys exist, error takes precedence over errorText; when neither exists, the result
     * is an empty string.
     */
    fun getError() = when {
        originalJson.has("error") -> originalJson.optString("error")
        originalJson.has("errorText") -> originalJson.optString("errorText")
        else -> ""
    }

    override fun toString(): String {
        return "ValidationResult(originalJson=$originalJson, isCache=$isCache)"
    }
}
