/*
 * Shared purchase flow for the Google billing variants, reporting every outcome to the delegate on
 * the UI thread. Loaded products are cached by sku. A purchase request passes argument, cache,
 * activity, user and payload checks before the subclass starts the store flow or a subscription
 * change. A completed purchase is answered from validationCache when possible; otherwise a server
 * validation request is posted, with validatingIds blocking duplicates. restoreTransaction needs
 * products to be loaded first. It raises restoreRunning, clears pendingTransactions and hands off
 * to restoreFromServer, and finishTransaction ends the restore once no ids remain.
 */
package games.my.mrgs.billing.internal

import android.app.Activity

import games.my.mrgs.MRGSApplication
import games.my.mrgs.MRGSDevice
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.billing.BankProductsResponse
import games.my.mrgs.billing.BankPurchaseResult
import games.my.mrgs.billing.BillingMetrics
import games.my.mrgs.billing.BillingProduct
import games.my.mrgs.billing.MRGSBilling
import games.my.mrgs.billing.MRGSBillingDelegate
import games.my.mrgs.billing.MRGSBillingEntities
import games.my.mrgs.billing.MRGSBillingError
import games.my.mrgs.billing.MRGSBillingProduct
import games.my.mrgs.billing.internal.utils.BillingUtils
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.TransferManager
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.MediaType
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.internal.utils.DeviceUtils
import games.my.mrgs.utils.MRGSJson
import games.my.mrgs.utils.MRGSPair
import games.my.mrgs.utils.MRGSStringUtils
import games.my.mrgs.utils.MRGSThreadUtil

import java.util.ArrayList
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray
import org.json.JSONObject

@Suppress("RedundantVisibilityModifier")
abstract class GoogleBillingBase : MRGSBilling() {

    /**
     * Receives every callback from this class, always posted through runOnUiThread. While it is
     * null, the callbacks are dropped.
     */
    @JvmField
    var delegate: MRGSBillingDelegate? = null
    /**
     * When true, each successful product load is followed by restoreTransaction, which runs after
     * the delegate has received the products response.
     */
    @JvmField
    var autoRestoreEnabled = false
    /**
     * Allows only one restore at a time. restoreTransaction sets it with getAndSet, and
     * finishTransaction clears it.
     */
    @JvmField
    val restoreRunning = AtomicBoolean(false)

    /**
     * Product cache keyed by sku. Code here only adds or replaces entries, so later loads merge
     * with earlier ones.
     */
    @JvmField
    val products = ConcurrentHashMap<String, MRGSBillingProduct>()
    /**
     * Ids of transactions whose server validation was started by purchaseCompleted. A second
     * completion for the same id is ignored while the id is listed.
     */
    @JvmField
    val validatingIds: MutableList<String> = Collections.synchronizedList(ArrayList())
    /**
     * Transaction ids still outstanding during a restore. The restore is reported complete once
     * this list becomes empty.
     */
    @JvmField
    val pendingTransactions: MutableList<String> = Collections.synchronizedList(ArrayList<String>())
    /**
     * Validation results keyed by transaction id and user. A hit lets purchaseCompleted report
     * success without contacting the server.
     */
    @JvmField
    val validationCache = TransactionRecordStore()

    /**
     * Per-sku purchase data. It is read for the consumable user id and the promo code, and removed
     * on success or on failure code 5.
     */
    @JvmField
    val payloadStore = PayloadStorageV2()

    final override fun getBillingName(): String = "google"

    /**
     * Null or empty ids return null before the lookup, which matters because ConcurrentHashMap.get
     * throws on a null key.
     */
    fun getProduct(productId: String?): MRGSBillingProduct? {
        return if (productId.isNullOrEmpty()) null else products[productId]
    }

    final override fun autoRestoreTransactions(auto: Boolean) {
        MRGSLog.d("MRGSBilling#autoRestoreTransactions: $auto")
        autoRestoreEnabled = auto
    }

    final override fun getLoadedProducts(): List<MRGSBillingProduct> {
        MRGSLog.d("MRGSBilling#getLoadedProducts")
        // Returns a copy, so callers get a snapshot that later loads do not change.
        return ArrayList(products.values)
    }

