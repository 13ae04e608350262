/*
 * Builds promo-code HTTP requests, reads their responses, and converts billing data between SDK
 * objects, JSON strings and server validation results. A promo code goes out through
 * createPromoCodeRequest, and the response is read by isPromoCodeValid, or by invalidPromoCode
 * when it must become an MRGSError. toPurchaseResult copies a Google Play purchase into a
 * BankTransaction and, when a validation result exists, lets mergeTransactionData add the payment
 * amount and sandbox flag. loadProducts and toProductsRequest move product lists to and from JSON,
 * and requestProductsInfoUnity is the string-based entry point that feeds toProductsRequest into
 * MRGSBilling.
 */
package games.my.mrgs.billing.internal.utils

import games.my.mrgs.MRGSApplication
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGService
import games.my.mrgs.billing.BankPurchaseResult
import games.my.mrgs.billing.BankTransaction
import games.my.mrgs.billing.MRGSBilling
import games.my.mrgs.billing.MRGSBillingEntities
import games.my.mrgs.billing.MRGSBillingError
import games.my.mrgs.billing.MRGSBillingProduct
import games.my.mrgs.billing.internal.BaseTransaction
import games.my.mrgs.billing.internal.ValidationResult
import games.my.mrgs.billing.internal.GooglePlayTransaction
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.HttpResponse
import games.my.mrgs.internal.api.MediaType
import games.my.mrgs.utils.MRGSJson
import games.my.mrgs.utils.MRGSStringUtils

import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

object BillingUtils {
    /**
     * Keys of the JSON object that loadProducts writes for each product; renaming one changes the
     * JSON that callers of loadProducts receive.
     */
    private const val J_SKU = "sku"
    private const val J_TYPE = "type"
    private const val J_PRICE = "price"
    private const val J_ORIGINAL_PRICE = "originalPrice"
    private const val J_TITLE = "title"
    private const val J_DESCRIPTION = "description"
    private const val J_CURRENCY = "currency"
    private const val J_PRICE_MICROS = "priceMicros"
    private const val J_ORIGINAL_PRICE_MICROS = "originalPriceMicros"
    private const val J_INTRODUCTORY_PRICE = "introductoryPrice"
    private const val J_INTRODUCTORY_PRICE_MICROS = "introductoryPriceMicros"
    private const val J_INTRODUCTORY_PERIOD = "introductoryPeriod"
    private const val J_INTRODUCTORY_PRICE_CYCLES = "introductoryPriceCycles"

