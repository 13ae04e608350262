package games.my.mrgs.billing.internal

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import games.my.mrgs.billing.MRGSBillingError
import games.my.mrgs.utils.MRGSCollections
import games.my.mrgs.utils.MRGSStringUtils
import games.my.mrgs.utils.MRGSThreadUtil
import java.util.Collections

/**
 * Replaces the subscription in productDetails with flowParams.product. It finds the old purchase
 * token, then launches a flow with SubscriptionUpdateParams.
 */
internal class SubscriptionUpdater(
  private val owner: GoogleBillingService,
  private val productDetails: BillingProductWrapper,
  private val flowParams: PurchaseContext,
  private val activity: Activity
) : Runnable {

  override fun run() {
    MRGSThreadUtil.invokeInBackground {
      val params = QueryPurchasesParams.newBuilder()
        .setProductType(BillingClient.ProductType.SUBS)
        .build()

      owner.billingClient.queryPurchasesAsync(params) { billingResult, purchases ->
        onPurchasesQueried(productDetails, flowParams, activity, billingResult, purchases)
      }
    }
  }

  private fun onPurchasesQueried(
    productDetails: BillingProductWrapper,
    flowParams: PurchaseContext,
    activity: Activity,
    result: BillingResult,
    list: MutableList<Purchase>
  ) {
    // Query purchases not succeeded
    if (result.responseCode != BillingClient.BillingResponseCode.OK) {
      val error = MRGSBillingError.google(result.responseCode, "queryPurchases with error: $result")
      owner.handlePurchaseFailure(productDetails, null, null, error)
      return
    }

    // Could not find purchase token
    val productId = productDetails.productDetails.productId
    // The first owned subscription purchase that contains the old product id supplies the token.
    // If none is found, error code 3 is reported.
    val token = MRGSCollections.find(list, productId,
      { purchase: Purchase, skuId: String -> purchase.products.contains(skuId) })
    if (!token.isPresent) {
      val error = MRGSBillingError.MRGSBillingError(3, "queryPurchases cannot return purchase token for old subscription")
      owner.handlePurchaseFailure(productDetails, null, null, error)
      return
    }

    // Preparing for update flow
    val product = flowParams.product as BillingProductWrapper
    val purchase = token.get()
    // The flow is launched only once the client is connected.
    owner.runWhenConnected {
      launchUpdateFlow(product, purchase, activity, flowParams, result, productDetails)
    }
  }

  /**
   * skuDetails is the new product. productDetails is the subscription being replaced.
   */
  private fun launchUpdateFlow(
    skuDetails: BillingProductWrapper,
    purchase: Purchase,
    activity: Activity,
    flowParams: PurchaseContext,
    result: BillingResult,
    productDetails: BillingProductWrapper
  ) {
    val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
      .setProductDetails(skuDetails.productDetails)

    // An offer token is taken only for products without one-time offer details, and an empty token
    // is never set.
    val details =
      if (skuDetails.productDetails.oneTimePurchaseOfferDetails == null) skuDetails.getSubscriptionOffer() else null
    val offerToken = details?.offerToken
    if (MRGSStringUtils.isNotEmpty(offerToken)) {
      productParams.setOfferToken(offerToken)
    }

    val updateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
      .setOldPurchaseToken(purchase.purchaseToken)
      .setSubscriptionReplacementMode(1)
      .build()

    val billingFlowParams = BillingFlowParams.newBuilder()
      .setProductDetailsParamsList(Collections.singletonList(productParams.build()))
      .setSubscriptionUpdateParams(updateParams)
      .build()

    val billingResult = owner.billingClient.launchBillingFlow(activity, billingFlowParams)
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      // These steps run only after a successful launch. The payload is stored under the new
      // product's id, not the replaced one.
      owner.pendingPurchase = flowParams

      val userId = flowParams.userId
      val productId = skuDetails.productDetails.productId
      val devPayload = flowParams.developerPayload
      val promoCode = flowParams.originalRequest.promoCode
      owner.promoCodeStore.savePayload(productId, userId, devPayload, promoCode)
    } else {
      val error = MRGSBillingError.google(billingResult.responseCode, "launchBillingFlow with error: $billingResult")
      // Launch failures are reported against the replaced subscription's details.
      owner.handlePurchaseFailure(productDetails, null, null, error)
    }
  }
}
