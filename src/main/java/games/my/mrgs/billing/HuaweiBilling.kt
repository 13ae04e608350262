/*
 * Connects the MRGS billing API to the HMS in-app purchase client: it checks the billing
 * environment, loads products, starts purchases, validates receipts, then consumes or acknowledges
 * items and restores past transactions. Any work asked for before the environment check finishes
 * waits in pendingTasks and runs on the UI thread when the check succeeds or fails. A purchase
 * goes from startPurchase through createPurchaseIntent to a proxy activity; handlePurchaseUpdate
 * and proceedPurchase take the outcome and queue the receipt for the server. requestSuccess and
 * requestFail then finish the purchase, and every result reaches the delegate on the UI thread.
 * Shared state records the products, the latest request and purchase, SKUs awaiting an answer and
 * restore progress.
 */
package games.my.mrgs.billing

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.huawei.hmf.tasks.OnFailureListener
import com.huawei.hmf.tasks.OnSuccessListener
import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.IapApiException
import com.huawei.hms.iap.IapClient
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq
import com.huawei.hms.iap.entity.InAppPurchaseData
import com.huawei.hms.iap.entity.IsEnvReadyResult
import com.huawei.hms.iap.entity.OwnedPurchasesReq
import com.huawei.hms.iap.entity.PurchaseIntentReq
import com.huawei.hms.iap.entity.PurchaseIntentResult
import com.huawei.hms.iap.entity.PurchaseResultInfo
import com.huawei.hms.iap.entity.StartIapActivityReq

import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankTransaction
import games.my.mrgs.billing.internal.BillingStartListener
import games.my.mrgs.billing.internal.BillingConnector
import games.my.mrgs.billing.internal.BillingDiagnostic
import games.my.mrgs.billing.internal.BillingRequestCallback
import games.my.mrgs.billing.internal.ListenerWrapper
import games.my.mrgs.billing.internal.MRGSPayLog
import games.my.mrgs.billing.internal.PayloadStorageV2
import games.my.mrgs.billing.internal.PendingTransaction
import games.my.mrgs.billing.internal.PriceTypeMapper
import games.my.mrgs.billing.internal.PurchaseDataRecord
import games.my.mrgs.billing.internal.HuaweiBillingProduct
import games.my.mrgs.billing.internal.RestoreTransactionsTask
import games.my.mrgs.billing.internal.TransactionRecordStore
import games.my.mrgs.billing.internal.ValidationResult
import games.my.mrgs.billing.internal.huawei.HuaweiBillingProxyActivity
import games.my.mrgs.billing.internal.huawei.StatusFix
import games.my.mrgs.billing.internal.utils.BillingUtils
import games.my.mrgs.internal.MRGSRequest
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.utils.MRGSCollections
import games.my.mrgs.utils.MRGSJson
import games.my.mrgs.utils.MRGSStringUtils
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.optional.Optional

import java.util.ArrayList
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Acts as the billing backend, the connector, the start listener and the receipt-request callback
 * at once, so one instance keeps all connection and purchase state.
 */
class HuaweiBilling : MRGSBilling(), BillingConnector, BillingStartListener, BillingRequestCallback {
    /**
     * Products keyed by SKU. Every lookup goes through findProductInfo, and restoreTransaction
     * does nothing while this map is empty.
     */
    @JvmField
    val loadedProducts = ConcurrentHashMap<String, HuaweiBillingProduct>()
    /**
     * Restore bookkeeping: restoreTransaction clears it, and each failed, pending or successful
     * notification removes one entry while a restore runs. The restore counts as finished once it
     * is empty.
     */
    @JvmField
    val pendingResults = ConcurrentLinkedQueue<PurchaseResultInfo>()
    /**
     * Work waiting for the environment check. Both setup handlers drain it, so each queued task
     * runs once whether or not the connection succeeded.
     */
    @JvmField
    val pendingTasks = ConcurrentLinkedQueue<Runnable>()
    /**
     * Holds the developer payload and user id saved per SKU when a purchase starts. Results and
     * consumable receipts read them back later.
     */
    @JvmField
    val payloadStorage = PayloadStorageV2()
    /**
     * Transactions saved after a non-consumable is confirmed. proceedPurchase looks them up by
     * transaction id and user id so it can deliver a known order without sending the receipt
     * again.
     */
    @JvmField
    val recordStore = TransactionRecordStore()
    /**
     * SKUs whose receipt has been queued and not yet answered. proceedPurchase will not send a
     * second receipt for a SKU in this list.
     */
    @JvmField
    val pendingSkus = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Assigned once in init from the application context and used for every call except
     * openSubscriptionManager.
     */
    @JvmField
    val iapClient: IapClient