    final override fun getProductInfo(sku: String?): MRGSBillingProduct? {
        MRGSLog.d("MRGSBilling#getProductInfo: $sku")
        return getProduct(sku)
    }

    abstract fun fetchProducts(skus: Set<MRGSPair<String, String>>)

    /**
     * An empty or null request fails with code 3 through onProductsLoadingFailed without reaching
     * the subclass. Otherwise the sku pairs go to fetchProducts.
     */
    final override fun requestProductsInfo(productsRequest: MRGSBillingEntities.MRGSBankProductsRequest?) {
        MRGSLog.d("MRGSBilling#requestProductsInfo: $productsRequest")
        if (productsRequest == null || productsRequest.isEmpty) {
            val error =
                MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products")
            onProductsLoadingFailed(error)
            return
        }

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).loadProducts()
        fetchProducts(productsRequest.items)
    }

    /**
     * The response lists only this batch and its invalid ids, not the whole cache. Auto-restore
     * runs after the products are cached, so the empty-cache check in restoreTransaction passes.
     */
    fun onProductsLoaded(products: List<MRGSBillingProduct>, invalids: LinkedList<String?>) {
        val message = "loaded products: ${products.size}, invalid products: ${invalids.size}"
        MRGSLog.d("MRGSBilling#requestProductsInfo success: $message")

        products.forEach {
            MRGSLog.d(it.toString())
            this.products[it.sku] = it
        }
        MRGSLog.d("total loaded products: ${this.products.size}")
        val response = BankProductsResponse.newInstance(products, invalids)

        MRGSThreadUtil.runOnUiThread {
            delegate?.onReceiveProductsResponse(response)
            if (autoRestoreEnabled) {
                restoreTransaction()
            }
        }
    }

    fun onProductsLoadingFailed(error: MRGSError) {
        MRGSLog.d("MRGSBilling#requestProductsInfo failed: $error")
        BillingMetrics.logProductsLoadingFailedEvent()
        MRGSThreadUtil.runOnUiThread { delegate?.onReceiveProductsError(BankProductsResponse.newInstance(error)) }
    }

    final override fun buyItem(productId: String?) {
        MRGSLog.d("MRGSBilling#buyItem: $productId")
        buyItem(productId, null)
    }

    /**
     * A null or empty id is reported against a placeholder product named "unknown", because no
     * real product can be looked up.
     */
    final override fun buyItem(productId: String?, developerPayload: String?) {
        MRGSLog.d("MRGSBilling#buyItem: productId - $productId, payload: $developerPayload")

        if (productId.isNullOrEmpty()) {
            val error =
                MRGSBillingError.MRGSBillingError(3, "Sku/ProductId can not be null or empty.")
            reportPurchaseError(error, BillingProduct("unknown"))
            return
        }

        val bankRequest = MRGSBillingEntities.MRGSBankPurchaseRequest(productId, developerPayload)
        buyItem(bankRequest)
    }

    /**
     * Checks run in this order, and the first failure is reported and stops the purchase: null
     * request, empty id, product not cached (code 1), no activity, no user, and a payload over 255
     * bytes.
     */
    final override fun buyItem(purchaseRequest: MRGSBillingEntities.MRGSBankPurchaseRequest?) {
        MRGSLog.d("MRGSBilling#buyItem: $purchaseRequest")
        if (purchaseRequest == null) {
            val error =
                MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null.")
            reportPurchaseError(error, BillingProduct("unknown"))
            return
        }

        if (purchaseRequest.productId.isNullOrEmpty()) {
            val error =
                MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest#productId can not be null or empty.")
            reportPurchaseError(error, BillingProduct("unknown"))
            return
        }

        val fetchedProduct = getProduct(purchaseRequest.productId)
        if (fetchedProduct == null) {
            val error = MRGSBillingError.MRGSBillingError(
                1,
                "Couldn't find ${purchaseRequest.productId} in cache. Make sure you requested it by MRGSBilling#requestProductsInfo before to buy it."
            )
            reportPurchaseError(error, BillingProduct(purchaseRequest.productId))
            return
        }

        val activity = MRGService.getInstance().currentActivity
        if (activity == null) {
            val error = MRGSBillingError.MRGSBillingError(
                1,
                "Couldn't start purchasing, cause: activity is null."
            )
            reportPurchaseError(error, fetchedProduct)
            return
        }

        val userId = MRGSUsers.getInstance().currentUserId
        if (userId.isNullOrEmpty()) {
            reportPurchaseError(MRGSBillingError.unknownUser(), fetchedProduct)
            return
        }

        val developerPayload = purchaseRequest.developerPayload.orElse(null)
        // Kotlin's toByteArray encodes as UTF-8, so the limit counts bytes. For example, 128
        // two-byte characters make 256 bytes and fail, even though there are only 128 characters.
        if (developerPayload != null && developerPayload.toByteArray().size > 255) {
            val error = MRGSBillingError.MRGSBillingError(
                1,
                "Couldn't start purchasing, cause: developerPayload length exceeded (MAX 255)"
            )
            reportPurchaseError(error, fetchedProduct)
            return
        }

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).buyProduct()

        val context = PurchaseContext(userId, fetchedProduct, purchaseRequest)
        // Requires the instance to be a GoogleBillingService, whose purchase, runWhenConnected and
        // handlePurchaseFailure are used below.
        val self = this as GoogleBillingService
        val oldSubscriptionId = purchaseRequest.oldSubscriptionId
        // A subscription change needs the old subscription in the cache. The update is then queued
        // through runWhenConnected, while a plain purchase goes straight to purchase.
        if (MRGSStringUtils.isNotEmpty(oldSubscriptionId)) {
            val oldSubscription = self.getProduct(oldSubscriptionId) as BillingProductWrapper?
            if (oldSubscription == null) {
                val error = MRGSBillingError.MRGSBillingError(
                    3,
                    "Couldn't change subscription, cause: old subscription ('$oldSubscriptionId') wasn't loaded. "
                            + "Please load the product before to interact with it"
                )
                self.handlePurchaseFailure(fetchedProduct, null, null, error)
                return
            }

            val subUpdate = SubscriptionUpdater(self, oldSubscription, context, activity)
            self.runWhenConnected(subUpdate)
        } else {
            self.purchase(activity, context)
        }
    }

    /**
     * A pending purchase is reported without validation, and the transaction is then finished so
     * that a running restore can count it as handled.
     */
    fun purchasePending(product: MRGSBillingProduct, transaction: BaseTransaction?) {
        MRGSLog.d("MRGSBilling#purchasePending: product: $product, transaction: $transaction")

        val result = BillingUtils.toPurchaseResult(product, transaction, null)
        MRGSThreadUtil.runOnUiThread {
            delegate?.onReceivePendingPurchase(result)
            finishTransaction(transaction)
        }
    }

    /**
     * Three outcomes: a cached validation for this transaction and user is reported as success
     * with isCache true; an id already being validated returns silently with no callback;
     * otherwise a validation request is posted and ValidationCallback handles the reply.
     */
    fun purchaseCompleted(product: MRGSBillingProduct, transaction: BaseTransaction) {
        MRGSLog.d("MRGSBilling#purchaseCompleted: product: $product, transaction: $transaction")

        val transactionId = transaction.transactionId
        val userId = MRGSUsers.getInstance().currentUserId.orEmpty()
        val validationRecord = validationCache.getTransaction(transactionId, userId)
        if (validationRecord != null) {
            val validationResult =
                ValidationResult(validationRecord.validationResult, true)
            handlePurchaseSuccess(product, transaction, validationResult)
            return
        }

        if (validatingIds.contains(transactionId)) {
            val message = "skip validation, cause: validation is already running for $transactionId"
            MRGSLog.d("MRGSBilling#purchaseCompleted: $message")
            return
        }

        validatingIds.add(transactionId)

        BillingMetrics.logStartValidationEvent()

        // Build the request body for server-side receipt validation.
        val wrapper = product as BillingProductWrapper
        val googleTransaction = transaction as GooglePlayTransaction
        val productParams = JSONArray()
        // One store purchase can cover several product ids, and each gets an entry. Ids missing
        // from the cache are sent with productId only.
        val purchasedIds = googleTransaction.purchase.products
        for (purchasedId in purchasedIds) {
            val param = JSONObject()
            param.put("productId", purchasedId)
            val purchasedProduct = getProduct(purchasedId) as BillingProductWrapper?
            if (purchasedProduct != null) {
                param.put("title", purchasedProduct.productDetails.title)
                // Whether price is sent depends on the type of the product passed in, not on each
                // purchased product. Subscriptions send no price.
                if (wrapper.productType != "subs") {
                    try {
                        // Micros are converted to units: 990000 becomes 0.99. If anything here
                        // throws, the formatted price string is sent instead.
                        param.put("price", purchasedProduct.priceMicros.toDouble() * 1e-06)
                        param.put("currency", purchasedProduct.currency)
                    } catch (e: Exception) {
                        param.put("price", purchasedProduct.price)
                    }
                }
            }
            productParams.put(param)
        }

        val device = JSONObject()
        device.put("deviceId", DeviceUtils.getDeviceIdBlocking())
        device.put("country", MRGSDevice.getInstance().country)
        if (DeviceUtils.hasAdvertisingId()) {
            device.put("idfa", DeviceUtils.getAdvertisingId())
        }
        if (DeviceUtils.hasVendorId()) {
            device.put("idfv", DeviceUtils.getVendorId())
        }

        val user = JSONObject()
        // Consumables get their user id through payloadStore, with the current user passed as
        // the second argument. Other types always use the current user.
        if (wrapper.productType == "cons") {
            val currentUserId = MRGSUsers.getInstance().currentUserIdOptional.orElse("")
            user.put("userId", payloadStore.getUserId(wrapper.productDetails.productId, currentUserId))
        } else {
            user.put("userId", MRGSUsers.getInstance().currentUserIdOptional.orElse(""))
        }

        // The signature and the original JSON are serialized into one JSON string, which is stored
        // as a string value rather than a nested object.
        val receipt = MRGSJson.stringWithMap(
            MRGSMap().addObject("signature", googleTransaction.purchase.signature)
                .addObject("data", googleTransaction.purchase.originalJson)
        )

        val body = JSONObject()
        body.put("productParams", productParams)
        body.put("device", device)
        body.put("user", user)
        // The store gives milliseconds and the server receives seconds, for example 5500 becomes
        // 5.
        body.put("createTime", googleTransaction.purchase.purchaseTime / 1000L)
        body.put("transactionId", googleTransaction.transactionId)
        body.put("developerPayload", googleTransaction.developerPayload)
        body.put("transactionReceipt", receipt)
        body.put("isSubscription", wrapper.productType == "subs")
        val promoCode = payloadStore.getPromoCode(wrapper.productDetails.productId)
        if (MRGSStringUtils.isNotEmpty(promoCode)) {
            body.put("promocode", promoCode)
        }
        if (DeviceUtils.hasAppsFlyerId()) {
            body.put("appsflyerId", DeviceUtils.getAppsFlyerId())
        }

        val appId = MRGSApplication.getInstance().appId
        val url = (MRGService.getInstance() as MRGServiceImpl).host.paymentsGoogle(appId)
        TransferManager.requestAsync(
            HttpRequest.Builder().url(url)
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, body.toString())).build(),
            ValidationCallback(this, transactionId, product, transaction)
        )
    }

    /**
     * Cancellation is always reported with code 0. The developer payload comes from the
     * transaction when one exists, and is empty otherwise.
     */
    fun purchaseCanceled(product: MRGSBillingProduct, transaction: GooglePlayTransaction?) {
        MRGSLog.d("MRGSBilling#purchaseCanceled: product: $product, transaction: $transaction")

        val developerPayload = transaction?.developerPayload.orEmpty()
        val error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase")
        val result = BankPurchaseResult(product, error, developerPayload)
        MRGSThreadUtil.runOnUiThread { delegate?.onReceiveCancelledPurchase(result) }
    }

    /**
     * Shortcut for failures that have no validation result. The transaction defaults to null when
     * no store transaction exists yet.
     */
    fun reportPurchaseError(
        error: MRGSError,
        targetProduct: MRGSBillingProduct,
        transaction: BaseTransaction? = null
    ) {
        handlePurchaseFailure(targetProduct, transaction, null, error)
    }

    fun handlePurchaseFailure(
        product: MRGSBillingProduct,
        transaction: BaseTransaction?,
        validationResult: ValidationResult?,
        error: MRGSError
    ) {
        // Before the delegate is called, the failure is logged locally and its text is also sent
        // to the server log.
        MRGSLog.d("MRGSBilling#purchaseFailed: product: $product, transaction: $transaction, error: $error")
        MRGSPayLog.log("PurchaseFailed", "message: " + error.errorText, product)
        MRGSPayLog.instance().sendToServer(error.errorText)

        // Only error code 5 drops the stored payload for the sku. Other failures keep it.
        if (error.errorCode == 5) {
            payloadStore.removePayload(product.sku)
        }

        val result = BillingUtils.toPurchaseResult(product, transaction, validationResult, error)
        MRGSThreadUtil.runOnUiThread {
            delegate?.onReceiveFailedPurchase(result)
            finishTransaction(transaction)
        }
    }

    fun handlePurchaseSuccess(
        product: MRGSBillingProduct,
        transaction: BaseTransaction,
        validationResult: ValidationResult
    ) {
        MRGSLog.d("MRGSBilling#purchaseSuccess: product: $product, transaction: $transaction, validationResult: $validationResult")

        // Only fresh, non-consumable validations are cached. Cache hits are not saved again, and
        // consumables are always validated by the server.
        if (!validationResult.isCache && product.type != "cons") {
            val transactionId = transaction.transactionId
            val userId = MRGSUsers.getInstance().currentUserId.orEmpty()
            val transactionRecord = PendingTransaction(
                transactionId,
                userId,
                validationResult.originalJson
            )
            validationCache.saveTransaction(transactionRecord)
        }

        payloadStore.removePayload(product.sku)

        // The delegate is notified before finishTransaction, so restore completion is reported
        // after this purchase's result.
        val result = BillingUtils.toPurchaseResult(product, transaction, validationResult)
        MRGSThreadUtil.runOnUiThread {
            delegate?.onReceiveSuccessfulPurchase(result)
            finishTransaction(transaction)
        }
    }

    /**
     * Does nothing until products are loaded, or while another restore runs. pendingTransactions
     * is cleared before restoreFromServer so that stale ids cannot block completion.
     */
    final override fun restoreTransaction() {
        MRGSLog.d("MRGSBilling#restoreTransaction")

        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty")
            return
        }

        if (restoreRunning.getAndSet(true)) {
            MRGSLog.d("restoreTransaction is already running")
            return
        }

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).restoreTransactions()
        pendingTransactions.clear()
        BillingMetrics.logRestoredEvent()

        restoreFromServer()
    }

    abstract fun restoreFromServer()

    abstract fun purchase(activity: Activity, purchaseContext: PurchaseContext)

    /**
     * A null transaction removes nothing but still checks whether a running restore has finished.
     */
    fun finishTransaction(transaction: BaseTransaction?) {

        if (transaction != null) {
            pendingTransactions.remove(transaction.transactionId)
        }

        // For example, with pending ids a and b, finishing a leaves b and the restore keeps
        // running. Finishing b empties the list, clears the flag and sends
        // onTransactionsRestoreCompleted once.
        if (restoreRunning.get() && pendingTransactions.isEmpty()) {
            restoreRunning.set(false)
            MRGSThreadUtil.runOnUiThread { delegate?.onTransactionsRestoreCompleted() }
        }
    }

    final override fun setDelegate(delegate: MRGSBillingDelegate?) {
        MRGSLog.d("MRGSBilling#setDelegate: $delegate")
        this.delegate = delegate
    }
}
