/*
 * Drives the Google Play Billing client: it opens and keeps the connection, launches purchase
 * flows, receives purchase results and restores past purchases, then passes each outcome to the
 * base class's completion, pending, cancel and failure handlers. Work that needs the client goes
 * through runWhenConnected. When the client is ready, that work runs on the UI thread at once;
 * otherwise it waits in pendingCallbacks while connectToService starts a connection, and
 * onBillingSetupFinished drains the queue. pendingPurchase remembers the last launched flow, so
 * onPurchasesUpdated can name a product when a result carries no purchases.
 */
package games.my.mrgs.billing.internal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.billing.BillingMetrics
import games.my.mrgs.billing.BillingProduct
import games.my.mrgs.billing.MRGSBilling
import games.my.mrgs.billing.MRGSBillingError
import games.my.mrgs.billing.internal.BaseTransaction.TransactionStatus
import games.my.mrgs.internal.MRGSMobTrackingDispatcher
import games.my.mrgs.internal.utils.Preconditions
import games.my.mrgs.utils.MRGSPair
import games.my.mrgs.utils.MRGSStringUtils
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.optional.Consumer

import java.util.LinkedList
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors

@Suppress("unused")
class GoogleBillingService(
    context: Context
) :
    GoogleBillingBase(), PurchasesUpdatedListener, BillingClientStateListener {
    val billingClient: BillingClient
    /**
     * A single thread runs startConnection, so connection attempts leave the caller's thread and
     * never overlap.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Set only after a flow launches with OK, and read from the purchase listener; it is not
     * cleared here, so it names the most recently launched request.
     */
    @Volatile
    var pendingPurchase: PurchaseContext? = null
    private val pendingCallbacks = ConcurrentLinkedQueue<Runnable>()
    /**
     * These two flags let connectToService skip a start while one is in progress or the client is
     * already connected. They, and the queue's fill and drain, change only under this object's
     * lock, so a runnable queued while a setup attempt runs is run by that attempt, never lost.
     */
    private var connecting = false
    private var connected = false

    init {
        Preconditions.checkNotNull(context, "Context cannot be null.")
        // Pending purchases are accepted for one-time products and prepaid plans; this service is
        // the listener, so every purchase result arrives in onPurchasesUpdated.
        val pendingPurchasesParams = PendingPurchasesParams.newBuilder()
            .enableOneTimeProducts()
            .enablePrepaidPlans().build()
        billingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases(pendingPurchasesParams)
            .setListener(this).build()
    }

    @Synchronized
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        connecting = false
        connected = billingResult.responseCode == BillingResponseCode.OK
        if (!connected) {
            MRGSLog.d("MRGSBilling can not connect to billing service " + billingResult.debugMessage)
        } else {
            MRGSLog.d("MRGSBilling onBillingSetupFinished")
        }
        // The queue is copied and cleared before running, and every waiter runs even when setup
        // failed; each runnable checks readiness itself, as the isBillingAvailable callback does
        // by reporting false.
        val callbacks = LinkedList(pendingCallbacks)
        pendingCallbacks.clear()
        while (!callbacks.isEmpty()) {
            MRGSThreadUtil.runOnUiThread(callbacks.poll())
        }
    }

    @Synchronized
    override fun onBillingServiceDisconnected() {
        MRGSLog.d("MRGSBilling onBillingServiceDisconnected")
        connecting = false
        connected = false
        // Reconnects right away only while the app is active; otherwise the next runWhenConnected
        // call starts the connection.
        if (MRGService.getInstance().isAppActive) {
            connectToService()
        }
    }

    override fun restoreFromServer() {
        runWhenConnected { MRGSThreadUtil.invokeInBackground { queryPurchases() } }
    }

    /**
     * The context is not used; the answer comes from isBillingReady alone.
     */
    override fun isBillingAvailable(context: Context): Boolean {
        return isBillingReady()
    }

    override fun isBillingAvailable(
        context: Context, callback: MRGSBilling.MRGSBillingAvailableCallback?
    ) {
        // When the client is already ready, the callback runs on the caller's thread; otherwise it
        // runs on the UI thread after setup finishes, with false if setup failed.
        if (isBillingReady()) {
            callback?.onAvailable(isBillingReady())
        } else {
            runWhenConnected { MRGSThreadUtil.runOnUiThread { callback?.onAvailable(isBillingReady()) } }
        }
    }

    override fun fetchProducts(skuList: Set<MRGSPair<String, String>>) {
        runWhenConnected { loadProductDetails(skuList) }
    }

    public override fun purchase(activity: Activity, purchaseContext: PurchaseContext) {
        // The product must be a BillingProductWrapper because the flow needs its ProductDetails;
        // any other type makes this cast throw before anything is queued.
        val product = purchaseContext.product as BillingProductWrapper
        runWhenConnected { launchBillingFlow(product, purchaseContext, activity) }
    }

    fun launchBillingFlow(
        product: BillingProductWrapper,
        purchaseContext: PurchaseContext,
        activity: Activity
    ) {
        val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(product.productDetails)
        // A subscription is launched with its base plan's offer token, while a one-time product is
        // launched without a token.
        val offer = if (product.productDetails.oneTimePurchaseOfferDetails == null) {
            product.getSubscriptionOffer()
        } else {
            null
        }
        val offerToken = offer?.offerToken
        if (MRGSStringUtils.isNotEmpty(offerToken)) {
            productDetailsParams.setOfferToken(offerToken!!)
        }
        val billingParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productDetailsParams.build()))
        val userId = purchaseContext.userId
        var userHash = purchaseContext.originalRequest.obfuscatedAccountId
        if (MRGSStringUtils.isEmpty(userHash)) {
            userHash = MRGS.md5(userId)
        }
        if (MRGSStringUtils.isNotEmpty(userHash)) {
            billingParams.setObfuscatedAccountId(userHash!!)
        }
        val obfuscatedProfileId = purchaseContext.originalRequest.obfuscatedProfileId
        if (MRGSStringUtils.isNotEmpty(userHash) && MRGSStringUtils.isNotEmpty(obfuscatedProfileId)) {
            billingParams.setObfuscatedProfileId(obfuscatedProfileId!!)
        }
        BillingMetrics.logPurchasingEvent()
        val response = billingClient.launchBillingFlow(activity, billingParams.build())
        // On OK the flow has only started; the payload and promo code are stored under the product
        // id, so processPurchases and handleRestoredPurchases can look them up by sku when the
        // result arrives.
        if (response.responseCode == BillingResponseCode.OK) {
            pendingPurchase = purchaseContext
            val productId = product.productDetails.productId
            payloadStore.savePayload(
                productId,
                userId,
                purchaseContext.developerPayload,
                purchaseContext.originalRequest.promoCode
            )
        } else {
            val debugMessage = response.debugMessage
            // The debug message is preferred; the numeric response code is the fallback text.
            val details = if (MRGSStringUtils.isNotEmpty(debugMessage)) {
                "launchBillingFlow with debugMessage: $debugMessage"
            } else {
                "launchBillingFlow with responseCode: " + response.responseCode
            }
            handlePurchaseFailure(
                product, null, null, MRGSBillingError.google(
                    response.responseCode, details
                )
            )
        }
    }

    override fun openSubscriptionManager(activity: Activity) {
        // Opens the Play Store subscription page for this app's package through an ACTION_VIEW
        // intent.
        val uri =
            "https://play.google.com/store/account/subscriptions?package=${activity.packageName}"
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(uri)
        activity.startActivity(intent)
    }

    override fun redeemPromoCode(code: String) {
        val current = MRGService.getInstance().currentActivity
        // Does nothing when there is no current activity to start the intent from.
        if (current != null) {
            val uri = "https://play.google.com/redeem?code=$code"
            current.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        }
    }

    @Synchronized
    fun isBillingReady(): Boolean {
        // Both must hold: connected reflects the last setup result, and the client's own isReady
        // drops after the service disconnects.
        val isReady = connected && billingClient.isReady
        MRGSLog.d("MRGSBilling isBillingAvailable: $isReady")
        return isReady
    }

    @Synchronized
    fun connectToService() {
        MRGSLog.d("MRGSBilling connectToService: connected=$connected connecting=$connecting")
        // A call made while a start is in flight returns here; connecting is set under the lock
        // before the executor task runs, so no second startConnection is issued.
        if (connected || connecting) {
            return
        }
        connecting = true
        MRGSLog.d("MRGSBilling startConnection")
        executor.execute {
            try {
                billingClient.startConnection(this)
            } catch (e: Exception) {
                MRGSLog.error("MRGSBilling connection failed: ${e.message}", e)
                // A thrown exception becomes an ERROR result fed through onBillingSetupFinished,
                // so connecting is reset and queued runnables still run instead of waiting
                // forever.
                var debugMessage = e.message
                if (MRGSStringUtils.isEmpty(debugMessage)) {
                    debugMessage = "Couldn't make the billing connection"
                }
                val response =
                    BillingResult.newBuilder().setResponseCode(BillingResponseCode.ERROR)
                        .setDebugMessage(debugMessage!!).build()
                onBillingSetupFinished(response)
            }
        }
    }

    @Synchronized
    fun runWhenConnected(runnable: Runnable) {
        // When ready, the runnable goes to the UI thread now; otherwise it waits for the next
        // setup result, whether that setup succeeds or fails.
        if (isBillingReady()) {
            MRGSThreadUtil.runOnUiThread(runnable)
        } else {
            pendingCallbacks.add(runnable)
            connectToService()
        }
    }

    /**
     * Restores in-app purchases first, then subscriptions, and passes the combined list to
     * handleRestoredPurchases.
     */
    fun queryPurchases() {
        val productTypes: MutableList<String> = ArrayList()
        productTypes.add(ProductType.INAPP)
        productTypes.add(ProductType.SUBS)
        val restorer = PurchaseRestorer(billingClient, productTypes)
        restorer.callback = Consumer { handleRestoredPurchases(it) }
        restorer.queryNext()
    }

    fun handleRestoredPurchases(purchases: List<Purchase>) {
        val transactions: MutableList<BaseTransaction?> = ArrayList()
        for (purchase in purchases) {
            val sku = purchase.products[0]
            // The stored developer payload is looked up by the purchase's first product id.
            val payload = if (sku != null) payloadStore.getDeveloperPayload(sku) else ""
            transactions.add(GooglePlayTransaction(purchase, payload))
        }
        // An empty restore still ends the restore, through finishTransaction with no transaction.
        if (transactions.isEmpty()) {
            MRGSLog.d("MRGSBilling#restoreTransaction: transactions list is empty.")
            finishTransaction(null)
        } else {
            val transactionsIds: MutableList<String> = ArrayList(transactions.size)
            for (transaction in transactions) {
                transactionsIds.add(transaction!!.transactionId)
            }
            // All ids are registered as pending before any transaction is reported, so the whole
            // batch is recorded while the per-purchase handlers run.
            pendingTransactions.addAll(transactionsIds)
            for (transaction in transactions) {
                val googlePlayTransaction = transaction as GooglePlayTransaction?
                val sku = googlePlayTransaction!!.purchase.skus[0]
                var product = getProduct(sku)
                // A purchase for a product that was not fetched earlier is reported as an
                // unknown-product error under a placeholder product and then skipped.
                if (product == null) {
                    product = BillingProduct(sku!!)
                    val error = MRGSBillingError.unknownProduct(sku)
                    reportPurchaseError(error, product, transaction)
                    continue
                }
                // Any state other than PURCHASED or PENDING, such as UNSPECIFIED_STATE, is treated
                // as a failure with code 0 and the raw state in the message.
                val status = when (googlePlayTransaction.purchase.purchaseState) {
                    Purchase.PurchaseState.PURCHASED -> TransactionStatus.PURCHASED
                    Purchase.PurchaseState.PENDING -> TransactionStatus.PENDING
                    else -> TransactionStatus.FAILED
                }
                when (status) {
                    TransactionStatus.PURCHASED -> {
                        purchaseCompleted(product, transaction)
                    }
                    TransactionStatus.PENDING -> {
                        purchasePending(product, transaction)
                    }
                    TransactionStatus.FAILED -> {
                        val error = MRGSBillingError.MRGSBillingError(
                            0,
                            "Transaction failed with status: " + googlePlayTransaction.purchase.purchaseState
                        )
                        reportPurchaseError(error, product, transaction)
                    }
                }
            }
        }
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult, purchases: MutableList<Purchase>?
    ) {
        // The raw result is forwarded to tracking whenever purchases are present, whatever the
        // response code.
        if (purchases != null) {
            MRGSMobTrackingDispatcher.dispatchPurchaseUpdated(
                billingResult.responseCode, ArrayList(
                    purchases
                )
            )
        }
        // Only OK together with a non-null list counts as success; OK with a null list falls
        // through to the failure branch.
        if (billingResult.responseCode == BillingResponseCode.OK && purchases != null) {
            BillingMetrics.logPurchasedEvent()
            processPurchasesAsync(purchases)
        } else if (billingResult.responseCode == BillingResponseCode.USER_CANCELED) {
            BillingMetrics.logCanceledEvent()
            if (purchases != null && purchases.isNotEmpty()) {
                for (purchase in purchases) {
                    val sku = purchase.products[0]
                    var product = getProduct(sku)
                    if (product == null) {
                        product = BillingProduct(sku)
                    }
                    // Cancelled and failed purchases carry the payload of the last launched
                    // request, not the payload store's entry.
                    val transaction = GooglePlayTransaction(purchase, pendingPurchase?.developerPayload)
                    purchaseCanceled(product, transaction)
                }
            } else {
                // Without purchase objects, the cancel is attributed to the last launched product,
                // or to a placeholder named unknown when no flow was launched.
                purchaseCanceled(pendingPurchase?.product ?: BillingProduct("unknown"), null)
            }
        } else {
            BillingMetrics.logFailedEvent()
            val debugMessage = billingResult.debugMessage
            val details = if (MRGSStringUtils.isNotEmpty(debugMessage)) {
                "onPurchasesUpdated with debugMessage: $debugMessage"
            } else {
                "onPurchasesUpdated with responseCode: " + billingResult.responseCode
            }
            val error = MRGSBillingError.google(billingResult.responseCode, details)
            if (purchases != null && purchases.isNotEmpty()) {
                for (purchase in purchases) {
                    val sku = purchase.products[0]
                    var product = getProduct(sku)
                    if (product == null) {
                        product = BillingProduct(sku)
                    }
                    val transaction = GooglePlayTransaction(purchase, pendingPurchase?.developerPayload)
                    handlePurchaseFailure(product, transaction, null, error)
                }
            } else {
                handlePurchaseFailure(pendingPurchase?.product ?: BillingProduct("unknown"), null, null, error)
            }
        }
    }

    fun processPurchasesAsync(purchases: List<Purchase>) {
        // The list is copied before it goes to the background thread, so later changes to the
        // caller's list do not reach processPurchases.
        val items = LinkedList(purchases)
        MRGSThreadUtil.invokeInBackground(Runnable { processPurchases(items) })
    }

    fun processPurchases(purchases: LinkedList<Purchase>) {
        for (purchase in purchases) {
            val sku = purchase.products[0]
            val product = getProduct(sku)
            val payload = if (sku != null) payloadStore.getDeveloperPayload(sku) else ""
            val transaction = GooglePlayTransaction(purchase, payload)
            // An unknown product fails with its transaction attached, and the loop moves on to the
            // next purchase.
            if (product == null) {
                handlePurchaseFailure(
                    BillingProduct(sku), transaction, null, MRGSBillingError.unknownProduct(sku)
                )
                continue
            }
            when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> purchaseCompleted(product, transaction)
                Purchase.PurchaseState.PENDING -> {
                    BillingMetrics.logPendingEvent()
                    purchasePending(product, transaction)
                }
                Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                    val error = MRGSBillingError.MRGSBillingError(0, "proceedPurchase UNSPECIFIED_STATE")
                    handlePurchaseFailure(product, transaction, null, error)
                }
            }
        }
    }

    fun acknowledgePurchase(
        transaction: GooglePlayTransaction,
        product: BillingProductWrapper, purchaseInfo: ValidationResult
    ) {
        // An already acknowledged purchase goes straight to success without another call to the
        // client.
        if (transaction.purchase.isAcknowledged) {
            handlePurchaseSuccess(product, transaction, purchaseInfo)
        } else {
            val acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(transaction.purchase.purchaseToken)
                    .build()
            billingClient.acknowledgePurchase(acknowledgePurchaseParams) { response ->
                if (response.responseCode == BillingResponseCode.OK) {
                    handlePurchaseSuccess(product, transaction, purchaseInfo)
                } else {
                    val error = MRGSBillingError.google(
                        response.responseCode,
                        "onAcknowledgePurchaseResponse with error: $response"
                    )
                    // Acknowledgement failures are logged under the same consuming-failed metric
                    // as consume failures.
                    BillingMetrics.logConsumingFailedEvent()
                    handlePurchaseFailure(product, transaction, purchaseInfo, error)
                }
            }
        }
    }

    fun acknowledgePurchaseAsync(
        transaction: GooglePlayTransaction,
        product: BillingProductWrapper,
        purchaseInfo: ValidationResult
    ) {
        // Same as acknowledgePurchase, but started from a background thread so the caller is not
        // blocked.
        MRGSThreadUtil.invokeInBackground(
            Runnable { acknowledgePurchase(transaction, product, purchaseInfo) })
    }

    fun consumePurchase(transaction: GooglePlayTransaction, product: BillingProductWrapper, purchaseInfo: ValidationResult) {
        val consumeParams =
            ConsumeParams.newBuilder().setPurchaseToken(transaction.purchase.purchaseToken).build()
        // Success is reported only after the client confirms consumption; the token argument of
        // the callback is ignored.
        billingClient.consumeAsync(consumeParams) { billingResult: BillingResult, _: String? ->
            if (billingResult.responseCode == BillingResponseCode.OK) {
                handlePurchaseSuccess(product, transaction, purchaseInfo)
            } else {
                val error = MRGSBillingError.google(
                    billingResult.responseCode, "consumeAsync with error: $billingResult"
                )
                BillingMetrics.logConsumingFailedEvent()
                handlePurchaseFailure(product, transaction, purchaseInfo, error)
            }
        }
    }

    fun consumePurchaseAsync(transaction: GooglePlayTransaction, product: BillingProductWrapper, purchaseInfo: ValidationResult) {
        MRGSThreadUtil.invokeInBackground(Runnable { consumePurchase(transaction, product, purchaseInfo) })
    }

    fun loadProductDetails(skuList: Set<MRGSPair<String, String>>) {
        // Details are loaded through ProductDetailsCollector, and the result goes to a
        // DetailsCallback built from this service and the requested set.
        val collector = ProductDetailsCollector(billingClient, skuList)
        collector.collect(DetailsCallback(this, skuList))
    }
}
