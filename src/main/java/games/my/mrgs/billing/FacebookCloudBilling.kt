/*
 * Connects the MRGS billing interface to the cloud-gaming InAppPurchaseLibrary. It covers the
 * readiness check, catalog loading, purchase, server receipt validation, consumption and restore.
 * A purchase goes through startPurchase, then the library purchase, then processPurchase, which
 * sends a receipt through MRGSTransferManager. The server answer comes back through requestSuccess
 * or requestFail; on success the purchase is fetched, consumed if needed and reported as a
 * success. Shared state links these steps: the products map, pendingPurchaseResult,
 * pendingReceiptSkus (one outstanding receipt per sku), and the restoreInProgress/pendingResults
 * pair that counts down a restore. Every delegate notification is posted to the UI thread, either
 * directly or through a wrapper.
 */
package games.my.mrgs.billing

import android.app.Activity
import android.content.Context

import com.facebook.GraphResponse
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary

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
import games.my.mrgs.billing.internal.PayloadStorageV2
import games.my.mrgs.billing.internal.PendingTransaction
import games.my.mrgs.billing.internal.TransactionRecordStore
import games.my.mrgs.billing.internal.ValidationResult
import games.my.mrgs.billing.internal.BillingRequestCallback
import games.my.mrgs.billing.internal.JsonBillingProduct
import games.my.mrgs.billing.internal.OwnedPurchasesCollector
import games.my.mrgs.billing.internal.RestoreCallback
import games.my.mrgs.billing.internal.utils.BillingUtils
import games.my.mrgs.billing.internal.CloudPurchase
import games.my.mrgs.internal.MRGSRequest
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.utils.MRGSStringUtils
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Optional

import java.util.ArrayList
import java.util.Collections
import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

import org.json.JSONArray
import org.json.JSONObject

/**
 * Also acts as the BillingRequestCallback, so the server's validation answers for sent receipts
 * come back into requestSuccess and requestFail on this same instance.
 */
class FacebookCloudBilling(val context: Context) : MRGSBilling(), BillingRequestCallback {
    /**
     * When true, every products response triggers restoreTransaction right after the delegate has
     * been told about the products.
     */
    var autoRestoreEnabled = false
    /**
     * Catalog keyed by sku, written by collectProduct and read by findProduct; restore gets a
     * read-only view of this map, not a copy.
     */
    val products = ConcurrentHashMap<String, JsonBillingProduct>()

    /**
     * Set before the asynchronous restore begins, so a second restoreTransaction call is ignored.
     * It is cleared when pendingResults drains, when billing is unavailable, or on the purchase
     * path's unavailable branch.
     */
    @Volatile @JvmField
    var restoreInProgress = false
    /**
     * Cleared at restore start; each success or failure notification delivered while
     * restoreInProgress is set removes one entry, and the restore completes once the queue is
     * empty.
     */
    @JvmField val pendingResults: Queue<CloudPurchase> = ConcurrentLinkedQueue()

    /**
     * Every delegate call in this class first checks isPresent, so with no delegate set all
     * notifications are dropped silently.
     */
    var delegate = Optional.empty<MRGSBillingDelegate?>()
    /**
     * Holds the most recent request passed to startPurchase; requestFail uses its product id when
     * the server answer carries no sku.
     */
    var pendingRequest = Optional.empty<MRGSBankPurchaseRequest?>()
    /**
     * Result built by processPurchase while the receipt is being validated; buildPurchaseResult
     * reuses its transaction and payload only when the payment ids match.
     */
    var pendingPurchaseResult = Optional.empty<BankPurchaseResult?>()
    /**
     * Consumers waiting for the library's onReady answer; every read and write happens inside
     * synchronized on the list itself.
     */
    val pendingCallbacks: ArrayList<BiConsumer<Boolean, String?>?> = ArrayList()
    /**
     * Keeps to a single onReady call in flight; consumers that arrive meanwhile are only queued
     * and are answered by that same call.
     */
    @Volatile
    var readyCheckInProgress = false

    /**
     * Stores, per sku, the user id and developer payload at purchase start; failPurchase reads the
     * payload back and processPurchase reads the user id for "cons" products.
     */
    val payloadStorage: PayloadStorageV2 = PayloadStorageV2()
    /**
     * Validated transactions keyed by payment id and user id; a hit in processPurchase skips the
     * server round trip for that payment.
     */
    val transactionRecords: TransactionRecordStore = TransactionRecordStore()