    /**
     * Result built by proceedPurchase before its receipt is sent. buildPurchaseResult reuses its
     * transaction and payload when the order id matches.
     */
    @JvmField
    var pendingPurchase: Optional<BankPurchaseResult> = Optional.empty()
    /**
     * Latest request given to startPurchase. The cancel, failure and parse-error paths use it to
     * name the product when the store result gives none.
     */
    @JvmField
    var pendingRequest: Optional<MRGSBankPurchaseRequest> = Optional.empty()
    /**
     * Empty until setDelegate is called. Until then every notification is dropped.
     */
    @JvmField
    var delegate: Optional<MRGSBillingDelegate> = Optional.empty()
    /**
     * Last environment check result. Its carrierId, when not empty, is copied into each receipt.
     */
    @JvmField
    var envReadyResult: IsEnvReadyResult? = null
    /**
     * The connection flags and pendingTasks are filled and drained under this object's lock, so no
     * task queued while a setup finishes is lost.
     */
    @Volatile
    @JvmField
    var connected = false
    /**
     * True from the isEnvReady call until one of its callbacks runs, so a second call in between
     * starts no new check.
     */
    @Volatile
    @JvmField
    var connecting = false
    /**
     * When true, every products response posted by postProductsResponse also starts
     * restoreTransaction.
     */
    @JvmField
    var autoRestore = false
    /**
     * Set by restoreTransaction and cleared by the notify methods once pendingResults empties.
     * While it is set, further restore calls are ignored.
     */
    @Volatile
    @JvmField
    var restoreRunning = false

    /**
     * Pending purchases are enabled on the client before any request is made through it.
     */
    init {
        MRGSLog.d("l init")
        iapClient = Iap.getIapClient(MRGService.getAppContext())
        iapClient.enablePendingPurchase()
    }

    /**
     * The same name is set on each receipt through setBilling.
     */
    override fun getBillingName(): String {
        return "huawei"
    }

    override fun setDelegate(delegate: MRGSBillingDelegate?) {
        MRGSLog.function()
        this.delegate = Optional.ofNullable(delegate)
    }

    override fun autoRestoreTransactions(autoRestore: Boolean) {
        MRGSLog.d("l autoRestoreTransactions is ${if (autoRestore) "enabled" else "disabled"}")
        this.autoRestore = autoRestore
    }

    /**
     * Both entry points rely on connectToService doing nothing while a check is in flight or
     * already done.
     */
    override fun startConnection() {
        connectToService()
    }

    override fun onStart() {
        MRGSLog.function()
        connectToService()
    }

    /**
     * Reads the flag only. Unlike the callback variant, it never starts a connection.
     */
    override fun isBillingAvailable(context: Context?): Boolean {
        MRGSLog.function()
        MRGSLog.d("isBillingAvailable: $connected")
        return connected
    }

    /**
     * When already connected, the callback runs at once on the caller's thread. Otherwise it is
     * queued and answered on the UI thread after setup, with the result of the check.
     */
    @Synchronized
    override fun isBillingAvailable(context: Context?, callback: MRGSBilling.MRGSBillingAvailableCallback?) {
        MRGSLog.d("isBillingAvailable: $connected")
        if (connected) {
            callback?.apply {
                MRGSLog.d("isBillingAvailable: $connected")
                onAvailable(connected)
            }
            return
        }
        val task = Runnable {
            MRGSThreadUtil.runOnUiThread { notifyAvailable(callback) }
        }
        MRGSLog.d("isBillingAvailable: $connected")
        if (connected) {
            MRGSThreadUtil.runOnUiThread(task)
        } else {
            pendingTasks.add(task)
            connectToService()
        }
    }

    /**
     * Uses a client bound to the given activity instead of iapClient. A failure is only logged, so
     * the caller gets no error.
     */
    override fun openSubscriptionManager(activity: Activity) {
        val startIapActivityReq = StartIapActivityReq()
        startIapActivityReq.type = 2
        val task = Iap.getIapClient(activity).startIapActivity(startIapActivityReq)
        task.addOnSuccessListener { result ->
            result?.startActivity(activity)
        }.addOnFailureListener { e ->
            MRGSLog.d("Huawei startIapActivity onFailure: ${e.message}")
        }
    }

    /**
     * Returns a copy, so callers cannot change the map.
     */
    override fun getLoadedProducts(): List<MRGSBillingProduct> {
        MRGSLog.function()
        return ArrayList<MRGSBillingProduct>(loadedProducts.values)
    }

    override fun getProductInfo(sku: String?): MRGSBillingProduct? {
        return findProductInfo(sku).orElse(null)
    }

    /**
     * An empty payload is used here, so startPurchase's size check passes and an empty payload is
     * stored.
     */
    override fun buyItem(sku: String?) {
        MRGSLog.function()
        buyItem(sku, "")
    }

    /**
     * A null SKU is reported at once with code 3 and no product, and no request is created.
     */
    override fun buyItem(sku: String?, payload: String?) {
        MRGSLog.function()
        if (sku == null) {
            reportPurchaseError(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null)
            return
        }
        val request = MRGSBankPurchaseRequest(sku, payload)
        startPurchase(request)
    }

