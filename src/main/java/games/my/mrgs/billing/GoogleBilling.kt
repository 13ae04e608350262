/*
 * Connects the app's billing interface to the Google Play Billing client. It keeps a single
 * BillingClient connection, holds work back until that connection is ready, caches loaded products
 * by SKU, and starts purchase and subscription-change flows. New or restored purchases are queued
 * as receipts for a server check through the transfer manager. requestSuccess and requestFail take
 * the check's answer; the purchase is then consumed (type "cons") or acknowledged, and the
 * delegate is told the outcome on the UI thread. The methods share several pieces of state: the
 * product cache, the connection-wait queue, the restore queue, the last purchase request, and the
 * list of SKUs whose receipts are awaiting an answer.
 */
package games.my.mrgs.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import games.my.mrgs.MRGS
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankTransaction
import games.my.mrgs.billing.internal.BillingDiagnostic
import games.my.mrgs.billing.internal.MRGSPayLog
import games.my.mrgs.billing.internal.PendingTransaction
import games.my.mrgs.billing.internal.TransactionRecordStore
import games.my.mrgs.billing.internal.ValidationResult
import games.my.mrgs.billing.internal.CachedProduct
import games.my.mrgs.billing.internal.BillingStartListener
import games.my.mrgs.billing.internal.BillingRequestCallback
import games.my.mrgs.billing.internal.PurchaseRestorer
import games.my.mrgs.billing.internal.PayloadStorageV2
import games.my.mrgs.billing.internal.BillingConnector
import games.my.mrgs.billing.internal.utils.BillingUtils
import games.my.mrgs.internal.MRGSMobTrackingDispatcher
import games.my.mrgs.internal.MRGSRequest
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.utils.MRGSCollections
import games.my.mrgs.utils.MRGSJson
import games.my.mrgs.utils.MRGSStringUtils
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.optional.Consumer
import games.my.mrgs.utils.optional.Optional
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * One object fills every listener role. The BillingClient built in init sends purchase updates and
 * connection state back here, and the receipt-check answers also come here through the
 * BillingRequestCallback methods.
 */
