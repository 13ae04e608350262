/*
 * Runs as a Runnable that moves the purchase query to a background thread and waits for the
 * owner's connection before launching the flow. A failure at any step (the purchase query, the
 * token lookup or the launch) goes to owner.handlePurchaseFailure with the old subscription. After
 * a successful launch it sets owner.pendingPurchase and stores the payload in owner.payloadStore
 * under the new product id.
 */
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
 * Replaces the subscription in oldSubscription with purchaseContext.product. It finds the old purchase
 * token, then launches a flow with SubscriptionUpdateParams.
 */
internal class SubscriptionUpdater(
  private val owner: GoogleBillingService,
  private val oldSubscription: BillingProductWrapper,
  private val purchaseContext: PurchaseContext,
  private val activity: Activity
) : Runnable {

  override fun run() {
    MRGSThreadUtil.invokeInBackground {
      val params = QueryPurchasesParams.newBuilder()
        .setProductType(BillingClient.ProductType.SUBS)
        .build()

      // The lambda passes the constructor properties through, so onPurchasesQueried's parameters
      // hold the same values as the fields.
      owner.billingClient.queryPurchasesAsync(params) { billingResult, purchases ->
        onPurchasesQueried(oldSubscription, purchaseContext, activity, billingResult, purchases)
      }
    }
  }

  private fun onPurchasesQueried(
    oldSubscription: BillingProductWrapper,
    purchaseContext: PurchaseContext,
    activity: Activity,
    result: BillingResult,
    list: MutableList<Purchase>
  ) {
    // Query purchases not succeeded
    if (result.responseCode != BillingClient.BillingResponseCode.OK) {
      val error = MRGSBillingError.google(result.responseCode, "queryPurchases with error: $result")
      owner.handlePurchaseFailure(oldSubscription, null, null, error)
      return
    }

    // Could not find purchase token
    val productId = oldSubscription.productDetails.productId
    // A purchase is matched when its product list contains the old subscription's id; its purchase
    // token identifies what gets replaced.
    val oldPurchaseOpt = MRGSCollections.find(list, productId,
      { purchase: Purchase, skuId: String -> purchase.products.contains(skuId) })
    if (!oldPurchaseOpt.isPresent) {
      val error = MRGSBillingError.MRGSBillingError(3, "queryPurchases cannot return purchase token for old subscription")
      owner.handlePurchaseFailure(oldSubscription, null, null, error)
      return
    }

    // Preparing for update flow
    val product = purchaseContext.product as BillingProductWrapper
    val purchase = oldPurchaseOpt.get()
    owner.runWhenConnected {
      launchUpdateFlow(product, purchase, activity, purchaseContext, result, oldSubscription)
    }
  }

  /**
   * newProduct is the new product. oldSubscription is the subscription being replaced.
   */
  private fun launchUpdateFlow(
    newProduct: BillingProductWrapper,
    purchase: Purchase,
    activity: Activity,
    purchaseContext: PurchaseContext,
    result: BillingResult,
    oldSubscription: BillingProductWrapper
  ) {
    val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
      .setProductDetails(newProduct.productDetails)

    // An offer is looked up only when the new product has no one-time offer details, and a null or
    // empty token leaves the offer token unset.
    val offer =
      if (newProduct.productDetails.oneTimePurchaseOfferDetails == null) newProduct.getSubscriptionOffer() else null
    val offerToken = offer?.offerToken
    if (MRGSStringUtils.isNotEmpty(offerToken)) {
      productParams.setOfferToken(offerToken)
    }

    val updateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
      .setOldPurchaseToken(purchase.purchaseToken)
      .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
      .build()

    val billingFlowParams = BillingFlowParams.newBuilder()
      .setProductDetailsParamsList(Collections.singletonList(productParams.build()))
      .setSubscriptionUpdateParams(updateParams)
      .build()

    // An OK here only means the purchase screen started; the outcome of the purchase arrives later
    // through the client's purchase updates.
    val billingResult = owner.billingClient.launchBillingFlow(activity, billingFlowParams)
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      // pendingPurchase is set only after a successful launch, so a failed launch leaves the
      // owner's earlier pending purchase in place.
      owner.pendingPurchase = purchaseContext

      val userId = purchaseContext.userId
      val productId = newProduct.productDetails.productId
      val devPayload = purchaseContext.developerPayload
      val promoCode = purchaseContext.originalRequest.promoCode
      // The payload is stored under the new product's id, not the old subscription's.
      owner.payloadStore.savePayload(productId, userId, devPayload, promoCode)
    } else {
      val error = MRGSBillingError.google(billingResult.responseCode, "launchBillingFlow with error: $billingResult")
      // The failure is reported against oldSubscription rather than the new product.
      owner.handlePurchaseFailure(oldSubscription, null, null, error)
    }
  }
}