    /**
     * A null request is reported the same way as a null SKU.
     */
    override fun buyItem(request: MRGSBankPurchaseRequest?) {
        request?.let {
            startPurchase(it)
        } ?: reportPurchaseError(MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null"), null)
    }

    /**
     * An empty request is answered on the UI thread without connecting. Otherwise the loader runs
     * on the UI thread once the environment is ready.
     */
    @Synchronized
    override fun requestProductsInfo(productsRequest: MRGSBankProductsRequest) {
        MRGSLog.function()
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).loadProducts()
        if (productsRequest.isEmpty()) {
            postProductsError(BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products")))
        } else {
            val loader = Runnable {
                HuaweiProductsLoader(productsRequest, iapClient, HuaweiProductsContext(this, productsRequest)).queryNextBatch()
            }
            MRGSLog.d("isBillingAvailable: $connected")
            if (connected) {
                MRGSThreadUtil.runOnUiThread(loader)
            } else {
                pendingTasks.add(loader)
                connectToService()
            }
        }
    }

    override fun redeemPromoCode(promoCode: String?) {
    }

    /**
     * Needs products loaded first, since results are matched against loadedProducts. Calls made
     * before that, or during a running restore, are dropped without any callback.
     */
    @Synchronized
    override fun restoreTransaction() {
        MRGSLog.function()
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).restoreTransactions()
        if (loadedProducts.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty")
            return
        }
        if (restoreRunning) {
            MRGSLog.d("restoreTransaction is already running")
            // TODO: send error ?
            return
        }
        restoreRunning = true
        // pendingResults is cleared on the background thread just before the restore query, so the
        // counting restarts for this run.
        val task = Runnable {
            ThreadUtils.invokeInBackground {
                pendingResults.clear()
                RestoreTransactionsTask(iapClient, ListenerWrapper(this)).queryNextType()
            }
        }
        MRGSLog.d("isBillingAvailable: $connected")
        if (connected) {
            MRGSThreadUtil.runOnUiThread(task)
        } else {
            pendingTasks.add(task)
            connectToService()
        }
    }

    /**
     * When no SKU comes back, it falls back to the pending request. If the product is known, only
     * its SKU leaves pendingSkus; otherwise the whole list is cleared so no SKU stays blocked from
     * being sent again.
     */
    override fun requestFail(errorCode: Int, errorMessage: String?, sku: String?, signedData: MRGSMap) {
        val productId = sku ?: (if (pendingRequest.isPresent) pendingRequest.get().getProductId() else null)
        val product = findProductInfo(productId)
        if (product.isPresent) {
            pendingSkus.remove(productId)
        } else {
            pendingSkus.clear()
        }
        reportPurchaseError(MRGSBillingError.MRGSBillingError(errorCode, errorMessage), product.orElse(null))
    }

    /**
     * Runs after the server accepts a receipt. An unknown SKU clears pendingSkus and fails;
     * otherwise the SKU is released before the item is finished.
     */
    override fun requestSuccess(validationResult: ValidationResult, signedData: MRGSMap) {
        MRGSLog.d("l requestSuccess answer: ${validationResult.getError()}")

        val sku = validationResult.sku
        val product = findProductInfo(sku).orElse(null)

        if (product == null) {
            val error = MRGSBillingError.MRGSBillingError(3, "Unknown sku: $sku")
            pendingSkus.clear()
            reportPurchaseError(error, BillingProduct(sku))
            return
        }

        pendingSkus.remove(sku)
        MRGSLog.function(true)
        //консюмим и пробрасываем в колл бэк
        if (product.type == "cons") {
            consumeBoughtItem(product, validationResult)
        } else {
            acknowledgeBoughtItem(product, validationResult)
        }
    }

    /**
     * Called with the result of the billing environment check; runs the queued tasks.
     */
    @Synchronized
    fun handleSetupResult(envReadyResult: IsEnvReadyResult) {
        // Clearing connecting first lets a later connectToService start a new check if this one
        // failed.
        connecting = false
        // Only a return code equal to RESULT_OK (0) counts as connected; any other code leaves the
        // flag false.
        connected = (envReadyResult.returnCode == RESULT_OK)
        this.envReadyResult = envReadyResult
        if (!connected) {
            val status = envReadyResult.status
            val code = status?.statusCode ?: -1
            val message = status?.statusMessage ?: "unknown error"
            MRGSLog.d("l can not connect to billing service cause code=%d and message=%s ".format(code, message))
        } else {
            MRGSLog.d("l onBillingSetupFinished")
        }

        // Copies the queue and clears it under the lock, then posts each task to the UI thread.
        // Tasks run after this method returns and see the updated flags.
        val tasks = LinkedList<Runnable>(pendingTasks)
        pendingTasks.clear()
        while (!tasks.isEmpty()) {
            val task = tasks.poll()
            MRGSThreadUtil.runOnUiThread(task)
        }
    }

    /**
     * Both flags are reset, so the next request may start a new check.
     */
    @Synchronized
    fun handleSetupFailure(e: Exception) {
        MRGSLog.d("l onBillingSetupFailed")
        connecting = false
        connected = false
        // Status codes 60050 and 60054 are told apart only for logging; every branch ends the same
        // way.
        when {
            e is IapApiException &&
                    e.status.statusCode == 60050 ->
                MRGSLog.d("l connection failed, case: $e")
            e is IapApiException &&
                    e.status.statusCode == 60054 ->
                MRGSLog.d("l connection failed, case: The current region does not support HUAWEI IAP.")
            else -> {
                MRGSLog.d("l connection failed, case: $e")
            }
        }

        // Queued work still runs after a failure, so each task must cope with connected being
        // false.
        val tasks = LinkedList<Runnable>(pendingTasks)
        pendingTasks.clear()
        while (!tasks.isEmpty()) {
            val task = tasks.poll()
            MRGSThreadUtil.runOnUiThread(task)
        }
    }

    @Synchronized
    fun connectToService() {
        MRGSLog.d("l connectToService: connected=$connected connecting=$connecting")
        // Only one environment check runs at a time. Both callbacks go to synchronized handlers
        // that clear connecting.
        if (!connected && !connecting) {
            connecting = true
            iapClient.isEnvReady(true)
                .addOnSuccessListener(OnSuccessListener { result -> handleSetupResult(result) })
                .addOnFailureListener(this::handleSetupFailure)
        }
    }