    /**
     * Skus whose receipt has been sent and not yet answered; processPurchase sends no second
     * receipt for a sku listed here. requestSuccess and requestFail remove the sku, or clear the
     * whole list when the sku is unknown.
     */
    val pendingReceiptSkus = Collections
            .synchronizedList<String?>(ArrayList<String?>())

    override fun autoRestoreTransactions(auto: Boolean) {
        MRGSLog.d("f autoRestoreTransactions is " + (if (auto) "enabled" else "disabled"))
        autoRestoreEnabled = auto
    }

    override fun redeemPromoCode(promoCode: String?) {
    }

    /**
     * Posted to the UI thread so the delegate always receives products errors there, whichever
     * thread the failure came from.
     */
    fun notifyProductsError(bankProductsResponse: BankProductsResponse?) {
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent) {
                delegate.get()
                        ?.onReceiveProductsError(bankProductsResponse)
            }
        }
    }

    override fun buyItem(sku: String?) {
        MRGSLog.function()
        buyItem(sku, "")
    }

    /**
     * Reached on the UI thread through notifyPurchaseResult. During a restore, each result removes
     * one queued entry; with two entries, the first success leaves one and the second empties the
     * queue, ends the restore and posts onTransactionsRestoreCompleted.
     */
    fun notifySuccessfulPurchase(bankPurchaseResult: MRGSBankPurchaseResult?) {
        if (delegate.isPresent) {
            delegate.get()?.onReceiveSuccessfulPurchase(bankPurchaseResult)
        }
        if (restoreInProgress) {
            pendingResults.poll()
            if (pendingResults.isEmpty()) {
                restoreInProgress = false
                notifyRestoreCompleted()
            }
        }
    }

    /**
     * Returns a new list built from the map's current values, so callers can change it without
     * touching the catalog.
     */
    override fun getLoadedProducts(): MutableList<MRGSBillingProduct?> {
        MRGSLog.function()
        return java.util.ArrayList<MRGSBillingProduct?>(products.values)
    }

    override fun getProductInfo(sku: String?): MRGSBillingProduct? {
        return findProduct(sku).orElse(null)
    }

    override fun getBillingName(): String {
        return "facebook-cloud"
    }

    /**
     * Only checks through reflection that the library class is on the classpath; whether the
     * service is ready is answered by the callback overload.
     */
    override fun isBillingAvailable(context: Context): Boolean {
        return try {
            Class.forName("com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    override fun openSubscriptionManager(activity: Activity?) {
        MRGSLog.d("Not supported yet for facebook-cloud billing")
    }

    /**
     * Without a sku, falls back to the pending request's product id. A known sku removes just that
     * sku from the pending receipts; otherwise the whole list is cleared so no sku stays blocked.
     * For example, a null sku and no pending request give findProduct(null) empty, a clear, and a
     * failure with a null product.
     */
    override fun requestFail(errorCode: Int, errorMessage: String?, sku: String?, customData: MRGSMap?) {
        var sku = sku
        if (sku == null) {
            sku = if (pendingRequest.isPresent)
                pendingRequest.get()?.getProductId()
            else
                null
        }
        val product: Optional<JsonBillingProduct> = findProduct(sku)
        if (product.isPresent) {
            pendingReceiptSkus.remove(sku)
        } else {
            pendingReceiptSkus.clear()
        }
        val err = MRGSBillingError.MRGSBillingError(errorCode, errorMessage)
        failPurchase(err,
            if (product.isPresent)
                product.get()
            else
                null
        )
    }

    /**
     * An empty request fails at once with code 3 and never contacts the library; otherwise loading
     * waits for readiness and receives its error text.
     */
    override fun requestProductsInfo(request: MRGSBankProductsRequest) {
        MRGSLog.function()
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).loadProducts()
        if (request.isEmpty()) {
            notifyProductsError(BankProductsResponse.newInstance(
                    MRGSBillingError.MRGSBillingError(
                            3, "productsRequest with empty products")))
            return
        }
        whenBillingReady(context) { available, errorText -> loadProducts(request, available, errorText) }
    }

    /**
     * Called after the server has validated a receipt. An unknown sku clears every pending receipt
     * and fails with a bare BillingProduct built from the sku; a known sku continues by fetching
     * the store's purchases to find and consume this one.
     */
    override fun requestSuccess(answer: ValidationResult, customData: MRGSMap?) {
        MRGSLog.d("f requestSuccess answer: " + answer.getError())
        val sku: String = answer.sku
        val product: JsonBillingProduct? = findProduct(sku).orElse(null)
        if (product == null) {
            val err = MRGSBillingError.MRGSBillingError(3, "Unknown sku: $sku")
            pendingReceiptSkus.clear()
            failPurchase(err, BillingProduct(sku))
            return
        }
        pendingReceiptSkus.remove(sku)
        queryUnconsumedPurchases(product, answer)
    }

    /**
     * Needs a loaded catalog because restored purchases are matched against it. The flag is set
     * before the asynchronous readiness check so that overlapping calls return early.
     */
    override fun restoreTransaction() {
        MRGSLog.function()
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).restoreTransactions()
        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty")
            return
        }
        if (restoreInProgress) {
            MRGSLog.d("restoreTransaction is already running")
            return
        }
        restoreInProgress = true
        isBillingAvailable(context) { available -> startRestore(available) }
    }

    override fun setDelegate(delegate: MRGSBillingDelegate?) {
        MRGSLog.function()
        this.delegate = Optional.ofNullable(delegate)
    }

    /**
     * A product with an sku already present replaces the earlier entry.
     */
    fun collectProduct(product: JsonBillingProduct) {
        products[product.getSku()] = product
    }

    /**
     * A null or unknown sku gives an empty Optional; a known one gives the stored product.
     */
    fun findProduct(sku: String?): Optional<JsonBillingProduct> {
        MRGSLog.function()
        if (sku != null && products.containsKey(sku)) {
            val item: JsonBillingProduct? = products[sku]
            MRGSLog.d("getProductInfoInternal item is: $item")
            return Optional.ofNullable(item)
        }
        MRGSLog.d("getProductInfoInternal item is: null")
        return Optional.empty()
    }

    /**
     * Coalesces readiness checks: the consumer is queued and onReady is started only if no check
     * is running; a null consumer is ignored. On an error, every queued consumer gets false with
     * the response text, and a pay log is sent. Otherwise the answer is true only for a present,
     * empty JSON object: {} gives true, while any key or a null object gives false, both with null
     * text.
     */
    fun whenBillingReady(context: Context, consumer: BiConsumer<Boolean, String?>?) {
        if (consumer == null) {
            return
        }
        synchronized(pendingCallbacks) { pendingCallbacks.add(consumer) }
        if (readyCheckInProgress) {
            return
        }
        readyCheckInProgress = true
        InAppPurchaseLibrary.onReady(context) { response ->
            MRGSLog.d("f isBillingAvailable response: " + response.toString())
            // Snapshot, clear and flag reset happen under one lock, so a consumer added after this
            // point starts a new onReady check instead of waiting on one that has already
            // answered.
            var snapshot: ArrayList<BiConsumer<Boolean, String?>?>
            synchronized(pendingCallbacks) {
                snapshot = ArrayList(pendingCallbacks)
                pendingCallbacks.clear()
                readyCheckInProgress = false
            }
            val error = response.getError()
            if (error != null) {
                for (callback in snapshot) {
                    callback?.accept(false, response.toString())
                }
                // Runs after the consumers have been told, and the catch keeps a logging failure
                // from escaping the library callback.
                try {
                    MRGSPayLog.log("isBillingAvailable",
                            "InAppPurchaseLibrary.onReady: " + response.toString())
                    MRGSPayLog.instance().sendToServer("InAppPurchaseLibrary")
                } catch (t: Throwable) {
                    MRGSLog.error(t.toString())
                }
                return@onReady
            }
            var result = false
            val res: JSONObject? = response.getJSONObject()
            if (res != null && res.length() == 0) {
                result = true
            }
            for (callback in snapshot) {
                callback?.accept(result, null)
            }
        }
    }

    /**
     * Adapts the shared readiness check to the availability callback, dropping the error text; a
     * null callback registers nothing.
     */
    override fun isBillingAvailable(context: Context,
                                    callback: MRGSBilling.MRGSBillingAvailableCallback?) {
        MRGSLog.function()
        if (callback != null) {
            whenBillingReady(context) { result, _ -> callback.onAvailable(result) }
        }
    }

    /**
     * A null sku fails with code 3 before pendingRequest or any stored payload is touched.
     */
    override fun buyItem(sku: String?, developerPayload: String?) {
        MRGSLog.function()
        if (sku == null) {
            val err = MRGSBillingError.MRGSBillingError(3, "Sku can not be null")
            failPurchase(err, null)
            return
        }
        startPurchase(MRGSBankPurchaseRequest(sku, developerPayload))
    }

    override fun buyItem(request: MRGSBankPurchaseRequest?) {
        if (request == null) {
            val err = MRGSBillingError.MRGSBillingError(3,
                    "MRGSBankPurchaseRequest can not be null")
            failPurchase(err, null)
            return
        }
        startPurchase(request)
    }
    /**
     * Unavailable billing fails with code 1 and uses the library's error text when there is one.
     * Otherwise a catalog collector is started whose ProductsInfoCallback is bound to this
     * instance and the original request.
     */
    fun loadProducts(request: MRGSBankProductsRequest, available: Boolean, errorText: String?){
        if (!available) {
            val err = MRGSBillingError.MRGSBillingError(
                1,
                errorText ?: "requestProductsInfoWithRequest failed, case service unavailable"
            )
            notifyProductsError(
                BankProductsResponse.newInstance(err)
            )
            return
        }
        val collector: FacebookProductCollector = FacebookProductCollector(context, request)
        collector.callback = ProductsInfoCallback(this, request)
        collector.queryCatalog()
    }

    /**
     * The delegate hears about the products before any auto-restore starts, and both run on the UI
     * thread.
     */
    fun notifyProductsResponse(bankProductsResponse: BankProductsResponse?) {
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent) {
                delegate.get()
                        ?.onReceiveProductsResponse(bankProductsResponse)
            }
            if (autoRestoreEnabled) {
                restoreTransaction()
            }
        }
    }

    /**
     * Queued results from an earlier restore are discarded before the owned purchases are loaded;
     * the collector sees the catalog only through a read-only view.
     */
    fun startRestore(available: Boolean) {
        if (!available) {
            restoreInProgress = false
            MRGSLog.d("restoreTransaction failed, case service unavailable")
            return
        }
        pendingResults.clear()
        val collector: OwnedPurchasesCollector = OwnedPurchasesCollector(context, Collections.unmodifiableMap<String, JsonBillingProduct>(products))
        collector.callback = RestoreCallback(this)
        collector.loadPurchases()
    }

    fun notifyRestoreCompleted() {
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent) {
                delegate.get()
                        ?.onTransactionsRestoreCompleted()
            }
        }
    }

    /**
     * pendingRequest is set first, so requestFail can still find the product id even if a later
     * check fails. Checks run in order: sku in catalog (code 3), current activity present (1),
     * user known (2), and payload at most 255 bytes in UTF-8. For example, 127 two-byte characters
     * (254 bytes) pass, but 128 (256 bytes) fail. The payload is saved before the readiness wait
     * so failPurchase can report it.
     */
    fun startPurchase(request: MRGSBankPurchaseRequest) {
        MRGSLog.function()
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).buyProduct()
        pendingRequest = Optional.of(request)
        val activity: Activity? = MRGService.getInstance()
                .currentActivity
        val product: Optional<JsonBillingProduct> = findProduct(request.getProductId())
        if (!product.isPresent) {
            val err = MRGSBillingError.MRGSBillingError(
                    3, "Invalid SKU: " + request.getProductId())
            failPurchase(err,
                BillingProduct(request.getProductId())
            )
            return
        }
        val catalogProduct: JsonBillingProduct = product.get()
        if (activity == null) {
            val err = MRGSBillingError.MRGSBillingError(1,
                    "[MRGS] BuyItem: activity is null")
            failPurchase(err, catalogProduct)
            return
        }
        val userId: Optional<String> = MRGSUsers.getInstance().getCurrentUserIdOptional()
        if (!userId.isPresent) {
            val err = MRGSBillingError.MRGSBillingError(2,
                    "[MRGS] BuyItem: current user is unknown! Payment is not available!")
            failPurchase(err, catalogProduct)
            return
        }
        val developerPayload: String? = request.getDeveloperPayload().orElse(null)
        if (developerPayload != null
                && developerPayload.toByteArray().size > 255) {
            val err = MRGSBillingError.MRGSBillingError(1,
                    "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)")
            failPurchase(err, catalogProduct)
            return
        }
        payloadStorage.savePayload(request.getProductId(), userId.get(), developerPayload, null)
        // An unavailable service also clears restoreInProgress and fails with the library's text
        // or a default message.
        whenBillingReady(context) { available, errorText ->
            if (!available) {
                restoreInProgress = false
                val err = MRGSBillingError.MRGSBillingError(
                    1,
                    errorText ?: "buyItem failed, case service unavailable"
                )
                failPurchase(err, catalogProduct)
                return@whenBillingReady
            }
            val sku: String? = catalogProduct.getSku()
            // The request's developer payload is read again and passed as the purchase call's
            // third argument.
            val payloadForAnalytics: String? = request.getDeveloperPayload().orElse(null)
            BillingMetrics.logPurchasingEvent()
            InAppPurchaseLibrary.purchase(context, sku, payloadForAnalytics) { purchaseResponse -> onPurchaseCompleted(catalogProduct, purchaseResponse) }
        }
    }

    /**
     * A null response fails with code 1 and a response without JSON fails with code 0. Library
     * errors fail with the library's own code and message, except cancellation, which goes to the
     * delegate's cancel callback without a pay log or restore countdown. A successful JSON answer
     * is parsed into a CloudPurchase and processed.
     */
    fun onPurchaseCompleted(product: JsonBillingProduct,
                            purchaseResponse: GraphResponse?) {
        MRGSLog.d("f" + " InAppPurchaseLibrary.purchase, onCompleted")
        MRGSLog.function()
        if (purchaseResponse == null) {
            MRGSLog.d("f" + " Purchase response is null")
            failPurchase(MRGSBillingError.facebookError(1,
                    "Purchase response is null"), product)
            return
        }
        val error = purchaseResponse.getError()
        if (error != null) {
            // error code reported when the user cancels the purchase
            if (error.getErrorCode() == 2581004
            ) {
                BillingMetrics.logCanceledEvent()
                MRGSLog.function()
                val err = MRGSBillingError.facebookError(error.getErrorCode(), "User canceled purchase")
                // The payload reported here is the one held on the product object, not the one
                // saved in payloadStorage.
                notifyCancelledPurchase(BankPurchaseResult(product.getSku(),
                        product,
                        err,
                        product.developerPayload
                ))
            } else {
                MRGSLog.d("f InAppPurchaseLibrary.purchase, failed: $error")
                BillingMetrics.logFailedEvent()
                failPurchase(MRGSBillingError.facebookError(error.getErrorCode(),
                        error.getErrorMessage()), product)
            }
            return
        }
        val jPurchase: JSONObject? = purchaseResponse.getJSONObject()
        if (jPurchase == null) {
            MRGSLog.d("f" + " InAppPurchaseLibrary.purchase, jPurchase is null")
            failPurchase(MRGSBillingError.facebookError(0,
                    "purchase response is null"), product)
            return
        }
        BillingMetrics.logPurchasedEvent()
        val purchase = CloudPurchase(jPurchase)
        processPurchase(purchase)
    }

    /**
     * Writes the purchase's transaction id, raw JSON and token onto the product object held in the
     * catalog map, so later lookups see them, and consumePurchase later reads this token. Unknown
     * skus fail with code 3 and a null product.
     */
    fun processPurchase(purchase: CloudPurchase) {
        MRGSLog.function()
        MRGSLog.function()
        val sku: String? = purchase.sku
        val optProduct: Optional<JsonBillingProduct> = findProduct(sku)
        if (optProduct.isPresent) {
            val product: BillingProduct = optProduct.get()
            product.transactionId = purchase.paymentId
            product.rawPurchaseInfo = purchase.originalPurchase.toString()
            product.purchaseToken = purchase.purchaseToken
            val dataSignature: String? = purchase.signedRequest
            val payload: String? = purchase.developerPayload
            MRGSLog.vp("dataSignature = $dataSignature")
            MRGSLog.vp("payload = $payload")
            val bankTransaction = BankTransaction()
            bankTransaction.setTransactionId(purchase.paymentId)
            bankTransaction.setRawPurchaseResult(purchase.originalPurchase.toString())
            bankTransaction.setSignature(dataSignature)
            bankTransaction.setOriginalPurchaseTime(purchase.purchaseTime)
            val productSku: String? = product.getSku()
            val result: Optional<BankPurchaseResult?> = Optional.of(
                BankPurchaseResult(
                    
                    productSku, 
                    product,
                    bankTransaction,
                    payload))
            // A stored record for this payment id and user means the purchase was validated
            // before: its saved validation is merged in and success is reported without sending a
            // receipt.
            val existing: PendingTransaction? = transactionRecords.getTransaction(bankTransaction.getTransactionId(),
                    MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""))
            if (existing != null) {
                BillingUtils.mergeTransactionData(bankTransaction,
                        ValidationResult(existing.validationResult, true))
                notifyPurchaseResult(result)
            } else {
                // Kept for buildPurchaseResult, which reuses this transaction once the server
                // answer arrives through requestSuccess.
                pendingPurchaseResult = result
                if (!pendingReceiptSkus.contains(product.getSku())) {
                    val receipt: MRGSRequest.BankCheckReceipt = MRGSRequest.BankCheckReceipt(false)
                    val priceText: String? = purchase.price
                    // The price is set only when the text is not empty; "4.99" becomes 4.99
                    // together with the purchase's currency.
                    if (MRGSStringUtils.isNotEmpty(priceText)) {
                        val price: Double = priceText!!.toDouble()
                        receipt.setPrice(price, purchase.currency)
                    }
                    receipt.setProductDescription(product.getDescription()).setProductTitle(product.getTitle()).setProductSku(product.getSku()).setTransactionReceipt(purchase.signedRequest).setTransactionId(purchase.paymentId)
                            .setDeveloperPayload(payload).setBilling("facebook-cloud")
                    // For type "cons", the user id comes from the value payloadStorage saved for
                    // this sku at purchase start, with the current user id (or "") as the second
                    // argument. Every other type uses the current user id.
                    if (product.type == "cons") {
                        receipt.setUserId(
                                payloadStorage.getUserId(purchase.sku,
                                        MRGSUsers.getInstance()
                                                .getCurrentUserIdOptional()
                                                .orElse("")))
                    } else {
                        receipt.setUserId(MRGSUsers.getInstance()
                                .getCurrentUserIdOptional()
                                .orElse(""))
                    }
                    receipt.setProductType(product.getType())
                    MRGSLog.vp("billing params2Send = " + receipt.build())
                    // The sku is recorded before the receipt is queued, so a repeat purchase of
                    // the same sku before the answer does not send a second receipt.
                    pendingReceiptSkus.add(purchase.sku)
                    MRGSTransferManager.addToSendingBuffer(receipt)
                    MRGSLog.d("Product info was send")
                }
            }
        } else {
            val err = MRGSBillingError.MRGSBillingError(3,
                    "[MRGS] purchaseComplete failed, case product item is null")
            failPurchase(err, findProduct(sku).orElse(null))
        }
    }

    /**
     * Every failure path ends here: the error is logged and sent to the pay log, the transaction
     * is derived from the product, and the stored payload is attached. Delivery to the delegate,
     * and any restore countdown, happens on the UI thread.
     */
    fun failPurchase(err: MRGSError, product: MRGSBillingProduct?) {
        MRGSLog.function(true)
        MRGSPayLog.log("requestFail",
                "Answer from server " + err.getErrorText(), product)
        MRGSPayLog.instance().sendToServer(err.getErrorText())
        // A null product gives an empty sku and a payload lookup with "". A missing payload is
        // reported as "".
        val sku: String = if (product != null)
            product.getSku()
        else
            ""
        val bankTransaction = BankTransactionConverter.toBankTransaction(product)
        val developerPayload: String = payloadStorage.getDeveloperPayload(sku)
        postFailedPurchase(BankPurchaseResult(sku,
                product,
                bankTransaction,
                err,
                developerPayload))
    }

    /**
     * An empty Optional is ignored. A present value is cast to MRGSBankPurchaseResult and handed
     * to notifySuccessfulPurchase on the UI thread.
     */
    fun notifyPurchaseResult(bankPurchaseResultOpt: Optional<*>) {
        if (!bankPurchaseResultOpt.isPresent) {
            return
        }
        val result: MRGSBankPurchaseResult = bankPurchaseResultOpt.get() as MRGSBankPurchaseResult
        MRGSThreadUtil.runOnUiThread {
            notifySuccessfulPurchase(result)
        }
    }

    /**
     * Wraps notifyFailedPurchase so failure delivery, like success delivery, always happens on the
     * UI thread.
     */
    fun postFailedPurchase(bankPurchaseResult: BankPurchaseResult?) {
        MRGSThreadUtil.runOnUiThread { notifyFailedPurchase(bankPurchaseResult) }
    }

    /**
     * Mirrors notifySuccessfulPurchase: a failure during a restore also removes one queued entry
     * and can end the restore.
     */
    fun notifyFailedPurchase(bankPurchaseResult: MRGSBankPurchaseResult?) {
        if (delegate.isPresent) {
            delegate.get()?.onReceiveFailedPurchase(bankPurchaseResult)
        }
        if (restoreInProgress) {
            pendingResults.poll()
            if (pendingResults.isEmpty()) {
                restoreInProgress = false
                notifyRestoreCompleted()
            }
        }
    }

    /**
     * Unlike successes and failures, a cancellation does not touch pendingResults, so it never
     * advances a running restore.
     */
    fun notifyCancelledPurchase(bankPurchaseResult: BankPurchaseResult?) {
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent) {
                delegate.get()?.onReceiveCancelledPurchase(bankPurchaseResult)
            }
        }
    }

    /**
     * The library call is started from a background thread; its answer goes to onPurchasesFetched
     * along with the server's validation result.
     */
    fun queryUnconsumedPurchases(product: JsonBillingProduct,
                                 originalValidationResult: ValidationResult) {
        MRGSLog.function()
        ThreadUtils.invokeInBackground {
            InAppPurchaseLibrary.getPurchases(context) { purchasesResponse ->
                onPurchasesFetched(product, originalValidationResult, purchasesResponse)
            }
        }
    }

    /**
     * A null response, an error or a missing array each fail the purchase. The scan keeps the
     * first entry whose sku matches and skips entries that don't parse. For example, when looking
     * for "coins" in [bad, "gems", "coins"], the bad entry is logged, "gems" is passed over and
     * "coins" is taken. An already consumed purchase is reported right away; otherwise it is
     * consumed first.
     */
    fun onPurchasesFetched(product: JsonBillingProduct,
                           originalValidationResult: ValidationResult,
                           purchasesResponse: GraphResponse?) {
        if (purchasesResponse == null) {
            failPurchase(MRGSBillingError.facebookError(1,
                    "InAppPurchaseLibrary.consumePurchase, failed: response is null"),
                    product)
            return
        }
        val error = purchasesResponse.getError()
        if (error != null) {
            MRGSLog.d("f InAppPurchaseLibrary.consumePurchase, failed: $error")
            failPurchase(MRGSBillingError.facebookError(error.getErrorCode(),
                    error.getErrorMessage()), product)
            return
        }
        val purchasesJson: JSONArray? = purchasesResponse.getJSONArray()
        if (purchasesJson == null) {
            failPurchase(MRGSBillingError.facebookError(1,
                    "InAppPurchaseLibrary.getPurchases didn't have unconsumed purchases"),
                    product)
            return
        }
        var matchedPurchase: CloudPurchase? = null
        for (i in 0 until purchasesJson.length()) {
            try {
                val purchase = CloudPurchase(purchasesJson.getJSONObject(i))
                if (product.getSku() == purchase.sku) {
                    matchedPurchase = purchase
                    break
                }
            } catch (e: Throwable) {
                MRGSLog.d("f couldn't parse unconsumed purchase: $e")
            }
        }
        if (matchedPurchase == null) {
            failPurchase(MRGSBillingError.facebookError(1,
                    "InAppPurchaseLibrary.getPurchases didn't contain expected purchase"),
                    product)
            return
        }
        if (matchedPurchase.isConsumed) {
            // For types other than "cons", the validated transaction is recorded, so
            // processPurchase later recognises this payment id and skips the server round trip.
            if (product.type != "cons") {
                transactionRecords.saveTransaction(
                        PendingTransaction(matchedPurchase.paymentId,
                                MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""),
                                originalValidationResult.originalJson))
            }
            notifyPurchaseResult(Optional.ofNullable(buildPurchaseResult(product,
                    originalValidationResult,
                    matchedPurchase,
                    pendingPurchaseResult)))
        } else {
            consumePurchase(product, matchedPurchase, originalValidationResult)
        }
    }

    /**
     * The token sent is the product's purchaseToken, which processPurchase copied from the
     * purchase. The call starts from a background thread, and onPurchaseConsumed handles the
     * answer.
     */
    fun consumePurchase(product: JsonBillingProduct, purchase: CloudPurchase,
                        originalValidationResult: ValidationResult) {
        MRGSLog.function()
        ThreadUtils.invokeInBackground {
            InAppPurchaseLibrary.consumePurchase(context, product.purchaseToken) { response ->
                onPurchaseConsumed(product, purchase, originalValidationResult, response)
            }
        }
    }

    /**
     * Uses the same null and error handling as onPurchasesFetched. After a successful consume,
     * products of types other than "cons" get a transaction record, then success is reported.
     */
    fun onPurchaseConsumed(product: JsonBillingProduct,
                           purchase: CloudPurchase,
                           originalValidationResult: ValidationResult,
                           consumePurchaseResponse: GraphResponse?) {
        if (consumePurchaseResponse == null) {
            failPurchase(MRGSBillingError.facebookError(1,
                    "InAppPurchaseLibrary.consumePurchase, failed: response is null"),
                    product)
            return
        }
        val error = consumePurchaseResponse.getError()
        if (error != null) {
            MRGSLog.d("f InAppPurchaseLibrary.consumePurchase, failed: $error")
            failPurchase(MRGSBillingError.facebookError(error.getErrorCode(),
                    error.getErrorMessage()), product)
            return
        }
        if (product.type != "cons") {
            transactionRecords.saveTransaction(PendingTransaction(purchase.paymentId,
                    MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""),
                    originalValidationResult.originalJson))
        }
        notifyPurchaseResult(Optional.ofNullable(buildPurchaseResult(product,
                originalValidationResult,
                purchase,
                pendingPurchaseResult)))
    }

    companion object {
        /**
         * Reuses the pending result's transaction and payload only when it is a BankTransaction
         * with the same payment id; otherwise a new transaction is built from the purchase's own
         * fields and payload. With a pending id "p1", purchase "p1" reuses it, while "p2", or no
         * pending result, builds a new one. The validation data is merged in either way, and the
         * result is never null.
         */
        @JvmStatic
        fun buildPurchaseResult(product: JsonBillingProduct,
                                originalValidationResult: ValidationResult,
                                purchase: CloudPurchase,
                                pendingPurchaseResult: Optional<*>): BankPurchaseResult {
            val sku: String? = product.getSku()
            val transaction: MRGSBankTransaction?
            if (pendingPurchaseResult.isPresent) {
                transaction = (pendingPurchaseResult.get() as MRGSBankPurchaseResult?)
                        ?.getTransaction()
            } else {
                transaction = null
            }
            val bankTransaction: BankTransaction
            val developerPayload: String?
            if (transaction is BankTransaction
                    && transaction.getTransactionId() == purchase.paymentId) {
                developerPayload = (pendingPurchaseResult.get() as MRGSBankPurchaseResult?)
                        ?.getDeveloperPayload()
                bankTransaction = transaction
            } else {
                developerPayload = purchase.developerPayload
                bankTransaction = BankTransaction()
                bankTransaction.setTransactionId(purchase.paymentId)
                bankTransaction.setRawPurchaseResult(purchase.originalPurchase.toString())
                bankTransaction.setSignature(purchase.signedRequest)
                bankTransaction.setOriginalPurchaseTime(purchase.purchaseTime)
            }
            BillingUtils.mergeTransactionData(bankTransaction, originalValidationResult)
            return BankPurchaseResult(sku,
                    product,
                    bankTransaction,
                    developerPayload)
        }
    }
}
