/*
 * Adapts a Play Billing ProductDetails object to the MRGSBillingProduct interface, so the rest of
 * the billing code reads price, currency and identity through one type. Price, micros and currency
 * each use the one-time offer when present. Otherwise they fall back to the first pricing phase of
 * the subscription base plan found by getSubscriptionOffer, which caches its hit in offerDetails.
 * The introductory-price getters always return empty strings, and the original price equals the
 * current price. Identity is the product id, used by equals and hashCode alike.
 */
package games.my.mrgs.billing.internal

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails

import games.my.mrgs.billing.MRGSBillingProduct

class BillingProductWrapper(
    val productDetails: ProductDetails,
    val productType: String
) : MRGSBillingProduct {
    /**
     * Holds the base plan once it is found; it stays null while no offer without an offer id
     * exists, so in that case the search runs again on every call.
     */
    private var offerDetails: SubscriptionOfferDetails? = null

    // Returns the base subscription plan (the offer without an offer id), cached after the first lookup.
    fun getSubscriptionOffer(): SubscriptionOfferDetails? {
        if (offerDetails != null) {
            return offerDetails
        }
        val subsOffers = productDetails.subscriptionOfferDetails
        if (subsOffers != null && subsOffers.isNotEmpty()) {
            for (subOffer in subsOffers) {
                // A base plan is the offer whose offerId is null; the first such entry in list
                // order wins.
                if (subOffer.offerId == null) {
                    offerDetails = subOffer
                    break
                }
            }
        }
        return offerDetails
    }

    override fun getType(): String {
        return productType
    }

    override fun getSku(): String {
        return productDetails.productId
    }

    override fun getTitle(): String {
        return productDetails.title
    }

    override fun getDescription(): String {
        return productDetails.description
    }

    override fun getOriginalPrice(): String {
        return getPrice()
    }

    override fun getPrice(): String {
        // Starts empty, so a product with neither a one-time offer nor a base plan yields an empty
        // string; a one-time offer takes precedence over the subscription's first pricing phase.
        var price: String? = ""
        val oneTimeOffer = productDetails.oneTimePurchaseOfferDetails
        if (oneTimeOffer != null) {
            price = oneTimeOffer.formattedPrice
        } else {
            val offer = getSubscriptionOffer()
            if (offer != null) {
                val phases = offer.pricingPhases
                price = phases.pricingPhaseList[0].formattedPrice
            }
        }
        return price!!
    }

    override fun getPriceMicros(): String {
        var price: String? = ""
        val oneTimeOffer = productDetails.oneTimePurchaseOfferDetails
        if (oneTimeOffer != null) {
            // Micros are millionths of the currency unit, rendered as a decimal string, e.g.
            // 990000 for a price of 0.99.
            price = oneTimeOffer.priceAmountMicros.toString()
        } else {
            val offer = getSubscriptionOffer()
            if (offer != null) {
                val phases = offer.pricingPhases
                price = phases.pricingPhaseList[0].priceAmountMicros.toString()
            }
        }
        return price!!
    }

    override fun getOriginalPriceMicros(): String {
        return getPriceMicros()
    }

    /**
     * Introductory pricing is not derived from ProductDetails; these four getters always return
     * empty strings.
     */
    override fun getIntroductoryPrice(): String {
        return ""
    }

    override fun getIntroductoryPriceMicros(): String {
        return ""
    }

    override fun getIntroductoryPriceCycles(): String {
        return ""
    }

    override fun getIntroductoryPeriod(): String {
        return ""
    }

    override fun getCurrency(): String {
        var currencyCode: String? = ""
        val oneTimeOffer = productDetails.oneTimePurchaseOfferDetails
        if (oneTimeOffer != null) {
            currencyCode = oneTimeOffer.priceCurrencyCode
        } else {
            val offer = getSubscriptionOffer()
            if (offer != null) {
                val phases = offer.pricingPhases
                currencyCode = phases.pricingPhaseList[0].priceCurrencyCode
            }
        }
        return currencyCode!!
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Only another BillingProductWrapper can compare equal, and two wrappers match when their
        // product ids match even if productType differs, which keeps equals consistent with
        // hashCode.
        if (javaClass != other?.javaClass) return false
        other as MRGSBillingProduct
        return productDetails.productId == other.sku
    }

    override fun hashCode(): Int {
        return productDetails.productId.hashCode()
    }

    override fun toString(): String {
        return "MRGSBillingProduct(originalProduct=$productDetails, productType=$productType)"
    }
}