    /**
     * Checks run in order: known SKU, current activity, signed-in user, payload size.
     * pendingRequest is set before them, so even a rejected request becomes the pending one.
     */
    @Synchronized
    fun startPurchase(purchaseRequest: MRGSBankPurchaseRequest) {
        MRGSLog.function()
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).buyProduct()
        pendingRequest = Optional.of(purchaseRequest)
        val activity = MRGService.getInstance().currentActivity
        val optionalProduct = findProductInfo(purchaseRequest.getProductId())
        if (!optionalProduct.isPresent) {
            reportPurchaseError(
                    MRGSBillingError.MRGSBillingError(3, "Invalid SKU: ${purchaseRequest.getProductId()}"),
                    BillingProduct(purchaseRequest.getProductId())
            )
            return
        }

        val item = optionalProduct.get()
        when {
            (activity == null) -> {
                reportPurchaseError(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"), item)
                return
            }
            !MRGSUsers.getInstance().currentUserIdOptional.isPresent -> {
                reportPurchaseError(MRGSBillingError.unknownUser(), item)
                return
            }
            else -> {
                val payload = purchaseRequest.getDeveloperPayload().orElse(null)
                // Counts bytes, not characters: 128 two-byte characters give 256 bytes and fail,
                // while 127 give 254 and pass.
                if (payload != null && payload.toByteArray().size > 255) {
                    reportPurchaseError(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), item)
                } else {
                    // The payload and current user id are saved under the SKU before the intent is
                    // made, so later steps can read them back by SKU.
                    payloadStorage.savePayload(purchaseRequest.getProductId(), MRGSUsers.getInstance().currentUserIdOptional.get(), payload, null)

                    val purchaseTask = Runnable {
                        MRGSLog.d("l call createPurchaseIntent")
                        BillingMetrics.logPurchasingEvent()
                        val createPurchaseIntentReq = PurchaseIntentReq()
                        createPurchaseIntentReq.productId = item.sku
                        // The price type comes from the product type through PriceTypeMapper; the
                        // same mapping is used when owned purchases are queried later.
                        createPurchaseIntentReq.priceType = PriceTypeMapper.toPriceType(item.type)
                        if (purchaseRequest.hasDeveloperPayload()) {
                            createPurchaseIntentReq.developerPayload = purchaseRequest.getDeveloperPayload().get()
                        }
                        // A successful intent goes to handlePurchaseIntent with the activity
                        // captured at request time. Failures are reported with code 1.
                        iapClient.createPurchaseIntent(createPurchaseIntentReq)
                            .addOnSuccessListener(OnSuccessListener { result -> handlePurchaseIntent(item, activity, result) })
                            .addOnFailureListener { e ->
                                MRGSLog.d("l createPurchaseIntent, onFiled: " + e.toString())
                                reportPurchaseError(MRGSBillingError.HuaweiError(1, e.message), item)
                            }
                    }

                    MRGSLog.d("isBillingAvailable: $connected")
                    if (connected) {
                        MRGSThreadUtil.runOnUiThread(purchaseTask)
                    } else {
                        pendingTasks.add(purchaseTask)
                        connectToService()
                    }
                }
            }
        }
    }

    /**
     * Does not finish the purchase. It only starts the proxy activity with the status wrapped in
     * StatusFix; the outcome comes back later through handlePurchaseUpdate.
     */
    fun handlePurchaseIntent(item: HuaweiBillingProduct, activity: Activity, result: PurchaseIntentResult?) {
        MRGSLog.d("l createPurchaseIntent, onSuccess")

        if (result == null) {
            MRGSLog.d("l result is null")
            reportPurchaseError(MRGSBillingError.HuaweiError(1, "result is null"), item)
            return
        }

        val status = result.status
        if (status == null) {
            MRGSLog.d("l status is null")
            reportPurchaseError(MRGSBillingError.HuaweiError(1, "status is null"), item)
            return
        }

        // Without a resolution the store payment screen cannot be shown, so the purchase fails
        // here.
        if (status.hasResolution()) {
            val statusFix = StatusFix(status)
            val intent = Intent(activity, HuaweiBillingProxyActivity::class.java)
            intent.putExtra("resolution", statusFix)
            activity.startActivity(intent)
        } else {
            MRGSLog.d("l resolution intent is null")
            reportPurchaseError(MRGSBillingError.HuaweiError(1, "resolution intent is null"), item)
        }
    }

    /**
     * Moves parsing and receipt sending off the caller's thread.
     */
    fun processPurchaseResult(result: PurchaseResultInfo) {
        MRGSLog.function()
        ThreadUtils.invokeInBackground { proceedPurchase(result) }
    }

    /**
     * Decides by purchase state. A purchased item is sent for validation or delivered from a
     * stored record, a pending one is reported as pending, and any other state fails.
     */
    fun proceedPurchase(result: PurchaseResultInfo) {
        MRGSLog.function()
        val data: InAppPurchaseData
        try {
            data = InAppPurchaseData(result.inAppPurchaseData)
        } catch (e: Exception) {
            MRGSLog.d("l proceedPurchase failed: $e")
            val productId = if (pendingRequest.isPresent) pendingRequest.get().getProductId() else ""
            reportPurchaseError(
                    MRGSBillingError.MRGSBillingError(3, "$e"),
                    findProductInfo(productId).orElse(null)
            )
            return
        }

        when (data.purchaseState) {
            InAppPurchaseData.PurchaseState.PURCHASED -> {
                MRGSLog.function()
                val productId = data.productId
                val optionalProduct = findProductInfo(productId)
                // Writes the order data onto the shared product object in loadedProducts, so later
                // readers of that product see this purchase.
                if (optionalProduct.isPresent) {
                    val item = optionalProduct.get()
                    item.transactionId = data.orderID
                    item.rawPurchaseInfo = result.inAppPurchaseData
                    item.purchaseToken = data.purchaseToken

                    val purchaseData = result.inAppPurchaseData
                    val signature = result.inAppDataSignature
                    val payload = payloadStorage.getDeveloperPayload(productId)
                    MRGSLog.d("purchaseData = $purchaseData")
                    MRGSLog.d("dataSignature = $signature")
                    MRGSLog.d("payload = $payload")

                    val tr = BankTransaction()
                    tr.setTransactionId(data.orderID)
                    tr.setRawPurchaseResult(purchaseData)
                    tr.setSignature(signature)
                    tr.setOriginalPurchaseTime(data.purchaseTime)

                    val sku = item.getSku()
                    val bankPurchaseResult = BankPurchaseResult(sku, item, tr, payload)
                    val optionalResult = Optional.of(bankPurchaseResult)
                    val trId = tr.getTransactionId()
                    val userId = MRGSUsers.getInstance().currentUserIdOptional.orElse("")
                    // An order already validated and saved by acknowledgeBoughtItem is delivered
                    // again with its stored validation merged in, and no receipt is sent.
                    val pendingTr = recordStore.getTransaction(trId, userId)
                    if (pendingTr != null) {
                        val res = ValidationResult(pendingTr.validationResult, true)
                        BillingUtils.mergeTransactionData(tr, res)
                        deliverSuccessfulPurchase(optionalResult)
                    } else {
                        // Stored even when the receipt is not sent, so a later buildPurchaseResult
                        // can reuse this transaction.
                        pendingPurchase = optionalResult
                        // A SKU already awaiting an answer is not sent again.
                        if (!pendingSkus.contains(data.productId))  {
                            val receipt = MRGSMap()
                                    .addObject("signature", result.inAppDataSignature)
                                    .addObject("data", result.inAppPurchaseData)
                            val jsonReceipt = MRGSJson.stringWithMap(receipt)
                            val microsPrice: Long = item.productInfo.microsPrice
                            val currency: String? = item.productInfo.currency
                            val bcr = MRGSRequest.BankCheckReceipt(false)
                            // With micros and a currency the price is converted, so 4990000 micros
                            // becomes 4.99. Otherwise the product's plain price is used.
                            if (microsPrice > 0 && !MRGSStringUtils.isEmpty(currency)) {
                                bcr.setPrice(microsPrice * 0.000001, currency)
                            } else {
                                bcr.setPrice(item.price)
                            }
                            bcr
                                    .setProductDescription(item.description)
                                    .setProductTitle(item.title)
                                    .setProductSku(item.sku)
                                    .setTransactionReceipt(jsonReceipt)
                                    .setTransactionId(data.orderID)
                                    .setDeveloperPayload(payload)
                                    .setBilling("huawei")

                            if (envReadyResult != null && MRGSStringUtils.isNotEmpty(envReadyResult!!.carrierId)) {
                                bcr.setCarrierId(envReadyResult!!.carrierId)
                            }

                            // Consumables take the user id stored with the payload at purchase
                            // time; other types take the current user.
                            if (item.type == "cons") {
                                val payloadUserId = payloadStorage.getUserId(item.getSku(), MRGSUsers.getInstance().currentUserIdOptional.orElse(""))
                                bcr.setUserId(payloadUserId)
                            } else {
                                bcr.setUserId(MRGSUsers.getInstance().currentUserIdOptional.orElse(""))
                            }

                            bcr.setProductType(item.type)
                            bcr.setHuaweiPurchaseInfo(item.sku, data.orderID, item.type, microsPrice.toInt(), item.currency)
                            MRGSLog.d("billing params2Send = " + bcr.build())
                            // Marked as waiting before the request is queued, so a repeated
                            // purchase result for this SKU is skipped until requestSuccess or
                            // requestFail removes it.
                            pendingSkus.add(item.getSku())
                            MRGSTransferManager.addToSendingBuffer(bcr)
                            MRGSLog.d("Product info was send")
                        }
                    }
                } else {
                    reportPurchaseError(
                            MRGSBillingError.MRGSBillingError(3, "[MRGS] purchaseComplete. Ошибка при покупке item is null"),
                            findProductInfo(productId).orElse(null)
                    )
                }
            }
            // initialized (Int.MIN_VALUE) and pending (3) purchases are reported as pending
            Int.MIN_VALUE, InAppPurchaseData.PurchaseState.PENDING -> {
                // No receipt is sent for pending purchases. An unknown SKU still gets a bare
                // product, so the delegate always receives one.
                val tr = BankTransaction()
                tr.setTransactionId(data.orderID)
                tr.setSignature(result.inAppDataSignature)
                val productId = data.productId
                val optionalProduct = findProductInfo(productId)
                val product = if (optionalProduct.isPresent) optionalProduct.get() else BillingProduct(productId)
                val payload = payloadStorage.getDeveloperPayload(productId)

                val bankPurchaseResult = BankPurchaseResult(productId, product, tr, payload)
                postPendingPurchase(bankPurchaseResult)
            }
            else -> {
                // Any other state fails with code 0 and the state in the message.
                val message = "proceedPurchase state: ${data.purchaseState}"
                reportPurchaseError(
                        MRGSBillingError.MRGSBillingError(0, message),
                        findProductInfo(data.productId).orElse(null)
                )
            }
        }
    }

    /**
     * RESULT_OK with data starts processing. Code 60000 is a cancel. Any other code becomes the
     * error code of a failed purchase.
     */
    fun handlePurchaseUpdate(responseCode: Int, purchaseResult: PurchaseResultInfo?) {
        MRGSLog.function()
        if (responseCode == RESULT_OK &&
                purchaseResult != null) {
            BillingMetrics.logPurchasedEvent()
            processPurchaseResult(purchaseResult)
        } else if (responseCode == 60000) {
            // purchase cancelled
            BillingMetrics.logCanceledEvent()
            MRGSLog.function()
            // A cancel builds a bare product from the pending request even when the SKU is loaded,
            // and uses an empty payload when none was given.
            val product = if (pendingRequest.isPresent) BillingProduct(pendingRequest.get().getProductId()) else null
            val productId = product?.getSku() ?: ""
            val error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase")
            val developerPayload = if (pendingRequest.isPresent) pendingRequest.get().getDeveloperPayload() else Optional.of("")
            val optionalPayload = if (developerPayload == null || !developerPayload.isPresent) Optional.of("") else developerPayload
            postCancelledPurchase(BankPurchaseResult(productId, product, error, optionalPayload.get()))
        } else {
            BillingMetrics.logFailedEvent()
            // purchase failed
            val errMsg: String
            // With no result the message is "unknown".
            val message = if (purchaseResult != null) purchaseResult.errMsg else "unknown"
            errMsg = "$message"
            MRGSLog.function()
            MRGSLog.error("proceedPurchasesError: $errMsg")

            // The product is known only if the pending request's SKU is loaded; otherwise the
            // failure carries no product.
            val productId = if (pendingRequest.isPresent) pendingRequest.get().getProductId() else ""
            val optionalProduct = findProductInfo(productId)
            val product = if (optionalProduct.isPresent) optionalProduct.get() else null
            reportPurchaseError(MRGSBillingError.HuaweiError(responseCode, errMsg), product)
        }
    }

    /**
     * Makes no separate acknowledge call. It fetches owned purchases of the item's price type,
     * picks the record whose product id matches, and for a purchased record saves the transaction
     * and delivers it.
     */
    fun acknowledgeBoughtItem(item: HuaweiBillingProduct, validationResult: ValidationResult) {
        MRGSLog.function()
        ThreadUtils.invokeInBackground {
            val ownedPurchasesReq = OwnedPurchasesReq()
            ownedPurchasesReq.priceType = PriceTypeMapper.toPriceType(item.type)

            iapClient.obtainOwnedPurchases(ownedPurchasesReq)
                    .addOnSuccessListener (OnSuccessListener { result ->
                        if (result == null || result.inAppPurchaseDataList == null) {
                            reportPurchaseError(MRGSBillingError.HuaweiError(1, "acknowledgeBoughtItemAsync, failed: result is empty"), item)
                            return@OnSuccessListener
                        }
                        val purchaseRecords: MutableList<PurchaseDataRecord> = ArrayList()
                        // Entries that fail to cast or parse are logged and skipped, so one bad
                        // entry does not block the rest.
                        for (i in result.inAppPurchaseDataList.indices) {
                            try {
                                val inAppPurchaseData = result.inAppPurchaseDataList[i] as String
                                val inAppSignature = result.inAppSignature[i] as String
                                purchaseRecords.add(PurchaseDataRecord(inAppPurchaseData, inAppSignature))
                            } catch (e: Exception) {
                                MRGSLog.d("l acknowledgeBoughtItemAsync, parse purchaseData failed: $e")
                            }
                        }
                        val entry = MRGSCollections.find(purchaseRecords, item.sku) { p, sku -> matchesProductId(p, sku) }
                        // No matching record ends the flow with no callback at all.
                        if (!entry.isPresent) {
                            return@OnSuccessListener
                        }
                        val purchaseRecord = entry.get()
                        val purchaseData = purchaseRecord.inAppData
                        if (purchaseData.purchaseState == InAppPurchaseData.PurchaseState.PURCHASED) {
                            // use raw json because transaction should be a String
                            val rawTransaction = if (validationResult.originalJson.has("transactionId"))
                                validationResult.originalJson.optString("transactionId", "")
                            else
                                validationResult.originalJson.optJSONObject("response")?.optString("transactionId", "") ?: ""
                            val userId = MRGSUsers.getInstance().currentUserIdOptional.orElse("")
                            // Saving before delivery lets a later proceedPurchase for the same
                            // order and user deliver from the record.
                            recordStore.saveTransaction(PendingTransaction(rawTransaction, userId, validationResult.originalJson))
                            deliverSuccessfulPurchase(
                                    bankPurchaseResult = Optional.ofNullable(
                                            buildPurchaseResult(item, validationResult, purchaseRecord, pendingPurchase)))
                        } else {
                            reportPurchaseError(
                                    MRGSBillingError.HuaweiError(purchaseData.purchaseState, "onAcknowledgePurchaseResponse, state: ${purchaseData.purchaseState}"),
                                    item
                            )
                        }
                        return@OnSuccessListener
                    })
                    .addOnFailureListener { e ->
                        reportPurchaseError(MRGSBillingError.HuaweiError(1, "acknowledgeBoughtItemAsync, failed: " + e.toString()), item)
                    }
        }
    }

    /**
     * Finds the item by comparing the SKU with itemList at each index and takes the first match. A
     * record that fails to parse still stops the search and leads to the error below.
     */
    fun consumeBoughtItem(item: HuaweiBillingProduct, validationResult: ValidationResult) {
        MRGSLog.function()
        ThreadUtils.invokeInBackground {

            val ownedPurchasesReq = OwnedPurchasesReq()
            ownedPurchasesReq.priceType = PriceTypeMapper.toPriceType(item.type)

            iapClient.obtainOwnedPurchases(ownedPurchasesReq)
                    .addOnSuccessListener (OnSuccessListener { result ->
                        if (result == null || result.inAppPurchaseDataList == null) {
                            reportPurchaseError(MRGSBillingError.HuaweiError(1, "consumeBoughtItemAsync(item), failed: result is empty"), item)
                        } else {
                            var purchaseRecord: PurchaseDataRecord? = null
                            terminate@ for (i in result.inAppPurchaseDataList.indices) {
                                if (item.sku == result.itemList[i]) {
                                    try {
                                        val inAppPurchaseData = result.inAppPurchaseDataList[i] as String
                                        val inAppSignature = result.inAppSignature[i] as String
                                        purchaseRecord = PurchaseDataRecord(inAppPurchaseData, inAppSignature)
                                    } catch (e: Exception) {
                                        MRGSLog.d("l consumeBoughtItemAsync(item), parse purchaseData failed: $e")
                                    }
                                    break@terminate
                                }
                            }
                            if (purchaseRecord != null) {
                                consumeInBackground(purchaseRecord, item, validationResult)
                            } else {
                                reportPurchaseError(
                                        MRGSBillingError.HuaweiError(1, "inAppPurchaseData, inAppPurchaseData is null "),
                                        item
                                )
                            }
                        }
                    })
                    .addOnFailureListener { e ->
                        reportPurchaseError(MRGSBillingError.HuaweiError(1, "consumeBoughtItemAsync(item), failed: " + e.toString()), item)
                    }
        }
    }

    /**
     * Adds one more background hop before the consume request.
     */
    fun consumeInBackground(purchaseRecord: PurchaseDataRecord, item: HuaweiBillingProduct, validationResult: ValidationResult) {
        MRGSLog.function()
        ThreadUtils.invokeInBackground { consumeOwnedPurchase(purchaseRecord, item, validationResult) }
    }

    /**
     * Consumes by the record's purchase token. The success result is built from the validation
     * result and any matching pendingPurchase; failures carry the API status code when there is
     * one, otherwise code 1.
     */
    fun consumeOwnedPurchase(purchaseRecord: PurchaseDataRecord, item: HuaweiBillingProduct, validationResult: ValidationResult) {
        val consumeOwnedPurchaseReq = ConsumeOwnedPurchaseReq()
        consumeOwnedPurchaseReq.purchaseToken = purchaseRecord.inAppData.purchaseToken
        iapClient.consumeOwnedPurchase(consumeOwnedPurchaseReq).addOnSuccessListener(OnSuccessListener {
            MRGSLog.d("l consumeOwnedPurchase success")
            deliverSuccessfulPurchase(
                    bankPurchaseResult = Optional.ofNullable(
                            buildPurchaseResult(item, validationResult, purchaseRecord, pendingPurchase)))
        }).addOnFailureListener(OnFailureListener { e ->
            MRGSLog.d("l consumeOwnedPurchase failed: ${e.message}")
            if (e is IapApiException) {
                val returnCode = e.statusCode
                MRGSLog.d("l consumeOwnedPurchase fail, returnCode: $returnCode")
                reportPurchaseError(MRGSBillingError.HuaweiError(returnCode, e.message), item)
            } else {
                reportPurchaseError(MRGSBillingError.HuaweiError(1, e.message), item)
            }
        })
    }

    /**
     * An empty result is ignored; otherwise the delegate is told on the UI thread.
     */
    fun deliverSuccessfulPurchase(bankPurchaseResult: Optional<BankPurchaseResult>) {
        if (!bankPurchaseResult.isPresent) return
        val result = bankPurchaseResult.get()
        MRGSThreadUtil.runOnUiThread { notifySuccessfulPurchase(result) }
    }

    fun postFailedPurchase(item: BankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread { notifyFailedPurchase(item) }
    }

    fun postCancelledPurchase(item: BankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread { notifyCanceledPurchase(item) }
    }

    fun postPendingPurchase(item: BankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread { notifyPendingPurchase(item) }
    }

    /**
     * The restore starts on the UI thread after the delegate has seen the products.
     */
    fun postProductsResponse(response: BankProductsResponse) {
        MRGSThreadUtil.runOnUiThread {
            delegate.ifPresent { d -> d.onReceiveProductsResponse(response) }
            if (autoRestore) {
                restoreTransaction()
            }
        }
    }

    fun postProductsError(response: BankProductsResponse) {
        MRGSThreadUtil.runOnUiThread { delegate.ifPresent { d -> d.onReceiveProductsError(response) } }
    }

    /**
     * The failed, pending and successful notifications count toward a restore. For example, with
     * three entries in pendingResults, the third result empties it, clears restoreRunning and
     * posts completion.
     */
    fun notifyFailedPurchase(bankPurchaseResult: BankPurchaseResult) {
        delegate.ifPresent { d -> d.onReceiveFailedPurchase(bankPurchaseResult) }
        if (restoreRunning) {
            pendingResults.poll()
            if (pendingResults.isEmpty()) {
                restoreRunning = false
                notifyRestoreCompleted()
            }
        }
    }

    fun notifyPendingPurchase(bankPurchaseResult: BankPurchaseResult) {
        delegate.ifPresent { d -> d.onReceivePendingPurchase(bankPurchaseResult) }
        if (restoreRunning) {
            pendingResults.poll()
            if (pendingResults.isEmpty()) {
                restoreRunning = false
                notifyRestoreCompleted()
            }
        }
    }

    /**
     * Cancels do not count toward a running restore.
     */
    fun notifyCanceledPurchase(bankPurchaseResult: BankPurchaseResult) {
        delegate.ifPresent { d -> d.onReceiveCancelledPurchase(bankPurchaseResult) }
    }

    fun notifySuccessfulPurchase(bankPurchaseResult: BankPurchaseResult) {
        delegate.ifPresent { delegate -> delegate.onReceiveSuccessfulPurchase(bankPurchaseResult) }
        if (restoreRunning) {
            pendingResults.poll()
            if (pendingResults.isEmpty()) {
                restoreRunning = false
                notifyRestoreCompleted()
            }
        }
    }

    /**
     * Posted to the UI thread again, even when called from a UI-thread notification.
     */
    fun notifyRestoreCompleted() {
        MRGSThreadUtil.runOnUiThread { delegate.ifPresent { d -> d.onTransactionsRestoreCompleted() } }
    }

    /**
     * Reads connected when the task runs, not when it was queued.
     */
    fun notifyAvailable(callback: MRGSBilling.MRGSBillingAvailableCallback?) {
        if (callback != null) {
            MRGSLog.d("isBillingAvailable: $connected")
            callback.onAvailable(connected)
        }
    }

    /**
     * A null or unloaded identifier gives an empty Optional.
     */
    fun findProductInfo(identifier: String?): Optional<HuaweiBillingProduct> {
        MRGSLog.function()
        if (identifier != null && loadedProducts.containsKey(identifier)) {
            val item = loadedProducts[identifier]
            MRGSLog.d("getProductInfoInternal item is: $item")
            return Optional.ofNullable(item)
        } else {
            MRGSLog.d("getProductInfoInternal item is: null")
            return Optional.empty()
        }
    }

    /**
     * Logs the error, sends its text, then builds a failed result with the stored payload and a
     * transaction made from the product, and posts it on the UI thread.
     */
    fun reportPurchaseError(error: MRGSError, item: MRGSBillingProduct?) {
        MRGSLog.function(true)
        MRGSPayLog.log("requestFail", "Answer from server ${error.errorText}", item)
        MRGSPayLog.instance().sendToServer(error.getErrorText())
        // With no product, the result carries an empty SKU and the payload lookup uses an empty id.
        val productId = item?.getSku() ?: ""

        val payload = payloadStorage.getDeveloperPayload(productId)
        val transaction = BankTransactionConverter.toBankTransaction(item)
        val result = BankPurchaseResult(productId, item, transaction, error, payload)
        postFailedPurchase(result)
    }

    companion object {
        /**
         * Compared with both the environment return code and the purchase response code.
         */
        const val RESULT_OK = 0

        /**
         * Reuses the pending purchase's transaction and payload only when its transaction id
         * equals the record's order id; otherwise it builds a fresh transaction from the record.
         * Either way, validation data is merged in last.
         */
        @JvmStatic
        fun buildPurchaseResult(product: HuaweiBillingProduct, validationResult: ValidationResult, purchaseRecord: PurchaseDataRecord, pendingPurchase: Optional<BankPurchaseResult>): BankPurchaseResult {
            val productId = product.getSku()
            val tr : MRGSBankTransaction?  = if (pendingPurchase.isPresent) pendingPurchase.get().transaction else null
            val payload: String?
            val transactionId = purchaseRecord.inAppData.orderID
            val transaction: BankTransaction
            if (tr is BankTransaction && tr.getTransactionId().equals(transactionId)) {
                payload = pendingPurchase.get().developerPayload
                transaction = tr
            } else {
                payload = purchaseRecord.inAppData.developerPayload
                transaction = BankTransaction()
                transaction.setTransactionId(transactionId)
                transaction.setOriginalPurchaseTime(purchaseRecord.inAppData.purchaseTime)
                transaction.setRawPurchaseResult(purchaseRecord.purchaseData)
                transaction.setSignature(purchaseRecord.signature)
            }

            BillingUtils.mergeTransactionData(transaction, validationResult)
            return BankPurchaseResult(productId, product, transaction, payload)
        }

        @JvmStatic
        fun matchesProductId(purchaseRecord: PurchaseDataRecord, productId: String?): Boolean {
            // Exact string equality; a null productId matches only a record whose product id is
            // also null.
            return (purchaseRecord.inAppData.productId == productId)
        }
    }
}