class GoogleBilling : MRGSBilling(), BillingConnector, PurchasesUpdatedListener,
    BillingClientStateListener, BillingStartListener, BillingRequestCallback {

    /**
     * Set only in onBillingSetupFinished, where it is true exactly when the response code is OK,
     * and cleared in onBillingServiceDisconnected. isBillingReady also requires
     * billingClient.isReady, so both must hold before queued work runs directly.
     */
    @Volatile
    @JvmField
    var isConnected: Boolean = false
    /**
     * Stops connectToService from starting a second connection while one is in progress. Both
     * setup-finished and disconnected reset it, so a failed or dropped connection can be retried.
     */
    @Volatile
    @JvmField
    var connecting: Boolean = false
    /**
     * Read in notifyProductsResponse. When true, every product response that reaches the delegate
     * also starts restoreTransaction.
     */
    @JvmField
    var autoRestoreEnabled: Boolean = false
    /**
     * True from the moment restoreTransaction accepts a call until the restore queue empties in
     * one of the notify*Purchase methods, or until the restorer returns an empty list. While it is
     * true, further restoreTransaction calls return at once.
     */
    @Volatile
    @JvmField
    var restoreRunning: Boolean = false
    /**
     * Empty until setDelegate is called. Each notify method checks isPresent, so an event raised
     * with no delegate is not delivered anywhere.
     */
    @JvmField
    var delegate: Optional<MRGSBillingDelegate> = Optional.empty()
    /**
     * Holds PendingTransaction entries, looked up by transaction id and user id. A hit in
     * processPurchase reuses the stored server answer instead of sending a new receipt.
     */
    @JvmField
    val recordStore = TransactionRecordStore()

    /**
     * Filled by collectProduct and read through findProduct, keyed by SKU. restoreTransaction does
     * nothing while it is empty, so products must be loaded before a restore.
     */
    @JvmField
    val products: ConcurrentHashMap<String, CachedProduct> = ConcurrentHashMap<String, CachedProduct>()
    // Tasks waiting for the billing connection
    @JvmField
    val pendingRunnables: ConcurrentLinkedQueue<Runnable> = ConcurrentLinkedQueue<Runnable>()
    /**
     * Holds the purchases of the restore in progress. Each success, pending or failure
     * notification polls one entry while restoreRunning is set. Example: with three restored
     * purchases, the third result empties the queue and restore completion is reported.
     */
    @JvmField
    val purchaseQueue: ConcurrentLinkedQueue<Purchase> = ConcurrentLinkedQueue<Purchase>()

    // Payments state
    @JvmField
    var purchaseRequest: Optional<MRGSBankPurchaseRequest> = Optional.empty()
    /**
     * The most recent result built in processPurchase for a purchase whose receipt went to the
     * server. buildPurchaseResult reuses its transaction and payload only when the transaction id
     * equals the purchase's order id.
     */
    @JvmField
    var pendingPurchaseResult: Optional<MRGSBankPurchaseResult> = Optional.empty()

    /**
     * Assigned once in init. Because its listener is this object, purchase results arrive in
     * onPurchasesUpdated.
     */
    @JvmField
    val billingClient: BillingClient
    /**
     * A single worker thread that calls startConnection, so the connection is started off the
     * caller's thread. An exception thrown there is turned into a failed setup result.
     */
    @JvmField
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * SKUs whose receipt has been queued for the server and not yet answered. processPurchase does
     * not send a second receipt for a SKU in this list. requestSuccess and requestFail remove the
     * answered SKU, or clear the whole list when the SKU is not in the product cache.
     */
    @JvmField
    val pendingReceiptSkus: MutableList<String?> = Collections.synchronizedList(ArrayList<String?>())
    /**
     * Keyed by SKU; holds user id, developer payload and promo code. The launch methods write an
     * entry, result building and receipt building read it, and a success, or requestFail with
     * status 5, removes it.
     */
    @JvmField
    val payloadStore = PayloadStorageV2()

    /**
     * Pending purchases are enabled for one-time products and prepaid plans. This lets a purchase
     * arrive in the PENDING state, which processPurchase reports separately.
     */
    init {
        MRGSLog.d("MRGSGoogleBilling init")
        val pendingParams: PendingPurchasesParams = PendingPurchasesParams.newBuilder()
            .enableOneTimeProducts()
            .enablePrepaidPlans()
            .build()
        // The client is built on the application context, not an activity. An activity is supplied
        // only when a billing flow is launched.
        billingClient = BillingClient.newBuilder(MRGService.getAppContext())
            .enablePendingPurchases(pendingParams)
            .setListener(this)
            .build()
    }

    // --- Product loading ---

    override fun requestProductsInfo(productsRequest: MRGSBankProductsRequest) {
        MRGSLog.function()
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).loadProducts()
        // An empty request is rejected with error code 3 before any connection attempt. The error
        // still reaches the delegate through the UI thread.
        if (productsRequest.isEmpty()) {
            val error: MRGSError = MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products")
            this.notifyProductsError(BankProductsResponse.newInstance(error))
            return
        }
        // Runs on the UI thread once the client is ready, or after a setup attempt finishes. The
        // collector is given this object's BillingClient and is started with queryNextBatch.
        this.runWhenConnected {
            val ctx = GoogleProductsContext(this, productsRequest)
            val collector = GoogleProductCollector(productsRequest, billingClient, ctx)
            collector.queryNextBatch()
        }
    }

    override fun getLoadedProducts(): List<MRGSBillingProduct> {
        MRGSLog.function()
        // Returns a snapshot copy, so products added to the cache later do not show up in a list
        // already returned.
        return ArrayList(this.products.values)
    }

    /**
     * Returns null for a SKU that is not in the cache.
     */
    override fun getProductInfo(sku: String): MRGSBillingProduct? = findProduct(sku).orElse(null)

    // --- Restore ---

    override fun autoRestoreTransactions(autoRestore: Boolean) {
        MRGSLog.d("autoRestoreTransactions is " + (if (autoRestore) "enabled" else "disabled"))
        // Takes effect at the next products response, because notifyProductsResponse reads the
        // flag each time it runs.
        this.autoRestoreEnabled = autoRestore
    }

    override fun restoreTransaction() {
        MRGSLog.function()
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).restoreTransactions()
        // With no cached products the call returns without any delegate callback, so
        // onTransactionsRestoreCompleted is not sent in this case.
        if (this.products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty")
            return
        }
        if (this.restoreRunning) {
            MRGSLog.d("restoreTransaction is already running")
            return
        }
        // Set before connecting, so a second call made while the connection is still being set up
        // is rejected as already running.
        this.restoreRunning = true
        // runWhenConnected runs the task on the UI thread, and the purchase query is moved from
        // there onto a background thread.
        this.runWhenConnected { ThreadUtils.invokeInBackground { this.queryAllPurchases() } }
    }

    fun queryAllPurchases() {
        // The queue is emptied first, so the notification countdown covers only the purchases
        // found by this query.
        this.purchaseQueue.clear()
        val types = Arrays.asList(BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS)
        // The restorer is given both product types, INAPP first and then SUBS, and its callback
        // receives the purchases it found.
        val restorer = PurchaseRestorer(this.billingClient, types)
        restorer.callback = object : Consumer<List<Purchase>> {
            override fun accept(purchases: List<Purchase>) {
                // No purchases ends the restore at once. The flag is cleared and completion is
                // reported without any per-purchase callbacks.
                if (purchases.isEmpty()) {
                    MRGSLog.d("restoreTransaction list is empty")
                    this@GoogleBilling.restoreRunning = false
                    this@GoogleBilling.notifyRestoreCompleted()
                    return
                }
                // Every purchase is queued before any is processed. The queue is counted down by
                // the notify methods as results come back, not by this loop.
                this@GoogleBilling.purchaseQueue.addAll(purchases)
                for (purchase in this@GoogleBilling.purchaseQueue) {
                    // Restored purchases go through the same processPurchase path as new ones, so
                    // each may trigger a receipt check or reuse a stored answer.
                    this@GoogleBilling.processPurchase(purchase)
                }
            }
        }
        restorer.queryNext()
    }

    // --- Delegate ---

    override fun setDelegate(listener: MRGSBillingDelegate?) {
        MRGSLog.function()
        // Passing null clears the delegate, and later events are then not delivered.
        this.delegate = Optional.ofNullable(listener)
    }

    fun notifyProductsResponse(productsResponse: BankProductsResponse) {
        MRGSThreadUtil.runOnUiThread(object : Runnable {
            override fun run() {
                if (this@GoogleBilling.delegate.isPresent) {
                    // The delegate sees the product response before auto-restore starts, and both
                    // steps run in the same UI-thread task.
                    this@GoogleBilling.delegate.get().onReceiveProductsResponse(productsResponse)
                }
                if (this@GoogleBilling.autoRestoreEnabled) {
                    this@GoogleBilling.restoreTransaction()
                }
            }
        })
    }

    fun notifyProductsError(productsError: BankProductsResponse) {
        MRGSThreadUtil.runOnUiThread(object : Runnable {
            override fun run() {
                if (this@GoogleBilling.delegate.isPresent) {
                    // Posted to the UI thread like the other product callback. Unlike the success
                    // path, an error never starts auto-restore.
                    this@GoogleBilling.delegate.get().onReceiveProductsError(productsError)
                }
            }
        })
    }

    /**
     * Reached on the UI thread through handleSuccessfulPurchase. Calls the delegate first and then
     * advances the restore countdown.
     */
    fun notifySuccessfulPurchase(purchaseResult: MRGSBankPurchaseResult) {
        if (this.delegate.isPresent) {
            this.delegate.get().onReceiveSuccessfulPurchase(purchaseResult)
        }
        // While a restore runs, any success result removes one queued purchase. Example: two
        // restored purchases; the first result leaves one, and the second empties the queue,
        // clears restoreRunning and reports completion.
        if (this.restoreRunning) {
            this.purchaseQueue.poll()
            if (this.purchaseQueue.isEmpty()) {
                this.restoreRunning = false
                this.notifyRestoreCompleted()
            }
        }
    }

    /**
     * Reached on the UI thread through dispatchPendingPurchase. A pending result counts toward the
     * restore countdown just as a success does.
     */
    fun notifyPendingPurchase(pendingResult: MRGSBankPurchaseResult) {
        if (this.delegate.isPresent) {
            this.delegate.get().onReceivePendingPurchase(pendingResult)
        }
        if (this.restoreRunning) {
            this.purchaseQueue.poll()
            if (this.purchaseQueue.isEmpty()) {
                this.restoreRunning = false
                this.notifyRestoreCompleted()
            }
        }
    }

    /**
     * Reached on the UI thread through dispatchFailedPurchase, which every reportPurchaseError
     * call uses. Failures also count toward the restore countdown.
     */
    fun notifyFailedPurchase(purchaseResult: MRGSBankPurchaseResult) {
        if (this.delegate.isPresent) {
            this.delegate.get().onReceiveFailedPurchase(purchaseResult)
        }
        if (this.restoreRunning) {
            this.purchaseQueue.poll()
            if (this.purchaseQueue.isEmpty()) {
                this.restoreRunning = false
                this.notifyRestoreCompleted()
            }
        }
    }

    /**
     * Unlike the other purchase outcomes, a cancellation does not poll the restore queue or end a
     * restore.
     */
    fun notifyCancelledPurchase(cancelledResult: BankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread(object : Runnable {
            override fun run() {
                if (this@GoogleBilling.delegate.isPresent) {
                    this@GoogleBilling.delegate.get().onReceiveCancelledPurchase(cancelledResult)
                }
            }
        })
    }

    /**
     * Posted to the UI thread. It is called from the empty-restore path and from the countdown in
     * the notify*Purchase methods.
     */
    fun notifyRestoreCompleted() {
        MRGSThreadUtil.runOnUiThread(object : Runnable {
            override fun run() {
                if (this@GoogleBilling.delegate.isPresent) {
                    this@GoogleBilling.delegate.get().onTransactionsRestoreCompleted()
                }
            }
        })
    }

    // --- Availability ---

    override fun isBillingAvailable(context: Context): Boolean {
        MRGSLog.function()
        // The context argument is not used. Returns current readiness without starting a
        // connection.
        return this.isBillingReady
    }

    val isBillingReady: Boolean
        get() {
            // Needs both this object's flag and the client's own isReady. After
            // onBillingServiceDisconnected the flag alone makes this false.
            val ok = this.isConnected && this.billingClient.isReady
            MRGSLog.d("isBillingAvailable: " + ok)
            return ok
        }

    override fun isBillingAvailable(context: Context, callback: MRGSBilling.MRGSBillingAvailableCallback?) {
        // When already ready, the callback runs at once on the caller's thread. A null callback
        // returns without any other effect.
        if (this.isBillingReady) {
            if (callback != null) {
                callback.onAvailable(this.isBillingReady)
            }
            return
        }
        // Otherwise the check is queued and a connection is started. Queued tasks also run after a
        // failed setup, so the callback then receives false on the UI thread.
        this.runWhenConnected {
            MRGSThreadUtil.runOnUiThread {
                if (callback != null) {
                    callback.onAvailable(this.isBillingReady)
                }
            }
        }
    }

    override fun redeemPromoCode(code: String) {
        val currentActivity = MRGService.getInstance().getCurrentActivity()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/redeem?code=" + code))
        // Without a current activity the redeem page is not opened and nothing is reported.
        if (currentActivity != null) {
            currentActivity.startActivity(intent)
        }
    }

    override fun openSubscriptionManager(activity: Activity) {
        // The subscriptions page address carries the calling activity's package name as a query
        // parameter.
        val uri = "https://play.google.com/store/account/subscriptions?package=" + activity.packageName
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(uri)
        activity.startActivity(intent)
    }

    // --- Purchasing ---

    override fun buyItem(productId: String?) {
        MRGSLog.function()
        // Delegates to the two-argument form with an empty developer payload.
        this.buyItem(productId, "")
    }

    override fun buyItem(productId: String?, developerPayload: String?) {
        MRGSLog.function()
        // A null SKU is reported as a failed purchase with no product, so the result carries an
        // empty SKU and payload.
        if (productId == null) {
            this.reportPurchaseError(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null)
            return
        }
        val request = MRGSBankPurchaseRequest(productId, developerPayload)
        this.startPurchase(request)
    }

    override fun buyItem(request: MRGSBankPurchaseRequest?) {
        if (request == null) {
            this.reportPurchaseError(MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null"), null)
            return
        }
        val oldSubscription = request.getOldSubscriptionId()
        // A non-empty old subscription id switches to the subscription-change path. Both the new
        // and the old SKU must be in the product cache.
        if (MRGSStringUtils.isNotEmpty(oldSubscription)) {
            val productId = request.getProductId()
            val devPayload = request.getDeveloperPayload().orElse("")
            val promoCode = request.getPromoCode()
            MRGSLog.function()
            val productOpt = findProduct(productId)
            val oldProductOpt = findProduct(oldSubscription)
            if (productOpt.isPresent() && oldProductOpt.isPresent()) {
                val product = productOpt.get()
                val oldProduct = oldProductOpt.get()
                // The payload is stored on the cached product object itself, because
                // changeSubscription reads it back from there.
                product.developerPayload = devPayload
                this.changeSubscription(product, oldProduct, promoCode)
            } else {
                this.reportPurchaseError(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null)
            }
        } else {
            this.startPurchase(request)
        }
    }

    fun startPurchase(request: MRGSBankPurchaseRequest) {
        MRGSLog.function()
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).buyProduct()
        // Stored before any check, so even a request rejected below becomes the fallback SKU for
        // the cancel and failure handling in onPurchasesUpdated and requestFail.
        this.purchaseRequest = Optional.of(request)
        val productId = request.getProductId()
        val productInfo = this.findProduct(productId)
        // Checks run in this order: product cached, current activity, known user, payload size.
        // The first failure is reported and stops the purchase.
        if (!productInfo.isPresent()) {
            this.reportPurchaseError(MRGSBillingError.MRGSBillingError(3, "Invalid SKU: " + productId), BillingProduct(productId))
            return
        }
        val product = productInfo.get()
        val currentActivity = MRGService.getInstance().getCurrentActivity()
        if (currentActivity == null) {
            this.reportPurchaseError(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"), product)
            return
        }
        val currentUserIdOptional = MRGSUsers.getInstance().getCurrentUserIdOptional()
        if (!currentUserIdOptional.isPresent()) {
            this.reportPurchaseError(MRGSBillingError.unknownUser(), product)
            return
        }
        val devPayload: String? = request.getDeveloperPayload().orElse(null)
        // The limit counts UTF-8 bytes, which is Kotlin's default for toByteArray, not characters.
        // Example: 200 Cyrillic letters are 400 bytes and are rejected.
        if (devPayload != null && devPayload.toByteArray().size > 255) {
            this.reportPurchaseError(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), product)
            return
        }
        // The activity and user id are captured now and used later, when the client is ready, on
        // the UI thread.
        this.runWhenConnected { this.launchPurchaseFlow(product, request, currentUserIdOptional, currentActivity, productId, devPayload) }
    }

    /**
     * Runs on the UI thread from runWhenConnected. It expects currentUserIdOptional to hold a
     * value, which startPurchase has already checked.
     */
    fun launchPurchaseFlow(product: CachedProduct, request: MRGSBankPurchaseRequest, currentUserIdOptional: Optional<String>, currentActivity: Activity, productId: String, devPayload: String?) {
        BillingMetrics.logPurchasingEvent()
        val builder = BillingFlowParams.newBuilder()
            .setSkuDetails(product.skuDetails)
        var accountId = request.getObfuscatedAccountId()
        // Account id choice: the request's own value if it is non-empty, else md5() of a non-empty
        // current user id, else none. The profile id is only set when an account id was set.
        if (MRGSStringUtils.isEmpty(accountId)) {
            accountId = if (MRGSStringUtils.isNotEmpty(currentUserIdOptional.get())) MRGS.md5(currentUserIdOptional.get()) else null
        }
        if (MRGSStringUtils.isNotEmpty(accountId)) {
            MRGSLog.vp("setObfuscatedAccountId: " + accountId)
            builder.setObfuscatedAccountId(accountId)
        }
        if (MRGSStringUtils.isNotEmpty(accountId) && MRGSStringUtils.isNotEmpty(request.getObfuscatedProfileId())) {
            MRGSLog.vp("setObfuscatedProfileId: " + request.getObfuscatedProfileId())
            builder.setObfuscatedProfileId(request.getObfuscatedProfileId())
        }
        // An OK code here means only that the purchase screen was launched. The outcome of the
        // purchase itself arrives later in onPurchasesUpdated.
        val billingResult = this.billingClient.launchBillingFlow(currentActivity, builder.build())
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            val errorMessage = if (MRGSStringUtils.isNotEmpty(billingResult.debugMessage)) "launchBillingFlow with debugMessage: " + billingResult.debugMessage else "launchBillingFlow with responseCode: " + billingResult.responseCode
            this.reportPurchaseError(MRGSBillingError.GoogleBillingError(billingResult.responseCode, errorMessage), product)
            return
        }
        val promo = request.getPromoCode()
        // The payload is saved only after a successful launch. processPurchase and
        // reportPurchaseError later look it up by this SKU.
        this.payloadStore.savePayload(productId, currentUserIdOptional.get(), devPayload, promo)
    }

    /**
     * Checks run in this order: activity, purchaseRequest recorded, known user, payload size. Then
     * active subscriptions are queried to get the old purchase's token.
     */
    fun changeSubscription(newProduct: CachedProduct, oldProduct: CachedProduct, promo: String?) {
        val activity = MRGService.getInstance().getCurrentActivity()
        if (activity == null) {
            this.reportPurchaseError(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"), newProduct)
            return
        }
        this.purchaseRequest = Optional.of(MRGSBankPurchaseRequest(newProduct.sku, newProduct.developerPayload))
        val userOpt = MRGSUsers.getInstance().getCurrentUserIdOptional()
        if (!userOpt.isPresent()) {
            this.reportPurchaseError(MRGSBillingError.unknownUser(), newProduct)
            return
        }
        val devPayload = newProduct.developerPayload
        if (devPayload != null && devPayload.toByteArray().size > 255) {
            this.reportPurchaseError(MRGSBillingError.MRGSBillingError(1, "[MRGS] ChangeItem: developerPayload length exceeded (MAX 255)"), newProduct)
            return
        }
        this.runWhenConnected {
            ThreadUtils.invokeInBackground(object : Runnable {
                override fun run() {
                    billingClient.queryPurchasesAsync(BillingClient.ProductType.SUBS, PurchasesResponseListener { queryResult, purchases ->
                        if (queryResult.responseCode != BillingClient.BillingResponseCode.OK) {
                            this@GoogleBilling.reportPurchaseError(MRGSBillingError.GoogleBillingError(queryResult.responseCode, "queryPurchases with error: " + queryResult.toString()), oldProduct)
                            return@PurchasesResponseListener
                        }
                        // Unlike matchesSku, this match accepts a purchase that lists the old SKU
                        // anywhere in its SKU list, not just first.
                        val oldPurchaseOpt = MRGSCollections.find(purchases, oldProduct.sku) { purchase, sku -> purchase.skus.contains(sku) }
                        if (!oldPurchaseOpt.isPresent()) {
                            this@GoogleBilling.reportPurchaseError(MRGSBillingError.MRGSBillingError(3, "queryPurchases cannot return purchase token for old subscription"), oldProduct)
                            return@PurchasesResponseListener
                        }
                        val oldPurchase = oldPurchaseOpt.get()
                        // The launch goes back through runWhenConnected. That posts it to the UI
                        // thread and reconnects first if the connection dropped during the query.
                        this@GoogleBilling.runWhenConnected {
                            this@GoogleBilling.launchSubscriptionUpdate(oldPurchase, newProduct, activity, queryResult, userOpt, devPayload, promo)
                        }
                    })
                }
            })
        }
    }

    /**
     * Replaces the old subscription token with the new product using WITH_TIME_PRORATION
     * replacement. The outcome arrives in onPurchasesUpdated like a normal purchase.
     */
    fun launchSubscriptionUpdate(oldPurchase: Purchase, newProduct: CachedProduct, activity: Activity, queryResult: BillingResult, userOpt: Optional<String>, devPayload: String?, promo: String?) {
        val subsUpdateParams: BillingFlowParams.SubscriptionUpdateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
            .setOldPurchaseToken(oldPurchase.getPurchaseToken())
            .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
            .build()
        val params = BillingFlowParams.newBuilder()
            .setSkuDetails(newProduct.skuDetails)
            .setSubscriptionUpdateParams(subsUpdateParams)
            .build()
        val billingResult = this.billingClient.launchBillingFlow(activity, params)
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            this.reportPurchaseError(MRGSBillingError.GoogleBillingError(billingResult.responseCode, "launchBillingFlow with error: " + queryResult), newProduct)
        }
        this.payloadStore.savePayload(newProduct.sku, userOpt.get(), devPayload, promo)
    }

    /**
     * Synchronized together with onBillingSetupFinished. A task added here either sees the ready
     * state or is queued before the setup callback copies the queue, so it is not left unrun. In
     * both branches the task ends up on the UI thread.
     */
    @Synchronized
    fun runWhenConnected(runnable: Runnable) {
        if (this.isBillingReady) {
            MRGSThreadUtil.runOnUiThread(runnable)
        } else {
            this.pendingRunnables.add(runnable)
            this.connectToService()
        }
    }

    /**
     * Logs the error, sends its text to the server log, and builds a failed result. A null product
     * gives an empty SKU and payload. Dispatching through dispatchFailedPurchase also advances any
     * running restore.
     */
    fun reportPurchaseError(error: MRGSError, product: MRGSBillingProduct?) {
        MRGSLog.function(true)
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), product)
        MRGSPayLog.instance().sendToServer(error.getErrorText())
        val sku = if (product != null) product.getSku() else ""
        val transaction = BankTransactionConverter.toBankTransaction(product)
        val payload = if (product != null) this.payloadStore.getDeveloperPayload(product.getSku()) else ""
        this.dispatchFailedPurchase(BankPurchaseResult(sku, product, transaction, error, payload))
    }

    // --- Connection ---

    override fun startConnection() {
        // Starting the connection explicitly and the onStart hook both go through
        // connectToService, so its guard against duplicate connections applies to each.
        this.connectToService()
    }

    /**
     * Synchronized with the setup callbacks, so the connected and connecting flags are read and
     * set under the same lock that resets them.
     */
    @Synchronized
    fun connectToService() {
        MRGSLog.d("MRGSGoogleBilling connectToService: connected=" + this.isConnected + " connecting=" + this.connecting)
        if (this.isConnected || this.connecting) {
            return
        }
        // Set before the executor runs. Calls arriving before setup finishes return at the guard
        // above.
        this.connecting = true
        Log.d("MRGSGoogleBilling", "startConnection")
        this.executor.execute(object : Runnable {
            override fun run() {
                try {
                    billingClient.startConnection(this@GoogleBilling)
                } catch (e: Exception) {
                    Log.e("MRGSGoogleBilling", "connection failed: $e")
                    val message = e.message
                    // Uses the exception message when it has one, otherwise a fixed description.
                    val description = if (MRGSStringUtils.isEmpty(message)) "Couldn't make the billing connection" else message
                    val failed = BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                        .setDebugMessage(description)
                        .build()
                    onBillingSetupFinished(failed)
                }
            }
        })
    }

    override fun onStart() {
        this.connectToService()
    }

    // --- BillingClientStateListener ---

    @Synchronized
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Cleared first, whatever the result, so the next runWhenConnected or connectToService can
        // try again after a failure.
        this.connecting = false
        this.isConnected = billingResult.responseCode == BillingClient.BillingResponseCode.OK
        if (!this.isConnected) {
            MRGSLog.d("MRGSGoogleBilling can not connect to billing service " + billingResult.debugMessage)
        } else {
            MRGSLog.d("MRGSGoogleBilling onBillingSetupFinished")
        }

        // The queue is copied and cleared under the lock that runWhenConnected queues under, so
        // each queued task runs once. Queued tasks run after a failed setup as well.
        val queue = LinkedList<Runnable>(this.pendingRunnables)
        this.pendingRunnables.clear()
        while (!queue.isEmpty()) {
            MRGSThreadUtil.runOnUiThread(queue.poll())
        }
    }

    @Synchronized
    override fun onBillingServiceDisconnected() {
        // Only the flags are cleared here. Reconnection waits for the next runWhenConnected or
        // connectToService call.
        MRGSLog.d("MRGSGoogleBilling onBillingServiceDisconnected")
        this.connecting = false
        this.isConnected = false
    }

    // --- PurchasesUpdatedListener ---

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        MRGSLog.function()
        // An error code or a null purchase list takes the error branch. USER_CANCELED is handled
        // separately from every other failure.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || purchases == null) {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                BillingMetrics.logCanceledEvent()
                val list = Optional.ofNullable(purchases)
                MRGSLog.function()
                if (list.isPresent()) {
                    for (purchase in list.get()) {
                        // Only the first SKU of each purchase is used, to look up the product and
                        // the stored payload.
                        val sku = purchase.getSkus().get(0)
                        val bankTransaction = BankTransaction.fromPurchase(purchase)
                        val info = this.findProduct(sku)
                        val product: MRGSBillingProduct = if (info.isPresent()) info.get() else BillingProduct(sku)
                        val payload = this.payloadStore.getDeveloperPayload(sku)
                        this.notifyCancelledPurchase(BankPurchaseResult(product.getSku(), product, bankTransaction, payload))
                    }
                } else {
                    // With no purchases in the callback, the last purchase request supplies the
                    // SKU. If no request was ever made, the product is null and the SKU is empty.
                    val product: MRGSBillingProduct? = if (this.purchaseRequest.isPresent()) BillingProduct(this.purchaseRequest.get().getProductId()) else null
                    val sku = if (product != null) product.getSku() else ""
                    val cancelledError: MRGSError = MRGSBillingError.MRGSBillingError(0, "User canceled purchase")
                    val payload: Optional<String>? = if (this.purchaseRequest.isPresent()) this.purchaseRequest.get().getDeveloperPayload() else Optional.of("")
                    // Ends with an empty string whenever the request has no payload, so the result
                    // never gets a missing payload.
                    val suppliedPayload = if (payload == null || !payload.isPresent()) Optional.of("") else payload
                    this.notifyCancelledPurchase(BankPurchaseResult(sku, product, cancelledError, suppliedPayload.get()))
                }
            } else {
                BillingMetrics.logFailedEvent()
                val debugMessage = billingResult.debugMessage
                val errorMessage = if (MRGSStringUtils.isNotEmpty(debugMessage)) {
                    "onPurchasesUpdated with debugMessage: $debugMessage"
                } else {
                    "onPurchasesUpdated with responseCode: " + billingResult.responseCode
                }
                val list = Optional.ofNullable(purchases)
                val responseCode = billingResult.responseCode
                MRGSLog.function()
                MRGSLog.error("proceedPurchasesError: $errorMessage")
                if (list.isPresent()) {
                    // Each purchase in the error callback is reported separately. Products missing
                    // from the cache are replaced by a bare BillingProduct built from the first
                    // SKU.
                    for (purchase in list.get()) {
                        val failure: MRGSError = MRGSBillingError.GoogleBillingError(responseCode, errorMessage)
                        val failedInfo = this.findProduct(purchase.getSkus().get(0))
                        this.reportPurchaseError(failure, if (failedInfo.isPresent()) failedInfo.get() else BillingProduct(purchase.getSkus().get(0)))
                    }
                } else {
                    // With no purchase list, the last request's SKU is used. An empty id finds no
                    // cached product, so the error is reported with a null product.
                    val failureId = if (this.purchaseRequest.isPresent()) this.purchaseRequest.get().getProductId() else ""
                    val failedOpt = this.findProduct(failureId)
                    this.reportPurchaseError(
                        MRGSBillingError.GoogleBillingError(responseCode, errorMessage),
                        if (failedOpt.isPresent()) failedOpt.get() else null
                    )
                }
            }
            return
        }
        BillingMetrics.logPurchasedEvent()
        // Success: the purchases are handed on for processing on a background thread.
        this.handlePurchases(purchases)
    }

    fun handlePurchases(purchases: List<Purchase>) {
        MRGSLog.function()
        // The list is copied before the background task starts, so the task iterates its own list.
        val list = LinkedList<Purchase>(purchases)
        ThreadUtils.invokeInBackground(object : Runnable {
            override fun run() {
                for (purchase in list) {
                    processPurchase(purchase)
                }
            }
        })
    }

    /**
     * Handles non-consumable purchases after the server answer arrives. The purchase is found by
     * its first SKU and must be acknowledged, or already be acknowledged, before success is
     * reported.
     */
    fun handleQueriedPurchases(item: CachedProduct, validationResult: ValidationResult, queryResult: BillingResult, purchases: List<Purchase>) {
        if (queryResult.responseCode != BillingClient.BillingResponseCode.OK) {
            reportPurchaseError(MRGSBillingError.GoogleBillingError(queryResult.responseCode, "queryPurchases with error: " + queryResult.toString()), item)
            return
        }

        val purchaseOpt = MRGSCollections.find(purchases, item.sku, this::matchesSku)
        if (!purchaseOpt.isPresent()) {
            reportPurchaseError(MRGSBillingError.MRGSBillingError(1, "Couldn't find purchase."), item)
            return
        }

        val purchase = purchaseOpt.get()
        // A purchase without an order id is stored with an empty id.
        val orderId = if (MRGSStringUtils.isNotEmpty(purchase.getOrderId())) purchase.getOrderId() else ""

        val currentUserId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("")
        val serverResult = validationResult.originalJson
        // Stores the server's answer JSON with the current user, so it can be kept in recordStore
        // once acknowledgment succeeds.
        val pendingTx = PendingTransaction(orderId, currentUserId, serverResult)

        // An already acknowledged purchase skips the acknowledge call but is saved and reported
        // the same way.
        if (purchase.isAcknowledged) {
            recordStore.saveTransaction(pendingTx)
            handleSuccessfulPurchase(Optional.ofNullable(this.buildPurchaseResult(item, validationResult, purchase, this.pendingPurchaseResult)))
            return
        }

        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.getPurchaseToken())
            .build()
        // Success is reported only after an OK acknowledgment. Any other code becomes a purchase
        // error and nothing is saved.
        billingClient.acknowledgePurchase(params) { result ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                recordStore.saveTransaction(pendingTx)
                handleSuccessfulPurchase(Optional.ofNullable(this.buildPurchaseResult(item, validationResult, purchase, this.pendingPurchaseResult)))
            } else {
                reportPurchaseError(MRGSBillingError.GoogleBillingError(result.responseCode, "onAcknowledgePurchaseResponse with error: " + result.toString()), item)
            }
        }
    }

    /**
     * Handles purchases of type "cons" after the server answer arrives. It queries INAPP
     * purchases, consumes the match and then reports success. Unlike the acknowledge path, nothing
     * is saved to recordStore.
     */
    fun consumePurchase(item: CachedProduct, validationResult: ValidationResult) {
        MRGSLog.function()
        ThreadUtils.invokeInBackground(object : Runnable {
            override fun run() {
                billingClient.queryPurchasesAsync(BillingClient.ProductType.INAPP, object : PurchasesResponseListener {
                    override fun onQueryPurchasesResponse(queryResult: BillingResult, purchases: List<Purchase>) {
                        if (queryResult.responseCode != BillingClient.BillingResponseCode.OK) {
                            reportPurchaseError(MRGSBillingError.GoogleBillingError(queryResult.responseCode, "queryPurchases with debugMessage: " + queryResult.toString()), item)
                        } else {
                            val purchaseOpt = MRGSCollections.find(purchases, item.sku, this@GoogleBilling::matchesConsumableSku)
                            if (!purchaseOpt.isPresent()) {
                                reportPurchaseError(MRGSBillingError.MRGSBillingError(1, "Couldn't find purchase."), item)
                            } else {
                                val purchase = purchaseOpt.get()
                                val consumeParams: ConsumeParams = ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build()
                                val consumeListener = object : ConsumeResponseListener {
                                    override fun onConsumeResponse(consumeResult: BillingResult, purchaseToken: String) {
                                        if (consumeResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                            // Success is reported only after an OK consume result.
                                            // Other codes are reported as errors for this product.
                                            handleSuccessfulPurchase(Optional.ofNullable(buildPurchaseResult(item, validationResult, purchase, pendingPurchaseResult)))
                                        } else {
                                            reportPurchaseError(MRGSBillingError.GoogleBillingError(consumeResult.responseCode, "consumeAsync with error: " + consumeResult.toString()), item)
                                        }
                                    }
                                }
                                billingClient.consumeAsync(consumeParams, consumeListener)
                            }
                        }
                    }

                })
            }
        })
    }

    // --- Purchase processing ---

    fun processPurchase(purchase: Purchase) {
        MRGSLog.function()
        // Each of the three purchase states takes its own path: error, server check or reuse of a
        // stored answer, or a pending notice.
        when (purchase.purchaseState) {
            Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                this.reportPurchaseError(MRGSBillingError.MRGSBillingError(0, "proceedPurchase UNSPECIFIED_STATE"),
                    this.findProduct(purchase.getSkus().get(0)).orElse(null))
            }
            Purchase.PurchaseState.PURCHASED -> {
                MRGSLog.function()
                // Only the first SKU is used. The product must be in the cache, or the purchase is
                // reported as failed.
                val sku = purchase.getSkus().get(0)
                val productInfo = this.findProduct(sku)
                if (productInfo.isPresent()) {
                    val item = productInfo.get()
                    val detailsJson = item.skuDetails.originalJson
                    val purchaseJson = purchase.originalJson
                    val sig = purchase.signature
                    val savedPayload = this.payloadStore.getDeveloperPayload(sku)
                    MRGSLog.vp("purchaseData = $purchaseJson")
                    MRGSLog.vp("dataSignature = $sig")
                    MRGSLog.vp("purchaseInfo = $detailsJson")
                    MRGSLog.vp("payload = $savedPayload")
                    MRGSMobTrackingDispatcher.dispatchPurchase(detailsJson, purchaseJson, sig)
                    val transaction = BankTransaction.fromPurchase(purchase)
                    // The cached product object is updated in place with this transaction's id,
                    // raw result and token.
                    item.transactionId = transaction.getTransactionId()
                    item.rawPurchaseInfo = transaction.getRawPurchaseResult()
                    item.purchaseToken = purchase.getPurchaseToken()
                    val purchaseResult: Optional<MRGSBankPurchaseResult> = Optional.of(BankPurchaseResult(item.getSku(), item, transaction, savedPayload))
                    val txId = transaction.getTransactionId()
                    val userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("")
                    val cached: PendingTransaction? = recordStore.getTransaction(txId, userId)
                    // A stored answer for this transaction and user is merged into the
                    // transaction, and success is reported without contacting the server again.
                    if (cached != null) {
                        BillingUtils.mergeTransactionData(transaction, ValidationResult(cached.validationResult, true))
                        handleSuccessfulPurchase(purchaseResult)
                    } else {
                        // Overwrites any earlier pending result. buildPurchaseResult only reuses
                        // it when its transaction id matches the order id.
                        this.pendingPurchaseResult = purchaseResult
                        // Sends at most one receipt per SKU at a time. A second purchase of the
                        // same SKU arriving before the answer is not sent.
                        if (!this.pendingReceiptSkus.contains(purchase.getSkus().get(0))) {
                            val sendingParams = MRGSMap()
                                .addObject("signature", purchase.signature)
                                .addObject("data", purchase.originalJson)
                            val transactionReceipt = MRGSJson.stringWithMap(sendingParams)
                            val receiptRequest = MRGSRequest.BankCheckReceipt(false)
                            receiptRequest.setGooglePurchaseInfo(item.skuDetails.originalJson, purchase.originalJson, purchase.signature)
                            // Micros are converted to units. Example: 990000 micros times 1.0E-6
                            // gives 0.99 with the currency code. Without micros or a currency, the
                            // product's price field is used instead.
                            if (item.skuDetails.priceAmountMicros > 0L && !MRGSStringUtils.isEmpty(item.skuDetails.priceCurrencyCode)) {
                                receiptRequest.setPrice(item.skuDetails.priceAmountMicros * 1.0E-6, item.skuDetails.priceCurrencyCode)
                            } else {
                                receiptRequest.setPrice(item.price)
                            }
                            val promoCode = this.payloadStore.getPromoCode(item.sku)
                            receiptRequest.setProductDescription(item.description)
                                .setProductTitle(item.title)
                                .setProductSku(item.sku)
                                .setTransactionReceipt(transactionReceipt)
                                .setTransactionId(item.transactionId)
                                .setDeveloperPayload(savedPayload)
                                .setQuantity(purchase.quantity)
                                .setPromoCode(promoCode)
                                .setBilling("google")
                            // For "cons" products, the user id comes from the payload store entry
                            // for the SKU, with the current user id as the second argument. Other
                            // types use the current user id directly.
                            if (item.type == "cons") {
                                receiptRequest.setUserId(this.payloadStore.getUserId(purchase.getSkus().get(0), MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("")))
                            } else {
                                receiptRequest.setUserId(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""))
                            }
                            // A purchase with an empty order id is sent with the promo flag set.
                            if (MRGSStringUtils.isEmpty(purchase.getOrderId())) {
                                receiptRequest.setPromoFlag(true)
                            }
                            // The offer price is added only when the intro price, period and
                            // micros strings are all non-empty. Example: 490000 introductory
                            // micros become 0.49.
                            if (!MRGSStringUtils.isEmpty(item.introductoryPrice) && !MRGSStringUtils.isEmpty(item.introductoryPeriod) && !MRGSStringUtils.isEmpty(item.introductoryPriceMicros)) {
                                if (item.skuDetails.introductoryPriceAmountMicros > 0L && !MRGSStringUtils.isEmpty(item.skuDetails.priceCurrencyCode)) {
                                    receiptRequest.addOfferPrice(item.skuDetails.introductoryPriceAmountMicros * 1.0E-6, item.skuDetails.priceCurrencyCode)
                                } else {
                                    receiptRequest.addOfferPrice(item.skuDetails.introductoryPrice)
                                }
                            }
                            receiptRequest.setProductType(item.type)
                            MRGSLog.d("billing params2Send = " + receiptRequest.build())
                            // The SKU is marked before the request is queued. requestSuccess and
                            // requestFail remove it again when they handle the answer.
                            this.pendingReceiptSkus.add(purchase.getSkus().get(0))
                            MRGSTransferManager.addToSendingBuffer(receiptRequest)
                        }
                    }
                } else {
                    // The lookup here repeats the one that just failed, so the error is reported
                    // with a null product.
                    this.reportPurchaseError(MRGSBillingError.MRGSBillingError(3,
                        "purchaseComplete failed, cause: Couldn't find product in cache."),
                        this.findProduct(purchase.getSkus().get(0)).orElse(null))
                }
            }
            Purchase.PurchaseState.PENDING -> {
                // Pending purchases are only reported. No receipt is sent and nothing is
                // acknowledged or consumed here.
                val bankTransaction = BankTransaction.fromPurchase(purchase)
                val info = this.findProduct(purchase.getSkus().get(0))
                val product: MRGSBillingProduct = if (info.isPresent()) info.get() else BillingProduct(purchase.getSkus().get(0))
                val payload = this.payloadStore.getDeveloperPayload(purchase.getSkus().get(0))
                this.dispatchPendingPurchase(BankPurchaseResult(purchase.getSkus().get(0), product, bankTransaction, payload))
            }
        }
    }

    fun handleSuccessfulPurchase(purchaseResult: Optional<MRGSBankPurchaseResult>) {
        // An empty result does nothing. No payload is removed and no delegate call is made.
        if (!purchaseResult.isPresent) {
            return
        }
        val result = purchaseResult.get()
        // The stored payload for the SKU is removed before the delegate is told of the success.
        this.payloadStore.removePayload(result.getProductId())
        MRGSThreadUtil.runOnUiThread(object : Runnable {
            override fun run() {
                this@GoogleBilling.notifySuccessfulPurchase(result)
            }
        })
    }

    fun dispatchPendingPurchase(pendingResult: BankPurchaseResult) {
        // Moves the pending notice to the UI thread, where the restore countdown also runs.
        MRGSThreadUtil.runOnUiThread(object : Runnable {
            override fun run() {
                this@GoogleBilling.notifyPendingPurchase(pendingResult)
            }
        })
    }

    fun dispatchFailedPurchase(purchaseResult: BankPurchaseResult) {
        // Moves the failure notice to the UI thread, so the delegate and restore countdown never
        // run on a billing or background thread.
        MRGSThreadUtil.runOnUiThread(object : Runnable {
            override fun run() {
                this@GoogleBilling.notifyFailedPurchase(purchaseResult)
            }
        })
    }

    // --- Receipt validation ---

    override fun requestSuccess(result: ValidationResult, params: MRGSMap) {
        MRGSLog.d("MRGSGoogleBilling requestSuccess answer: " + result.getError())
        // When the answer has no SKU, it is recovered from the GOOGLE_ITEM entry of the parameters
        // that were sent.
        val sentParams = params.get("SENDING_PARAMS") as MRGSMap?
        var sku = result.sku
        if (MRGSStringUtils.isEmpty(sku) && sentParams != null) {
            val googleItem = sentParams.get("GOOGLE_ITEM") as String?
            if (!MRGSStringUtils.isEmpty(googleItem)) {
                sku = BillingProduct.createWithPurchaseInfo(googleItem).sku
            }
        }
        val info = this.findProduct(sku)
        val product = info.orElse(null)
        // A known product leaves the pending list and is then consumed ("cons") or looked up for
        // acknowledgment.
        if (product != null) {
            this.pendingReceiptSkus.remove(sku)
            MRGSLog.function()
            if (product.type == "cons") {
                this.consumePurchase(product, result)
            } else {
                this.queryPurchaseForProduct(product, result)
            }
        } else {
            // An unknown SKU clears every pending SKU, not just this one, before the error is
            // reported.
            this.pendingReceiptSkus.clear()
            this.reportPurchaseError(MRGSBillingError.MRGSBillingError(3, "Unknown sku: $sku"),
                BillingProduct(sku))
        }
    }

    fun queryPurchaseForProduct(item: CachedProduct, validationResult: ValidationResult) {
        MRGSLog.function()
        ThreadUtils.invokeInBackground(object : Runnable {
            override fun run() {
                // Only type "subs" is queried as a subscription; every other non-consumable type
                // is queried as INAPP.
                val productType = if (item.type == "subs") BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP
                billingClient.queryPurchasesAsync(productType, object : PurchasesResponseListener {
                    override fun onQueryPurchasesResponse(queryResult: BillingResult, purchases: List<Purchase>) {
                        handleQueriedPurchases(item, validationResult, queryResult, purchases)
                    }
                })
            }
        })
    }

    /**
     * Compares only the purchase's first SKU, so a purchase listing this SKU in a later position
     * does not match.
     */
    fun matchesSku(purchase: Purchase, sku: String?): Boolean {
        return purchase.getSkus().get(0) == sku
    }

    /**
     * Same first-SKU comparison, used to pick the purchase to consume.
     */
    fun matchesConsumableSku(purchase: Purchase, sku: String?): Boolean {
        return purchase.getSkus().get(0) == sku
    }

    /**
     * Reuses the pending result's transaction and payload only when that transaction's id equals
     * this purchase's order id. Otherwise the payload store and a fresh transaction are used.
     * Either way, the server answer is merged into the transaction.
     */
    fun buildPurchaseResult(item: CachedProduct, validationResult: ValidationResult, purchase: Purchase, existingPurchaseResult: Optional<MRGSBankPurchaseResult>): BankPurchaseResult {
        val sku = item.getSku()
        var transaction: MRGSBankTransaction? = null
        if (existingPurchaseResult.isPresent) {
            transaction = existingPurchaseResult.get().getTransaction()
        }
        var purchasePayload: String
        var purchaseTransaction: BankTransaction
        // Example: the pending result came from purchase A, but purchase B with a different order
        // id is being finalized, so B's result is rebuilt from B.
        if (transaction is BankTransaction && transaction.getTransactionId() == purchase.getOrderId()) {
            purchasePayload = existingPurchaseResult.get().getDeveloperPayload()
            purchaseTransaction = transaction
        } else {
            purchasePayload = this.payloadStore.getDeveloperPayload(purchase.getSkus().get(0))
            purchaseTransaction = BankTransaction.fromPurchase(purchase)
        }
        BillingUtils.mergeTransactionData(purchaseTransaction, validationResult)
        return BankPurchaseResult(sku, item, purchaseTransaction, purchasePayload)
    }

    override fun requestFail(statusCode: Int, statusMessage: String?, sku: String?, params: MRGSMap?) {
        var productId = sku
        // Without a SKU, the last purchase request's product id is used. With no request either,
        // the lookup finds nothing.
        if (productId == null) {
            productId = if (this.purchaseRequest.isPresent()) this.purchaseRequest.get().getProductId() else null
        }
        val product = this.findProduct(productId).orElse(null)
        if (product != null) {
            // A known product leaves the pending list. Status 5 also drops its stored payload.
            this.pendingReceiptSkus.remove(productId)
            if (statusCode == 5) {
                this.payloadStore.removePayload(product.getSku())
            }
        } else {
            // When no product is found, every pending SKU is cleared.
            this.pendingReceiptSkus.clear()
        }
        // The error is always reported, with a null product when the lookup failed.
        this.reportPurchaseError(MRGSBillingError.MRGSBillingError(statusCode, statusMessage), product)
    }

    // --- Helpers ---

    fun collectProduct(product: CachedProduct) {
        // A SKU loaded again replaces the earlier cached entry.
        this.products[product.sku] = product
    }

    fun findProduct(sku: String?): Optional<CachedProduct> {
        MRGSLog.function()
        // A null SKU, or one not in the cache, gives an empty Optional.
        if (sku != null && products.containsKey(sku)) {
            val item = products[sku]
            MRGSLog.d("getProductInfoInternal item is: $item")
            return Optional.ofNullable(item)
        }
        MRGSLog.d("getProductInfoInternal item is: null")
        return Optional.empty()
    }

    override fun getBillingName(): String {
        // The same name is set on each receipt request in processPurchase.
        return "google"
    }
}
