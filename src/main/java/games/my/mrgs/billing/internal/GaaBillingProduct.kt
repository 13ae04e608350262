/*
 * Wraps a store ProductDetail as a BillingProduct and copies its id, title, price, micros,
 * currency code, raw JSON and the given product type onto the base fields. The display price gains
 * a currency symbol only when the store price parses as a number and the currency code resolves.
 */
package games.my.mrgs.billing.internal

import com.gaa.sdk.iap.ProductDetail

import games.my.mrgs.MRGSLog
import games.my.mrgs.billing.BillingProduct

import java.util.Currency

class GaaBillingProduct(
    productDetail: ProductDetail,
    productType: String
) : BillingProduct() {

    val productDetail: ProductDetail

    init {
        this.productDetail = productDetail
        sku = productDetail.productId
        title = productDetail.title

        // Numeric prices get the currency symbol appended.
        val priceNumber = productDetail.price.toDoubleOrNull()
        price = if (priceNumber == null) {
            productDetail.price
        } else {
            try {
                val currency = Currency.getInstance(productDetail.priceCurrencyCode)
                productDetail.price + " " + currency.symbol
            } catch (e: Exception) {
                MRGSLog.error("ProductDetail#getLocalizedPrice failed: " + e.message, e)
                productDetail.price
            }
        }

        priceMicros = productDetail.priceAmountMicros
        // ProductDetail supplies only one amount here, so the original price is the same micros
        // value as the current price.
        originalPriceMicros = priceMicros
        currency = productDetail.priceCurrencyCode
        rawPurchaseInfo = productDetail.originalJson
        type = productType
    }
}
