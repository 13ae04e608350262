/*
 * Connects the MRGS billing interface to the Amazon Appstore purchasing SDK. Product lookups,
 * purchases and restores are sent to PurchasingService, and its answers arrive in the
 * PurchasingListener callbacks of this class. Products from getProductData are cached by SKU for
 * five minutes, and every purchase or restore looks its product up in that cache. A successful
 * receipt is either matched against a stored validation record or sent to the MRGS server through
 * the transfer buffer, and the server's answer comes back in requestSuccess or requestFail. Those
 * methods clear the pending maps, confirm fulfillment with Amazon and hand results to the delegate
 * on the UI thread. A restore ends when its last pending receipt is answered.
 */
package games.my.mrgs.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.amazon.device.drm.LicensingService
import com.amazon.device.drm.model.AppstoreSDKModes
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.ProductType
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.RequestId
import com.amazon.device.iap.model.UserDataResponse
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest
import games.my.mrgs.billing.internal.BillingDiagnostic
import games.my.mrgs.billing.internal.MRGSPayLog
import games.my.mrgs.billing.internal.PayloadStorageV2
import games.my.mrgs.billing.internal.PendingTransaction
import games.my.mrgs.billing.internal.TransactionRecordStore
import games.my.mrgs.billing.internal.ValidationResult
import games.my.mrgs.billing.internal.BillingRequestCallback
import games.my.mrgs.billing.internal.PendingPurchase
import games.my.mrgs.billing.internal.AmazonActivityNotifier
import games.my.mrgs.billing.internal.utils.BillingUtils
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.utils.MRGSSharedPreferences
import games.my.mrgs.utils.MRGSStringUtils
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.optional.Consumer
import games.my.mrgs.utils.optional.Optional
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Construction requires the Amazon DRM classes on the classpath. Registering the listener and
 * checking the license are posted to the UI thread, so they happen asynchronously from the
 * constructor.
 */