    /**
     * Create an HTTP request to check promo code.
     */
    @JvmStatic
    fun createPromoCodeRequest(promoCode: String?): HttpRequest {
        // The !! throws if MRGSApplication has no instance yet, and the cast throws unless
        // MRGService is an MRGServiceImpl, so this only works after the SDK is set up.
        val applicationId = MRGSApplication.getInstance()!!.appId
        val host = (MRGService.getInstance() as MRGServiceImpl).host
        val params = HashMap<String, String?>()
        params["promocode"] = promoCode
        // Building a JSONObject from the map gives a body like {"promocode":"ABC"}, which is sent
        // as a JSON POST to the host's promo-code URL for this application id.
        val requestBody = JSONObject(params).toString()
        return HttpRequest.Builder()
            .url(host.checkPromoCode(applicationId))
            .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, requestBody))
            .build()
    }

    /**
     * Reads a response from the server and creates a domain error.
     *
     * The "error" field of the JSON body is used as the message when present,
     * otherwise the HTTP response message is used instead.
     */
    @JvmStatic
    fun invalidPromoCode(response: HttpResponse): MRGSError {
        val body = response.body()
        var content: JSONObject? = null
        // An empty body, or one that is not valid JSON, leaves content null, so the message falls
        // back to the HTTP status message; a parse failure is only logged.
        if (MRGSStringUtils.isNotEmpty(body)) {
            try {
                content = JSONObject(body)
            } catch (e: Exception) {
                MRGSLog.error("Couldn't read promo code error.", e)
            }
        }
        val code = response.code()
        val message = if (content != null && content.has("error")) {
            content.optString("error")
        } else {
            response.message()
        }
        // Example: code 400 with the body {"error":"expired"} gives "[400] expired".
        // Locale.ENGLISH keeps the digits in ASCII whatever the device locale is.
        val error = String.format(Locale.ENGLISH, "[%d] %s", code, message)
        return MRGSBillingError.innerError(error)
    }

    /**
     * Check if promo code is valid and can be redeemed.
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun isPromoCodeValid(body: String): Boolean {
        // Throws JSONException when the body is not JSON or lacks a "response" object with a
        // "status" value; otherwise only an exact, case-sensitive "OK" counts as valid.
        val responseBody = JSONObject(body)
        val response = responseBody.getJSONObject("response")
        val status = response.getString("status")
        return "OK" == status
    }

    /**
     * Converts all loaded products into JSON strings.
     *
     * @return a list of products, or empty list.
     */
    @JvmStatic
    internal fun loadProducts(billing: MRGSBilling): List<String> {
        val products = billing.loadedProducts
        val result = ArrayList<String>()
        // Each product becomes its own JSON string. A product whose serialization throws
        // JSONException is logged and left out, so the result can be shorter than loadedProducts,
        // and it is empty when no products are loaded.
        for (product in products) {
            try {
                val json = JSONObject()
                json.put(J_SKU, product.sku)
                json.put(J_TYPE, product.type)
                json.put(J_PRICE, product.price)
                json.put(J_ORIGINAL_PRICE, product.originalPrice)
                json.put(J_TITLE, product.title)
                json.put(J_DESCRIPTION, product.description)
                json.put(J_CURRENCY, product.currency)
                json.put(J_PRICE_MICROS, product.priceMicros)
                json.put(J_ORIGINAL_PRICE_MICROS, product.originalPriceMicros)
                json.put(J_INTRODUCTORY_PRICE, product.introductoryPrice)
                json.put(J_INTRODUCTORY_PRICE_MICROS, product.originalPriceMicros)
                json.put(J_INTRODUCTORY_PERIOD, product.introductoryPeriod)
                json.put(J_INTRODUCTORY_PRICE_CYCLES, product.introductoryPriceCycles)
                result.add(json.toString())
            } catch (ex: JSONException) {
                MRGSLog.error("BillingUtils#loadProducts, error: $ex")
            }
        }
        return result
    }

    /**
     * Merge SDK transaction object with validation result.
     */
    @JvmStatic
    fun mergeTransactionData(transaction: BankTransaction, validation: ValidationResult) {
        val usd: Double
        val sandbox: Boolean
        // A top-level "paymentAmount" takes priority. Otherwise the amount is the sum over
        // response.products, so two products of 1.99 and 0.99 give 2.98. A missing response, a
        // missing products array, non-object entries and missing amounts each add nothing, so the
        // total can be 0.0.
        if (validation.originalJson.has("paymentAmount")) {
            usd = validation.originalJson.optDouble("paymentAmount", 0.0)
        } else {
            val productsResponse = ArrayList<JSONObject>()
            val response = validation.originalJson.optJSONObject("response")
            if (response != null) {
                val products = response.optJSONArray("products")
                if (products != null) {
                    for (i in 0 until products.length()) {
                        val product = products.optJSONObject(i)
                        if (product != null) {
                            productsResponse.add(product)
                        }
                    }
                }
            }

            var totalPrice = 0.0
            for (product in productsResponse) {
                totalPrice += product.optDouble("paymentAmount", 0.0)
            }
            usd = totalPrice
        }
        transaction.usd = usd

        // The sandbox flag uses the same priority: a top-level "isTestPurchase" counts only when
        // it reads as the integer 1; otherwise response.isTestPurchase is read as a boolean, and a
        // missing response means false.
        if (validation.originalJson.has("isTestPurchase")) {
            sandbox = validation.originalJson.optInt("isTestPurchase", 0) == 1
        } else {
            val response = validation.originalJson.optJSONObject("response")
            sandbox = response?.optBoolean("isTestPurchase") ?: false
        }
        transaction.setSandbox(sandbox)
    }

    // Used in Unity
    @Suppress("unused")
    @JvmStatic
    internal fun requestProductsInfoUnity(billing: MRGSBilling, productsInfo: String?) {
        // Takes the products as a JSON string in the format toProductsRequest expects and hands
        // the parsed request to MRGSBilling.
        billing.requestProductsInfo(toProductsRequest(productsInfo))
    }

    /**
     * Creates a MRGSBankProductsRequest from a JSON list of products.
     *
     * Invalid product information (no sku or type) is ignored.
     *
     * @param goodsArray list of products as JSON
     * @return MRGSBankProductsRequest
     */
    @JvmStatic
    internal fun toProductsRequest(goodsArray: String?): MRGSBillingEntities.MRGSBankProductsRequest {
        val result = MRGSBillingEntities.MRGSBankProductsRequest()
        // Null or empty input, or a string that MRGSJson cannot turn into a list, yields an empty
        // request rather than an error.
        if (MRGSStringUtils.isEmpty(goodsArray)) {
            return result
        }
        val list = MRGSJson.listWithString(goodsArray)
        if (list != null) {
            for (i in 0 until list.size()) {
                // Any bad entry (not a map, or with an sku or type that is missing, empty or not a
                // string) throws inside this try and is logged at verbose level and skipped. For
                // example, [{"sku":"a","type":"inapp"},{"sku":""}] adds only "a".
                try {
                    val product = list[i] as MRGSMap
                    val sku = product.get("sku") as String?
                    if (MRGSStringUtils.isEmpty(sku)) {
                        throw IllegalArgumentException("sku cannot be null or empty")
                    }
                    val type = product.get("type") as String?
                    if (MRGSStringUtils.isEmpty(type)) {
                        throw IllegalArgumentException("type cannot be null or empty")
                    }
                    result.add(sku, type)
                } catch (ex: Throwable) {
                    MRGSLog.vp("Could not add product, cause: $ex")
                }

            }
        }
        return result
    }

    /**
     * JvmOverloads also gives Java callers an overload without the error argument, which then
     * passes null. product and error are passed into the result unchanged whether or not a
     * transaction exists.
     */
    @JvmStatic
    @JvmOverloads
    fun toPurchaseResult(
        /**
         * Represents a product that was requested for the purchase.
         */
        product: MRGSBillingProduct?,

        /**
         * Represents a transaction details. Can be null when an error occurred.
         */
        transaction: BaseTransaction?,

        /**
         * Transaction validation details. Can be null when an error happens with verification.
         */
        validation: ValidationResult?,

        /**
         * NonNull value only if some error occurs during purchase process.
         */
        error: MRGSError? = null
    ): MRGSBillingEntities.MRGSBankPurchaseResult {
        var resultTransaction: BankTransaction? = null
        var developerPayload: String? = null
        if (transaction != null) {
            // Only GooglePlayTransaction is handled; any other BaseTransaction subtype makes this
            // cast throw ClassCastException.
            val googlePlayTransaction = transaction as GooglePlayTransaction

            val bankTransaction = BankTransaction()
            // Taken from GooglePlayTransaction.transactionId, so it is the order ID, or the
            // purchase token when the order ID is null or empty.
            bankTransaction.transactionId = transaction.transactionId

            // Raw purchase
            val rawPurchase = googlePlayTransaction.purchase.originalJson
            bankTransaction.rawPurchaseResult = rawPurchase

            // Raw purchase signature.
            // This is raw signature value as it's received from Google Billing.
            val signature = googlePlayTransaction.purchase.signature
            bankTransaction.signature = signature

            bankTransaction.originalPurchaseTime = googlePlayTransaction.purchase.purchaseTime
            bankTransaction.quantity = googlePlayTransaction.purchase.quantity

            // Without a validation result, usd and the sandbox flag are not set here and keep
            // BankTransaction's own defaults.
            if (validation != null) {
                mergeTransactionData(bankTransaction, validation)
            }
        resultTransaction = bankTransaction
        // The developer payload goes into the result beside the transaction rather than inside it.
        developerPayload = googlePlayTransaction.developerPayload
        } else {
            resultTransaction = null
            developerPayload = null
        }

        return BankPurchaseResult(product, resultTransaction, error, developerPayload)
    }


}