internal class AmazonBilling(context: Context) :
    MRGSBilling(), PurchasingListener, BillingRequestCallback {

    companion object {
        /**
         * Product data older than this, measured from the last successful getProductData answer,
         * is fetched again by requestProductsInfo.
         */
        private val PRODUCTS_CACHE_TIMEOUT = TimeUnit.MINUTES.toMillis(5)
    }

    /**
     * When set, every product response delivered through notifyProductsResponse is followed by
     * restoreTransaction.
     */
    private var autoRestoreEnabled = false
    /**
     * Stays empty until setDelegate is called. Every notify method checks isPresent, so results
     * are dropped while no delegate is set.
     */
    private var delegate: Optional<MRGSBillingDelegate> = Optional.empty()

    /**
     * Time in milliseconds of the last SUCCESSFUL product data answer. The initial zero makes the
     * first request go to Amazon.
     */
    private var lastProductsRequestTime: Long = 0
    /**
     * SKU-to-product cache filled by onProductDataResponse. Entries are overwritten but never
     * removed, and purchases and restores fail for SKUs that are missing here.
     */
    private val productsBySku = ConcurrentHashMap<String, BillingProduct>()

    /**
     * Receipts of the current restore, keyed by receipt id. Each one is removed when it fails
     * locally or its server answer arrives, and an empty map marks the restore as finished.
     */
    private val pendingReceipts = ConcurrentHashMap<String, PendingPurchase>()
    /**
     * Maps a purchase RequestId returned by PurchasingService to its product, so that a failed
     * PurchaseResponse can name the product. The entry is removed after every response.
     */
    private val purchaseRequests = ConcurrentHashMap<RequestId, MRGSBillingProduct>()
    /**
     * Set by restoreTransaction to reject overlapping restores, and cleared when completion is
     * reported. It is volatile because it is touched from different threads, including the
     * background thread of restoreReceipts.
     */
    @Volatile
    private var restoreInProgress = false


    /**
     * Set by the license check callback from the SDK mode and sent to the server with every
     * verification. It is false until that callback runs.
     */
    private var sandboxMode = false

    /**
     * Developer payloads saved per SKU and user in startPurchase, and read back by SKU when
     * purchase results are built.
     */
    private val payloadStorage = PayloadStorageV2()
    /**
     * Server validation results of non-consumable purchases. They are saved in requestSuccess and
     * looked up in onPurchaseResponse to skip a repeat server check.
     */
    private val transactionRecords = TransactionRecordStore()

    /**
     * Purchases sent to the server and not yet answered, keyed by transaction id. The map keeps
     * the same receipt from being sent twice and gives requestSuccess the receipt it reports.
     */
    private val pendingVerifications: MutableMap<String, PendingPurchase> = Collections.synchronizedMap(HashMap())

    init {
        try {
            // Throws ClassNotFoundException when the Amazon DRM SDK is absent. The catch below
            // rethrows it, so construction fails rather than continuing without the SDK.
            Class.forName("com.amazon.device.drm.LicensingService")

            MRGSThreadUtil.runOnUiThread {
                try {
                    // Registers this object as the receiver of PurchasingService answers: product
                    // data, purchase responses and purchase updates.
                    PurchasingService.registerListener(context, this)
                    MRGService.getInstance().currentActivity?.let { activity ->
                        AmazonActivityNotifier.notifyActivityVisible(activity)
                    }
                    // The license answer arrives asynchronously and is only logged. The SDK mode
                    // is read inside the same callback to set sandboxMode.
                    LicensingService.verifyLicense(context) { response ->
                        MRGSLog.d("AmazonBilling#verifyLicense - $response")
                        val mode = LicensingService.getAppstoreSDKMode()
                        sandboxMode = AppstoreSDKModes.SANDBOX.name == mode
                    }
                } catch (e: Exception) {
                    // Any SDK error here is logged and swallowed. The object still exists,
                    // possibly without a registered listener or a completed license check.
                    MRGSLog.error("Couldn't initialize MRGSAmazonBilling.", e)
                }
            }
        } catch (e: ClassNotFoundException) {
            throw e
        }
    }

    override fun getBillingName(): String {
        return "amazon"
    }

    /**
     * Availability is decided only by whether the Amazon purchasing classes can be loaded.
     */
    override fun isBillingAvailable(context: Context): Boolean {
        return try {
            Class.forName("com.amazon.device.iap.PurchasingService")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    /**
     * Answers synchronously on the caller's thread using the same class check. A null callback
     * makes this a no-op.
     */
    override fun isBillingAvailable(context: Context, callback: MRGSBilling.MRGSBillingAvailableCallback?) {
        callback?.onAvailable(isBillingAvailable(context))
    }

    /**
     * The value is only stored here. It takes effect at the next product response delivered by
     * notifyProductsResponse.
     */
    override fun autoRestoreTransactions(enabled: Boolean) {
        MRGSLog.d("a autoRestoreTransactions is ${if (enabled) "enabled" else "disabled"}")
        autoRestoreEnabled = enabled
    }

    /**
     * Opens the Amazon memberships and subscriptions web page in whichever app handles
     * ACTION_VIEW. startActivity throws if no app can handle it.
     */
    override fun openSubscriptionManager(activity: Activity) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://www.amazon.com/yourmembershipsandsubscriptions")
        activity.startActivity(intent)
    }

    /**
     * Returns only cached products. The result is null for a null or empty SKU, or for one that
     * was never returned by getProductData.
     */
    override fun getProductInfo(sku: String?): MRGSBillingProduct? {
        return if (sku.isNullOrEmpty() || !productsBySku.containsKey(sku)) {
            null
        } else productsBySku[sku]
    }

    override fun redeemPromoCode(promoCode: String?) {}
    /**
     * Returns a snapshot copy, so later cache updates don't change the list the caller holds.
     */
    override fun getLoadedProducts(): List<MRGSBillingProduct> {
        MRGSLog.function()
        return ArrayList(productsBySku.values)
    }

    override fun setDelegate(delegate: MRGSBillingDelegate?) {
        MRGSLog.function()
        this.delegate = Optional.ofNullable(delegate)
    }

    override fun buyItem(sku: String?) {
        MRGSLog.function()
        buyItem(sku, null)
    }

    /**
     * Wraps the arguments into a purchase request. A null SKU is reported through the
     * failed-purchase callback rather than thrown.
     */
    override fun buyItem(sku: String?, developerPayload: String?) {
        MRGSLog.function()
        if (sku == null) {
            reportPurchaseError(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null)
            return
        }
        val purchaseRequest = MRGSBankPurchaseRequest(
            sku, developerPayload
        )
        startPurchase(purchaseRequest)
    }

    override fun buyItem(request: MRGSBankPurchaseRequest?) {
        if (request == null) {
            reportPurchaseError(
                MRGSBillingError.MRGSBillingError(
                    3,
                    "MRGSBankPurchaseRequest can not be null"), null)
            return
        }
        startPurchase(request)
    }

    /**
     * Serves the request from the cache when the cache is fresh and holds every requested SKU.
     * Otherwise it asks Amazon, and the answer arrives in onProductDataResponse.
     */
    override fun requestProductsInfo(request: MRGSBankProductsRequest?) {
        MRGSLog.function()
        if (request == null || request.isEmpty) {
            notifyProductsError(
                BankProductsResponse.newInstance(
                    MRGSBillingError.MRGSBillingError(
                        3, "productsRequest with empty products"
                    )
                )
            )
            return
        }
        val skuSet: MutableSet<String> = HashSet()
        for (product in request.items) {
            // The first element of each request item is taken as the SKU. Repeated SKUs collapse
            // in the set.
            skuSet.add(product.first as String)
        }
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).loadProducts()
        //check cache
        val cacheRefreshRequired = (productsBySku.isEmpty()
                || System.currentTimeMillis() > lastProductsRequestTime + PRODUCTS_CACHE_TIMEOUT)
        // A refresh is needed when the cache is empty or older than PRODUCTS_CACHE_TIMEOUT. For
        // example, with the last answer at t = 0, a call at t = 4 min can use the cache and a call
        // at t = 6 min cannot.
        if (!cacheRefreshRequired) {
            for (sku in skuSet) {
                if (!productsBySku.containsKey(sku)) {
                    // A single uncached SKU sends the whole set to Amazon again, not just the
                    // missing SKUs.
                    PurchasingService.getProductData(skuSet)
                    return
                }
            }
            // A cache hit answers with every cached product, including ones not in this request,
            // and with an empty list of failed SKUs. lastProductsRequestTime is not renewed.
            notifyProductsResponse(
                BankProductsResponse.newInstance(
                    ArrayList(productsBySku.values),
                    Collections.emptyList<String>()
                )
            )
            return
        }
        PurchasingService.getProductData(skuSet)
    }

    /**
     * Needs the product cache, because each restored receipt is looked up there. With an empty
     * cache the call returns without notifying the delegate.
     */
    override fun restoreTransaction() {
        MRGSLog.function()
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).restoreTransactions()
        if (productsBySku.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty")
            return
        }
        if (restoreInProgress) {
            MRGSLog.d("restoreTransaction is already running")
            return
        }
        restoreInProgress = true
        // The restore starts with no pending receipts; onPurchaseUpdatesResponse refills the map.
        pendingReceipts.clear()
        // Passing true asks Amazon for the full purchase history rather than only the changes
        // since the last call. The answer arrives in onPurchaseUpdatesResponse.
        PurchasingService.getPurchaseUpdates(true)
    }

    private fun notifyProductsResponse(response: BankProductsResponse) {
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent) {
                delegate.get().onReceiveProductsResponse(
                    response
                )
            }
            // Runs after every delegated product response, including cache hits. With auto-restore
            // on, each product load therefore also starts a restore, unless one is already
            // running.
            if (autoRestoreEnabled) {
                restoreTransaction()
            }
        }
    }

    private fun notifyProductsError(response: BankProductsResponse) {
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent) {
                delegate.get().onReceiveProductsError(
                    response
                )
            }
        }
    }


    /**
     * Converts each Amazon product into a cached BillingProduct. The response reports only this
     * answer's products plus the SKUs Amazon could not find. Any status other than SUCCESSFUL
     * becomes a products error carrying the status ordinal.
     */
    override fun onProductDataResponse(response: ProductDataResponse) {
        when (response.requestStatus) {
            ProductDataResponse.RequestStatus.SUCCESSFUL -> {
                val items = response.productData
                val products: MutableList<MRGSBillingProduct> = ArrayList(items.size)
                for (item in items.values) {
                    val product = BillingProduct()
                    product.sku = item.sku
                    product.price = item.price
                    product.title = item.title
                    // These type strings are compared later: requestSuccess treats "cons" as
                    // consumable and does not store a transaction record for it.
                    product.type = when (item.productType) {
                        ProductType.CONSUMABLE -> "cons"
                        ProductType.ENTITLED -> "noncons"
                        ProductType.SUBSCRIPTION -> "subs"
                        else -> "Unknown"
                    }
                    product.description = item.description
                    products.add(product)
                    MRGSLog.function()
                    MRGSLog.d("add item sku: " + product.sku + "; item: " + product)
                    productsBySku[product.sku] = product
                    MRGSLog.d("size: " + productsBySku.size)
                }
                // A null set of unavailable SKUs becomes an empty set, so the response does not
                // carry null.
                val failedSkus = response.unavailableSkus ?: HashSet()
                // Only a successful answer renews the cache timestamp.
                lastProductsRequestTime = System.currentTimeMillis()
                notifyProductsResponse(
                    BankProductsResponse.newInstance(
                        products, failedSkus
                    )
                )
            }
            else -> {
                notifyProductsError(
                    BankProductsResponse.newInstance(
                        MRGSBillingError.MRGSBillingError(
                            3,
                            "Amazon just return failed status: " + response.requestStatus.ordinal
                        )
                    )
                )
            }
        }
    }

    /**
     * A successful purchase either reuses a stored validation record or is sent to the server. Any
     * other status is mapped to an error for the requesting product. In both branches the
     * RequestId entry is removed afterwards.
     */
    override fun onPurchaseResponse(purchaseResponse: PurchaseResponse) {
        if (purchaseResponse.requestStatus == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            MRGSLog.function()
            val receipt = purchaseResponse.receipt
            val editor = MRGSSharedPreferences
                .newInstance("amazon.receipt.preferences")
                .edit()
            val userId = MRGSUsers.getInstance().getCurrentUserId()
            // Remembers which MRGS user bought this receipt, so restoreReceipts can verify it for
            // that user even if a different user is logged in later. requestSuccess and
            // requestFail remove the entry.
            editor.putString(receipt.receiptId, userId)
            editor.apply()
            val productId = purchaseResponse.receipt.sku
            // The product is taken from the cache by the receipt's SKU, not from purchaseRequests.
            // An uncached SKU ends as an error with no product attached.
            val product = getProductInfo(productId) as BillingProduct?
            if (product == null) {
                val err = MRGSBillingError.MRGSBillingError(
                    3,
                    "[Billing] MRGSPurchaseItem not found by sku: $productId"
                )
                reportPurchaseError(err, null)
            } else {
                val developerPayload = payloadStorage.getDeveloperPayload(productId)
                val transaction = BankTransaction.fromPurchase(purchaseResponse)
                product.transactionId = transaction.transactionId
                product.rawPurchaseInfo = transaction.rawPurchaseResult
                // A record exists only for non-consumables validated earlier for this transaction
                // and user. Such a purchase is reported from the stored result without a new
                // server call.
                val record = transactionRecords.getTransaction(
                    transaction.transactionId,
                    MRGSUsers.getInstance().currentUserIdOptional.orElse("")
                )
                if (record != null) {
                    BillingUtils.mergeTransactionData(transaction, ValidationResult(record.validationResult, true))
                    notifyPurchaseResult(
                        Optional.of(
                            BankPurchaseResult(productId, product, transaction, developerPayload)
                        )
                    )
                } else {
                    verifyPurchaseOnServer(
                        product,
                        PendingPurchase(
                            purchaseResponse.receipt,
                            purchaseResponse.userData
                        ),
                        MRGSUsers.getInstance().currentUserIdOptional.orElse(""),
                        developerPayload
                    )
                }
            }
        } else {
            // May be null when startPurchase did not record this RequestId; the error is then
            // reported without a product.
            val purchaseRequest = purchaseRequests[purchaseResponse.requestId]
            val error: MRGSError = when (purchaseResponse.requestStatus) {
                PurchaseResponse.RequestStatus.ALREADY_PURCHASED -> MRGSBillingError.MRGSBillingError(
                    1,
                    "[Billing] Already purchased"
                )
                PurchaseResponse.RequestStatus.INVALID_SKU -> MRGSBillingError.MRGSBillingError(
                    3,
                    "[Billing] Invalid sku"
                )
                PurchaseResponse.RequestStatus.NOT_SUPPORTED -> MRGSBillingError.MRGSBillingError(
                    3,
                    "[Billing] Not supported"
                )
                PurchaseResponse.RequestStatus.FAILED -> MRGSBillingError.MRGSBillingError(
                    3,
                    "[Billing] Failed"
                )
                else -> MRGSBillingError.MRGSBillingError(
                    3,
                    "[Billing] Unknown error"
                )
            }
            reportPurchaseError(error, purchaseRequest)
        }
        // Removed after both branches, so the map does not keep answered requests.
        purchaseRequests.remove(purchaseResponse.requestId)
    }

    override fun onUserDataResponse(userDataResponse: UserDataResponse) {
        Log.w("AmazonBilling ", "PurchasingListener.onUserDataResponse not implemented")
    }

    /**
     * Collects the non-canceled receipts and verifies them on a background thread. onFail ends the
     * restore and reports completion when there is nothing left to verify.
     */
    override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse) {
        val onFail = Consumer { message: String? ->
            if (MRGSStringUtils.isNotEmpty(message)) {
                MRGSLog.d(message)
            }
            pendingReceipts.clear()
            restoreInProgress = false
            notifyRestoreCompleted()
        }
        if (response.requestStatus != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            onFail.accept("restoreTransaction failed: status - " + response.requestStatus.ordinal)
            return
        }
        for (receipt in response.receipts) {
            if (receipt.isCanceled) {
                MRGSLog.d(
                    "a canceled purchase: " + receipt.sku
                        + " transactionId: " + receipt.receiptId
                        + " purchase date: " + receipt.purchaseDate
                        + " cancelData: " + receipt.cancelDate
                )
                continue
            }
            // Keyed by receipt id, so a receipt listed twice is verified only once.
            pendingReceipts[receipt.receiptId] =
                PendingPurchase(receipt, response.userData)
        }
        if (pendingReceipts.isEmpty()) {
            onFail.accept("restoreTransaction receipts list is empty")
            return
        }
        // restoreReceipts reads SharedPreferences and queues network requests, so it runs off the
        // callback thread.
        ThreadUtils.invokeInBackground { restoreReceipts(onFail) }
    }

    /**
     * The checks run in order: cached product, current activity, logged-in user, then payload
     * size. The first failing check is reported with whatever product is known, and nothing is
     * sent to Amazon.
     */
    private fun startPurchase(request: MRGSBankPurchaseRequest){
        MRGSLog.function()
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).buyProduct()
        val activity = MRGService.getInstance().currentActivity
        val product = getProductInfo(request.productId)
        if (product == null) {

            val e: MRGSError = MRGSBillingError.MRGSBillingError(
                3,
                "Invalid SKU: " + request.productId
            )
            reportPurchaseError(e, BillingProduct(request.productId))
            return
        }
        if (activity == null) {
            val err = MRGSBillingError.MRGSBillingError(
                1,
                "[MRGS] BuyItem: activity is null"
            )
            reportPurchaseError(err, product)
            return
        }
        if (!MRGSUsers.getInstance().currentUserIdOptional.isPresent) {
            reportPurchaseError(MRGSBillingError.unknownUser(), product)
            return
        }
        val developerPayload = request.developerPayload.orElse(null)
        // The limit counts UTF-8 bytes, not characters. For example, 200 ASCII characters pass,
        // but 200 two-byte characters make 400 bytes and fail.
        if (developerPayload != null && developerPayload.toByteArray().size > 255) {
            val err = MRGSBillingError.MRGSBillingError(
                1,
                "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"
            )
            reportPurchaseError(err, product)
            return
        }
        // Saved before the purchase starts, so that onPurchaseResponse and requestSuccess can read
        // the payload back by SKU.
        payloadStorage.savePayload(request.productId, MRGSUsers.getInstance().currentUserIdOptional.get(), developerPayload, null)
        BillingMetrics.logPurchasingEvent()
        val requestId = PurchasingService.purchase(product.sku)
        // Stored after the call returns. The entry lets onPurchaseResponse attach the product to a
        // failure.
        purchaseRequests[requestId] = product
    }

    /**
     * Builds a failed result from whatever product is known. A null product yields an empty SKU
     * for both the result and the payload lookup. Delivery is posted to the UI thread.
     */
    fun reportPurchaseError(e: MRGSError, product: MRGSBillingProduct?) {
        MRGSLog.function(true)
        MRGSPayLog.log("requestFail", "Answer from server " + e.errorText, product)
        val transaction = BankTransactionConverter.toBankTransaction(product)
        val payload = payloadStorage.getDeveloperPayload(product?.sku ?: "")
        postFailedPurchase(
            BankPurchaseResult(
                (product?.sku) ?: "",
                product,
                transaction,
                e,
                payload
            )
        )
    }

    /**
     * Runs on the UI thread. During a restore, if pendingReceipts is empty after this result,
     * restore completion is also reported.
     */
    private fun notifySuccessfulPurchase(result: BankPurchaseResult) {
        if (delegate.isPresent) {
            delegate.get().onReceiveSuccessfulPurchase(
                result
            )
        }
        if (restoreInProgress && pendingReceipts.isEmpty()) {
            restoreInProgress = false
            notifyRestoreCompleted()
        }
    }

    /**
     * An empty Optional is ignored; otherwise delivery is posted to the UI thread.
     */
    private fun notifyPurchaseResult(data: Optional<BankPurchaseResult>) {
        if (!data.isPresent) return
        val result = data.get()
        MRGSThreadUtil.runOnUiThread { notifySuccessfulPurchase(result) }
    }

    /**
     * Uses the same completion check as notifySuccessfulPurchase, so a restore also ends when its
     * last receipt fails.
     */
    private fun notifyFailedPurchase(result: BankPurchaseResult) {
        if (delegate.isPresent) {
            delegate.get().onReceiveFailedPurchase(result)
        }
        if (restoreInProgress && pendingReceipts.isEmpty()) {
            restoreInProgress = false
            notifyRestoreCompleted()
        }
    }

    private fun postFailedPurchase(result: BankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread { notifyFailedPurchase(result) }
    }

    /**
     * Can be called from any thread; the delegate call is posted to the UI thread.
     */
    fun notifyRestoreCompleted() {
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent) {
                delegate.get().onTransactionsRestoreCompleted()
            }
        }
    }

    /**
     * Iterates over a copy because entries are removed from pendingReceipts inside the loop. Each
     * receipt either fails locally with an error or is sent for server verification. If none is
     * sent, onFail ends the restore.
     */
    private fun restoreReceipts(onFail: Consumer<String?>) {
        var receiptVerificationStarted = false
        for (pendingPurchase in ArrayList(
            pendingReceipts.values
        )) {
            val sku = pendingPurchase.productSku
            val product = getProductInfo(sku) as BillingProduct?
            if (product == null) {
                val message = "Couldn't find product in cache: " + sku + " for receipt: " + pendingPurchase.receipt.receiptId
                MRGSLog.d("a restoreTransaction error: $message")
                pendingReceipts.remove(pendingPurchase.transactionId)
                val err = MRGSBillingError.MRGSBillingError(3, message)
                val p = BillingProduct(sku)
                p.transactionId = pendingPurchase.transactionId
                p.rawPurchaseInfo = pendingPurchase.receipt.toJSON().toString()
                reportPurchaseError(err, p)
                continue
            }
            val receipt = pendingPurchase.receipt
            val preferences = MRGService.getAppContext()
                .getSharedPreferences("amazon.receipt.preferences", Context.MODE_PRIVATE)
            // Prefers the user stored at purchase time and falls back to the current user. When
            // both are empty, the receipt cannot be verified.
            var userId = preferences.getString(receipt.receiptId, "")
            if (MRGSStringUtils.isEmpty(userId)) {
                userId = MRGSUsers.getInstance().getCurrentUserId()
            }
            if (MRGSStringUtils.isEmpty(userId)) {
                MRGSLog.d(
                    "a" + "Couldn't restore purchase, cause: userId cannot be null or empty.")
                pendingReceipts.remove(pendingPurchase.transactionId)
                val error = MRGSBillingError.MRGSBillingError(
                    2,
                    "Couldn't restore purchase, cause: userId cannot be null or empty."
                )
                product.transactionId = pendingPurchase.transactionId
                product.rawPurchaseInfo = pendingPurchase.receipt.toJSON().toString()
                reportPurchaseError(error, product)
                continue
            }
            verifyPurchaseOnServer(product, pendingPurchase, userId, payloadStorage.getDeveloperPayload(sku))
            receiptVerificationStarted = true
        }
        // No server request was started, so completion is reported here.
        if (!receiptVerificationStarted) {
            onFail.accept(null)
        }
    }

    /**
     * Sends one receipt for server validation through the MRGS transfer buffer. The answer is
     * expected in requestSuccess or requestFail, which read POST.transactionId back from the
     * parameters sent here.
     */
    private fun verifyPurchaseOnServer(
        product: BillingProduct,
        purchase: PendingPurchase,
        userId: String?,
        developerPayload: String
    ) {
        // A receipt that is already waiting for an answer is not sent again. Its entry stays until
        // requestSuccess or requestFail removes it.
        if (pendingVerifications.containsKey(purchase.transactionId)) return
        pendingVerifications[purchase.transactionId]= purchase

        MRGSPayLog.log("AmazonBilling ", "verify purchase on server")
        val orderProduct = MRGSMap()
        orderProduct["localizedDescription"] = product.description
        orderProduct["localizedTitle"] = product.title
        orderProduct["price"] = product.price
        orderProduct["productIdentifier"] = product.sku
        orderProduct["type"] = product.type
        val params2Send = MRGSMap()
        val getMap = MRGSMap()
        // The sku is sent as sq. The server callbacks receive it back as validationResult.sku or sq
        // and use it to find the cached product.
        getMap["action"] = "BankCheckReceipt"
        getMap["sq"] = product.sku
        params2Send["GET"] = getMap
        val postMap = MRGSMap()
        // transactionIdentifier carries the SKU, while the receipt id is sent as transactionId.
        postMap["transactionIdentifier"] = product.sku
        postMap["transactionId"] = purchase.transactionId
        postMap["transactionUser"] = purchase.userData.getUserId()
        postMap["product"] = orderProduct
        postMap["platform"] = "Android"
        postMap["billing"] = "amazon"
        // This is the MRGS user id, separate from the Amazon user id sent as transactionUser.
        postMap["userId"] = userId
        postMap["sandbox"] = sandboxMode
        postMap["developerPayload"] = developerPayload
        params2Send["POST"] = postMap
        val sendingParams = MRGSMap()
        sendingParams["SEND_NOW"] = true
        sendingParams["SECURE"] = true
        params2Send["SENDING_PARAMS"] = sendingParams
        MRGSLog.vp("billing params2Send = $params2Send")
        MRGSTransferManager.addToSendingBuffer(params2Send)
    }

    /**
     * Clears every trace of the failed receipt (stored user, pending receipt and pending
     * verification), so the same receipt can be sent again later. It then reports an error with
     * the product cached under sq, or with no product if sq isn't cached.
     */
    override fun requestFail(code: Int, message: String?, sq: String?, data: MRGSMap?) {
        MRGSPayLog.log("AmazonBilling ", "request fail for item: $sq")
        var transactionId: String? = null
        val path = data?.getFromPath("POST", "transactionId")
        if (path != null) {
            transactionId = path.toString()
        }
        if (transactionId != null) {
            val editor = MRGSSharedPreferences.newInstance("amazon.receipt.preferences").edit()
            editor.remove(transactionId)
            editor.apply()
            pendingReceipts.remove(transactionId)
            pendingVerifications.remove(transactionId)
        }
        MRGSPayLog.instance().sendToServer(message)
        val product = getProductInfo(sq) as BillingProduct?
        if (product != null) {
            product.transactionId = transactionId
        }
        reportPurchaseError(MRGSBillingError.MRGSBillingError(code, message), product)
    }

    /**
     * Confirms fulfillment with Amazon and stores the validation of non-consumables. It then
     * reports a successful purchase built from the stored receipt merged with the server result.
     */
    override fun requestSuccess(validationResult: ValidationResult, params: MRGSMap) {
        val sku = validationResult.sku
        MRGSPayLog.log("AmazonBilling ", "request success for item: $sku")
        MRGSPayLog.instance().clear()
        val transactionId = params.getFromPath("POST", "transactionId")?.toString()
        // Without POST.transactionId the purchase can't be matched, so an error is reported and
        // nothing is fulfilled.
        if (transactionId == null) {
            reportPurchaseError(
                MRGSBillingError.MRGSBillingError(
                    3, "Unknown receiptId"), getProductInfo(sku)
            )
            return
        }
        val editor = MRGSSharedPreferences.newInstance("amazon.receipt.preferences").edit()
        editor.remove(transactionId)
        editor.apply()
        pendingReceipts.remove(transactionId)
        // The receipt must still be in pendingVerifications. If an earlier answer already removed
        // it, this answer is reported as an error.
        val purchase = pendingVerifications.remove(transactionId) ?: run {
            reportPurchaseError(
                MRGSBillingError.MRGSBillingError(
                    3, "couldn't find purchase info."
                ), getProductInfo(sku)
            )
            return
        }

        //Notify amazon that we successfully got purchase from them
        PurchasingService.notifyFulfillment(transactionId, FulfillmentResult.FULFILLED)
        val cachedProduct = getProductInfo(sku) as BillingProduct?

        val isConsumable = cachedProduct?.type == "cons"
        // Consumable products are not stored in the transaction records
        if (!validationResult.isCache && cachedProduct != null && !isConsumable) {
            // The record is keyed by transaction id and current user, matching the lookup in
            // onPurchaseResponse.
            val record = PendingTransaction(
                purchase.transactionId,
                MRGSUsers.getInstance().currentUserIdOptional.orElse(""),
                validationResult.originalJson
            )
            transactionRecords.saveTransaction(record)
        }
        val developerPayload = payloadStorage.getDeveloperPayload(sku)
        val bankTransaction = BankTransaction()
        bankTransaction.transactionId = purchase.transactionId
        bankTransaction.rawPurchaseResult = purchase.receipt.toJSON().toString()

        val purchaseDate = purchase.receipt.purchaseDate
        // A receipt without a purchase date gets 0 as its original purchase time.
        bankTransaction.setOriginalPurchaseTime(
            purchaseDate?.time ?: 0L)
        // The server validation data is merged into the transaction before it is reported.
        BillingUtils.mergeTransactionData(bankTransaction, validationResult)
        // cachedProduct may be null here; the result is still reported, using the SKU from the
        // validation result.
        notifyPurchaseResult(
            Optional.ofNullable(
                BankPurchaseResult(
                    sku,
                    cachedProduct,
                    bankTransaction,
                    developerPayload
                )
            )
        )
    }
}
