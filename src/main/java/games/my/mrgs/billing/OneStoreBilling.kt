/*
 * Connects the MRGS billing layer to the ONE store in-app purchase SDK. It opens a PurchaseClient
 * connection, loads products, launches purchase flows and sends each completed purchase to the
 * MRGS server for receipt validation before consuming or acknowledging it. Purchases enter through
 * onPurchasesUpdated and go to processPurchase, which queues a BankCheckReceipt request. The
 * server answer comes back through requestSuccess or requestFail, and requestSuccess queries the
 * store again so the matching purchase can be consumed (type "cons") or acknowledged. Work that
 * needs a live connection waits in pendingTasks until onSetupFinished, and every delegate callback
 * is posted to the UI thread.
 */
package games.my.mrgs.billing

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.gaa.sdk.auth.GaaSignInClient
import com.gaa.sdk.auth.SignInResult
import com.gaa.sdk.iap.AcknowledgeParams
import com.gaa.sdk.iap.ConsumeParams
import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.PurchaseClient
import com.gaa.sdk.iap.PurchaseClientStateListener
import com.gaa.sdk.iap.PurchaseData
import com.gaa.sdk.iap.PurchaseFlowParams
import com.gaa.sdk.iap.PurchasesUpdatedListener
import com.gaa.sdk.iap.QueryPurchasesListener

import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.billing.MRGSBilling.MRGSBillingAvailableCallback
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult
import games.my.mrgs.billing.internal.BillingStartListener
import games.my.mrgs.billing.internal.BillingConnector
import games.my.mrgs.billing.internal.BillingDiagnostic
import games.my.mrgs.billing.internal.BillingRequestCallback
import games.my.mrgs.billing.internal.GaaBillingProduct
import games.my.mrgs.billing.internal.MRGSPayLog
import games.my.mrgs.billing.internal.PayloadStorageV2
import games.my.mrgs.billing.internal.PendingTransaction
import games.my.mrgs.billing.internal.TransactionRecordStore
import games.my.mrgs.billing.internal.ValidationResult
import games.my.mrgs.billing.internal.utils.BillingUtils
import games.my.mrgs.billing.internal.PurchasesQueryHelper
import games.my.mrgs.internal.MRGSRequest
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.utils.MRGSJson
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.optional.Optional

import java.util.Collections
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The same instance is the SDK's purchase and connection listener, the MRGS start hook and the
 * receiver of server validation answers; BankProductsCallback is also handed this instance to
 * report product results through the internal notify methods.
 */
internal class OneStoreBilling : MRGSBilling(), BillingConnector, PurchasesUpdatedListener, BillingStartListener,
    BillingRequestCallback, PurchaseClientStateListener {
    /**
     * Set only from the result of onSetupFinished and cleared on disconnect; isBillingReady also
     * requires purchaseClient.isReady, so both must agree.
     */
    @Volatile
    private var connected = false

    /**
     * Raised by connectToService before the executor starts the connection and lowered in
     * onSetupFinished or onServiceDisconnected, so only one connection attempt is in flight at a
     * time.
     */
    @Volatile
    private var connecting = false

    /**
     * True from a RESULT_NEED_UPDATE setup until handleUpdateResult runs; while it is set,
     * connectToService does nothing.
     */
    @Volatile
    private var updatingService = false

    /**
     * Stops restoreTransaction from starting a second restore; cleared on a failed query, an empty
     * result, or when the delivery methods empty restoreQueue.
     */
    @Volatile
    private var restoreRunning = false

    /**
     * When true, each products response delivered to the delegate is followed by
     * restoreTransaction.
     */
    private var autoRestore = false

    /**
     * A single thread, so startConnection runs off the caller's thread and connection attempts
     * never run in parallel.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Work deferred until setup finishes. onSetupFinished drains it whatever the result code, so
     * queued tasks also run after a failed connection. Filled and drained under this object's
     * lock, so no task queued while a setup finishes is lost.
     */
    private val pendingTasks: Queue<Runnable> = ConcurrentLinkedQueue()
    /**
     * Holds the purchases of the current restore; each delivered success or failure polls one
     * entry. Example: a restore finds 3 purchases, and the third delivery empties the queue, which
     * ends the restore and notifies the delegate.
     */
    private val restoreQueue: Queue<PurchaseData> = ConcurrentLinkedQueue()
    /**
     * Keyed by sku; a purchase or server answer whose sku is missing here is reported as a
     * failure.
     */
    internal val products: MutableMap<String, GaaBillingProduct> = ConcurrentHashMap()
    /**
     * buyItem stores the developer payload and user id per sku here; processPurchase and
     * notifyPurchaseError read them back.
     */
    private val payloadStorage = PayloadStorageV2()
    /**
     * Transactions already acknowledged; a stored record lets processPurchase report success
     * without sending the receipt again.
     */
    private val recordStore = TransactionRecordStore()
    /**
     * Skus whose receipts are queued for server validation and not yet answered; processPurchase
     * skips these so a repeated purchase update does not send the same receipt twice.
     */
    private val pendingSkus = Collections.synchronizedList<String>(ArrayList())

    /**
     * While empty, every result is dropped without a callback.
     */
    private var delegate: Optional<MRGSBillingDelegate> = Optional.empty()
    /**
     * The last request given to buyItem; it names the product for a cancellation, and for a
     * failure that arrives without purchases or a product id.
     */
    private var currentPurchaseRequest: Optional<MRGSBankPurchaseRequest> = Optional.empty()
    /**
     * Filled by getStoreInfoAsync after a successful setup or sign-in and sent as "marketCode" in
     * each receipt; it stays empty until that call succeeds.
     */
    private var storeCode = ""

    private val purchaseClient: PurchaseClient
    private val signInClient: GaaSignInClient

    /**
     * The builder registers this object as the purchases listener, so every purchase flow result
     * arrives in onPurchasesUpdated.
     */
    init {
        MRGSLog.d("OneStoreBilling init")
        val context: Context = MRGService.getAppContext()
        purchaseClient = PurchaseClient
            .newBuilder(context)
            .setListener(this)
            .build()

        signInClient = GaaSignInClient.getClient(context)
    }

    /**
     * Connecting as soon as MRGS starts billing means a later products request usually finds the
     * client ready.
     */
    override fun onStart() {
        MRGSLog.function()
        connectToService()
    }

    /**
     * Reports readiness at the moment of the call; it does not start a connection.
     */
    override fun isBillingAvailable(context: Context, callback: MRGSBillingAvailableCallback?) {
        callback?.onAvailable(isBillingReady())
    }

    override fun setDelegate(delegate: MRGSBillingDelegate?) {
        MRGSLog.function()
        this.delegate = Optional.ofNullable(delegate)
    }

    override fun isBillingAvailable(context: Context?): Boolean {
        return isBillingReady()
    }

    override fun startConnection() {
        connectToService()
    }

    /**
     * An empty request fails at once with code 3. Otherwise the request runs on the UI thread if
     * billing is ready, or is queued and a connection is started so onSetupFinished runs it.
     */
    @Synchronized
    override fun requestProductsInfo(request: MRGSBankProductsRequest?) {
        MRGSLog.function()
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).loadProducts()

        if (request!!.isEmpty) {
            val error = MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products")
            val response = BankProductsResponse.newInstance(error)
            notifyProductsError(response)
            return
        }

        // Wrapping the request in one Runnable lets the same task either run now or wait in
        // pendingTasks.
        val productsTask = Runnable { runProductsRequest(request) }
        if (isBillingReady()) {
            MRGSThreadUtil.runOnUiThread(productsTask)
        } else {
            pendingTasks.add(productsTask)
            connectToService()
        }
    }

    /**
     * Returns a new list, so changes by the caller do not touch the product map.
     */
    override fun getLoadedProducts(): MutableList<MRGSBillingProduct> {
        MRGSLog.function()
        return ArrayList<MRGSBillingProduct>(products.values)
    }

    override fun getProductInfo(sku: String?): MRGSBillingProduct? {
        return findProductInfo(sku).orElse(null)
    }

    /**
     * Needs a ready client and loaded products; if either is missing, it returns without calling
     * the delegate and without setting restoreRunning.
     */
    @Synchronized
    override fun restoreTransaction() {
        MRGSLog.function()

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).restoreTransactions()

        if (!isBillingReady()) {
            MRGSLog.d("OneStoreBilling is not available!")
            return
        }

        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty")
            return
        }

        if (restoreRunning) {
            MRGSLog.d("restoreTransaction is already running")
            return
        }

        // Set before the task is posted, so a call arriving before the query starts returns early
        // instead of starting a second restore.
        restoreRunning = true
        val restoreTask = Runnable { restoreInBackground() }
        if (isBillingReady()) {
            MRGSThreadUtil.runOnUiThread(restoreTask)
        } else {
            pendingTasks.add(restoreTask)
            connectToService()
        }
    }

    /**
     * A null sku is reported as a failure with code 3 and no product.
     */
    override fun buyItem(sku: String?, payload: String?) {
        MRGSLog.function()
        if (null == sku) {
            val error = MRGSBillingError.MRGSBillingError(3, "Sku can not be null")
            notifyPurchaseError(error, null)
            return
        }

        buyItem(MRGSBankPurchaseRequest(sku, payload))
    }

    /**
     * Checks run in order: request present, sku known, user signed in to MRGS, current activity
     * present, payload size. The first check that fails reports through notifyPurchaseError and
     * the flow is not launched; a launched flow reports back asynchronously in onPurchasesUpdated.
     */
    override fun buyItem(request: MRGSBankPurchaseRequest?) {
        if (null == request) {
            val error = MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null")
            notifyPurchaseError(error, null)
            return
        }
        // Stored before the remaining checks, so later failures and cancellations can still name
        // this product.
        currentPurchaseRequest = Optional.of(request)
        val productId = request.productId
        val item = findProductInfo(productId).orElse(null)
        if (item == null) {
            val error = MRGSBillingError.MRGSBillingError(3, "Invalid SKU: $productId")
            notifyPurchaseError(error, BillingProduct(productId))
            return
        }

        val userIdOptional = MRGSUsers.getInstance().currentUserIdOptional
        if (!userIdOptional.isPresent) {
            val error = MRGSBillingError.unknownUser()
            notifyPurchaseError(error, item)
            return
        }

        val mainActivity = MRGService.getInstance().currentActivity
        if (mainActivity == null) {
            val error = MRGSBillingError.OneStoreError(1, "[MRGS] BuyItem: activity is null")
            notifyPurchaseError(error, item)
            return
        }

        val developerPayload = request.developerPayload.orElse(null)
        // The limit counts bytes of the UTF-8 encoding, not characters: 100 characters of 3 bytes
        // each make 300 bytes and are rejected.
        if (developerPayload != null && developerPayload.toByteArray().size > 200) {
            val error = MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 200)")
            notifyPurchaseError(error, item)
            return
        }
        // Saved before launch, so processPurchase can attach the payload and the buying user when
        // the store reports the purchase.
        payloadStorage.savePayload(item.sku, userIdOptional.get(), developerPayload, null)

        val params = PurchaseFlowParams
            .newBuilder()
            .setProductId(item.sku)
            .setProductType(item.productDetail.type)
            .setQuantity(request.quantity)
            .setDeveloperPayload(developerPayload)
            .setGameUserId(userIdOptional.get())
            .build()

        MRGSLog.d("OneStoreBilling launch purchase flow.")
        purchaseClient.launchPurchaseFlow(mainActivity, params)
    }

    /**
     * Delegates with an empty payload.
     */
    override fun buyItem(sku: String?) {
        buyItem(sku, "")
    }

    /**
     * Clearing both flags only lets the next connectToService start again; nothing reconnects from
     * here.
     */
    @Synchronized
    override fun onServiceDisconnected() {
        MRGSLog.d("OneStoreBilling onBillingServiceDisconnected")
        connecting = false
        connected = false
    }

    /**
     * connected follows isSuccess whatever the code. On RESULT_NEED_LOGIN, a successful sign-in
     * only fetches the store code through handleSignInResult and leaves connected as set here.
     */
    @Synchronized
    override fun onSetupFinished(iapResult: IapResult) {
        connecting = false
        connected = iapResult.isSuccess
        when (iapResult.responseCode) {
            IapResult.RESULT_OK -> {
                MRGSLog.d("OneStoreBilling onBillingSetupFinished")
                requestStoreInfo()
            }
            IapResult.RESULT_NEED_LOGIN -> {
                MRGSLog.d("OneStoreBilling start user sign in.")
                val activity: Activity? = MRGService.getInstance().currentActivity
                activity?.let<Activity, Unit> {
                    MRGSThreadUtil.runOnUiThread(Runnable { launchSignIn(it) })
                } ?: MRGSLog.d("Current activity is null can't launch sign in flow!")
            }
            IapResult.RESULT_NEED_UPDATE -> {
                // Raised before scheduling, so connectToService stays idle while the update or
                // install flow is pending.
                updatingService = true
                scheduleUpdateOrInstall()
            }
            else -> {
                MRGSLog.d("OneStoreBilling can not connect to billing service, responseCode: ${iapResult.responseCode}, message: ${iapResult.message}")
            }
        }

        // Each task is posted to the UI thread instead of run here, so it executes after this
        // synchronized method has returned.
        val tasks = LinkedList(pendingTasks)
        pendingTasks.clear()
        while (tasks.isNotEmpty()) {
            MRGSThreadUtil.runOnUiThread(tasks.poll())
        }
    }

    /**
     * When the server gives no identifier, the product id of the current purchase request is used.
     * A known product removes only its sku from pendingSkus; an unknown one clears the whole list
     * so no sku stays blocked.
     */
    override fun requestFail(code: Int, message: String?, productIdentifier: String?, params: MRGSMap?) {
        val identifier = productIdentifier ?: currentPurchaseRequest.get().productId
        val productOptional = findProductInfo(identifier ?: "")
        if (productOptional.isPresent) {
            pendingSkus.remove(productOptional.get().sku)
        } else {
            pendingSkus.clear()
        }
        val product: GaaBillingProduct? = if (productOptional.isPresent) productOptional.get() else null
        val error = MRGSBillingError.MRGSBillingError(code, message)
        notifyPurchaseError(error, product)
    }

    /**
     * The receipt passed validation. A known sku leaves pendingSkus and its purchase is fetched
     * again from the store in the background, to be consumed or acknowledged; an unknown sku
     * clears pendingSkus and is reported as a failure with code 3.
     */
    override fun requestSuccess(validationResult: ValidationResult, originalParams: MRGSMap) {
        MRGSLog.d("OneStoreBilling requestSuccess answer: ${validationResult.getError()}")
        val productId = validationResult.sku
        val product = findProductInfo(productId).orElse(null)
        if (product == null) {
            val productsError = MRGSBillingError.MRGSBillingError(3, "Unknown sku: $productId")
            pendingSkus.clear()
            notifyPurchaseError(productsError, BillingProduct(productId))
        } else {
            pendingSkus.remove(productId)
            queryPurchasesForProduct(product, validationResult)
        }
    }

    /**
     * Success hands the purchases to processPurchases, a user cancel produces one cancellation
     * result, and any other code reports one failure per returned purchase, or a single failure
     * for the current request when none are returned.
     */
    override fun onPurchasesUpdated(iapResult: IapResult, purchases: MutableList<PurchaseData>?) {
        if (iapResult.isSuccess) {
            BillingMetrics.logPurchasedEvent()
            purchases?.let { processPurchases(it) }
        } else if (iapResult.responseCode == IapResult.RESULT_USER_CANCELED) {
            BillingMetrics.logCanceledEvent()
            MRGSLog.function()
            val error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase")

            // Create and fill purchase result for which purchase was canceled
            val purchaseResult = BankPurchaseResult("", BillingProduct(""), error, null)
            if (currentPurchaseRequest.isPresent) {
                // In case of currentPurchaseRequest is present we can get the product sku
                val productId = currentPurchaseRequest.get().productId
                purchaseResult.productIdentifier = productId

                // Add info about product to the result
                purchaseResult.purchaseItem = findProductInfo(productId).orElse(null) ?: BillingProduct(productId)
                purchaseResult.developerPayload = currentPurchaseRequest.get().developerPayload.get()
            } else {
                // Without currentPurchaseRequest there would be an empty record
                MRGSLog.d("User canceled purchase, but currentPurchaseRequest not present")
            }
            // Send result to user
            notifyPurchaseCancelled(purchaseResult)
        } else {
            BillingMetrics.logFailedEvent()
            var errorMessage = iapResult.message
            // RESULT_NEED_LOGIN gets a fixed message in place of the SDK message.
            if (iapResult.responseCode == IapResult.RESULT_NEED_LOGIN) {
                errorMessage = "User is not logged in to the ONEstore. Please login to store!"
            }

            // For error codes the purchase list can be null; the else branch then names the
            // product from currentPurchaseRequest, or uses an empty sku.
            val purchasesOptional = Optional.ofNullable(purchases)
            val errorCode = iapResult.responseCode
            MRGSLog.function()
            MRGSLog.error("proceedPurchasesError: $errorMessage")
            if (purchasesOptional != null && purchasesOptional.isPresent) {
                for (itemPurchase in purchasesOptional.get()) {
                    val error = MRGSBillingError.OneStoreError(errorCode, errorMessage)
                    val productOptional = findProductInfo(itemPurchase.productId)
                    val product: BillingProduct = if (productOptional.isPresent) productOptional.get() else BillingProduct(itemPurchase.productId)
                    notifyPurchaseError(error, product)
                }
            } else {
                val productId = if (currentPurchaseRequest.isPresent) currentPurchaseRequest.get().productId else ""
                val productOptional = findProductInfo(productId)
                val product: BillingProduct = if (productOptional.isPresent) productOptional.get() else BillingProduct(productId)
                val error = MRGSBillingError.OneStoreError(errorCode, errorMessage)
                notifyPurchaseError(error, product)
            }
        }
    }

    override fun openSubscriptionManager(activity: Activity) {
        MRGSLog.function()
        purchaseClient.launchManageSubscription(activity, null)
    }

    /**
     * Logs and returns; the delegate gets no callback.
     */
    override fun redeemPromoCode(code: String?) {
        MRGSLog.function()
        // Not supported.
        MRGSLog.d("OneStoreBilling Not supported")
    }
    /**
     * Matches the billing name set on each receipt request in processPurchase.
     */
    override fun getBillingName(): String {
        return "onestore"
    }

    /**
     * Takes effect at the next products response, in deliverProductsResponse.
     */
    override fun autoRestoreTransactions(enable: Boolean) {
        MRGSLog.d("OneStoreBilling autoRestoreTransactions is ${if (enable) "enabled" else "disabled"}")
        autoRestore = enable
    }

    /**
     * On failure the previous code is kept, which is empty until a lookup has succeeded.
     */
    private fun handleStoreCode(iapResult: IapResult, storeCode: String?) {
        if (iapResult.isSuccess) {
            MRGSLog.d("OneStoreBilling store code: $storeCode")
            this.storeCode = storeCode!!
        } else {
            MRGSLog.d("OneStoreBilling can't get store code, responseCode: ${iapResult.responseCode}, ${iapResult.message}")
        }
    }

    /**
     * A successful sign-in only fetches the store code; it neither reconnects nor runs pending
     * tasks.
     */
    private fun handleSignInResult(result: SignInResult) {
        if (result.isSuccessful) {
            requestStoreInfo()
        } else {
            MRGSLog.d("OneStoreBilling user not logged in in ONEstore!")
        }
    }

    private fun requestStoreInfo() {
        purchaseClient.getStoreInfoAsync { iapResult, storeCode ->
            handleStoreCode(iapResult, storeCode)
        }
    }

    /**
     * Returns empty for a null sku or one missing from products; each lookup is logged.
     */
    private fun findProductInfo(sku: String?): Optional<GaaBillingProduct> {
        MRGSLog.function()
        return if (sku == null || !products.containsKey(sku)) {
            MRGSLog.d("getProductInfoInternal item is null")
            Optional.empty()
        } else {
            val item = products[sku]
            MRGSLog.d("getProductInfoInternal item is: $item")
            Optional.ofNullable(item)
        }
    }

    /**
     * Does nothing while connected, connecting or updating. startConnection runs on the executor
     * and its result arrives in onSetupFinished.
     */
    @Synchronized
    private fun connectToService() {
        MRGSLog.d("OneStoreBilling connectToService: connected=$connected connecting=$connecting updatingService=$updatingService")
        if (!connected && !connecting && !updatingService) {
            connecting = true
            MRGSLog.d("OneStoreBilling startConnection")
            executor.execute {
                purchaseClient.startConnection(this)
            }
        }
    }

    private fun launchSignIn(activity: Activity) {
        signInClient.launchSignInFlow(activity) {
            handleSignInResult(it)
        }
    }

    /**
     * The activity is captured now and the flow starts 2500 ms later on the main looper; if no
     * activity was current, null is passed on.
     */
    private fun scheduleUpdateOrInstall() {
        val mainActivity: Activity? = MRGService.getInstance().currentActivity
        Handler(Looper.getMainLooper()).postDelayed({ launchUpdateOrInstall(mainActivity) }, connectionDelayMs)
    }

    private fun launchUpdateOrInstall(activity: Activity?) {
        MRGSLog.d("OneStoreBilling launch update or install oneStore services.")
        purchaseClient.launchUpdateOrInstallFlow(activity) {
            handleUpdateResult(it)
        }
    }

    /**
     * Clears updatingService first so connectToService is no longer blocked. On failure the
     * connection is ended and no retry is made.
     */
    private fun handleUpdateResult(result: IapResult) {
        updatingService = false
        if (result.isSuccess) {
            MRGSLog.d("OneStoreBilling updating success.")
            connectToService()
        } else {
            MRGSLog.d("OneStoreBilling can not update or install oneStore services, responseCode: ${result.responseCode}, message: ${result.message}")
            purchaseClient.endConnection()
        }
    }

    /**
     * The collector queries the product details and reports through a BankProductsCallback that
     * holds this instance.
     */
    private fun runProductsRequest(request: MRGSBankProductsRequest) {
        OneStoreProductCollector(purchaseClient, request).collect(BankProductsCallback(this, request))
    }

    /**
     * The restore task is posted to the UI thread, so the store query is moved to a background
     * thread here.
     */
    private fun restoreInBackground() {
        MRGSThreadUtil.invokeInBackground {
            queryPurchases()
        }
    }

    /**
     * Clears entries left from an earlier restore, then gives the helper both query types, "inapp"
     * and "subscription", and an empty list to collect purchases into.
     */
    private fun queryPurchases() {
        restoreQueue.clear()
        val listener = QueryPurchasesListener { result, purchases -> handleRestoreResult(result, purchases) }
        PurchasesQueryHelper.queryAllPurchases(
            LinkedList(listOf("inapp", "subscription")), purchaseClient, listener, ArrayList<PurchaseData>()
        )
    }

    private fun handleRestoreResult(result: IapResult, purchases: List<PurchaseData>) {
        // A failed query ends the restore without calling the delegate.
        if (result.isFailure) {
            restoreRunning = false
            val cause = result.message
            MRGSLog.d("OneStoreBilling restoreTransaction error, cause: $cause")
            return
        }

        if (purchases.isEmpty()) {
            MRGSLog.d("restoreTransaction list is empty")
            restoreRunning = false
            notifyRestoreCompleted()
        } else {
            // Every purchase is queued before any is processed, so the queue length equals the
            // number of deliveries that will end the restore: 2 purchases need 2 deliveries.
            restoreQueue.addAll(purchases)
            for (purchase in restoreQueue) {
                processPurchase(purchase)
            }
        }
    }

    /**
     * The store query runs on a background thread, off the thread that delivered the server
     * answer.
     */
    private fun queryPurchasesForProduct(product: GaaBillingProduct, validationResult: ValidationResult) {
        MRGSThreadUtil.invokeInBackground {
            queryProductPurchase(product, validationResult)
        }
    }

    /**
     * Product type "subs" is queried as "subscription"; every other type is queried as "inapp".
     */
    private fun queryProductPurchase(product: GaaBillingProduct, validationResult: ValidationResult) {
        val productType = if (product.type == "subs") "subscription" else "inapp"
        purchaseClient.queryPurchasesAsync(productType) { iapResult, purchases ->
            handleConsumeQuery(product, validationResult, iapResult, purchases)
        }
    }

    /**
     * The first purchase whose productId matches the sku is used. A failed query or no match is
     * reported as a purchase error; otherwise "cons" products are consumed and all others
     * acknowledged.
     */
    private fun handleConsumeQuery(
        product: GaaBillingProduct,
        validationResult: ValidationResult,
        iapResult: IapResult,
        purchases: List<PurchaseData>
    ) {
        if (iapResult.isFailure) {
            val responseCode = iapResult.responseCode
            val cause = "storeCode - $responseCode message - ${iapResult.message}"
            val error = MRGSBillingError.OneStoreError(responseCode, "OneStoreBilling#consumePurchase failed, cause: $cause")
            notifyPurchaseError(error, product)
            return
        }
        var purchaseData: PurchaseData? = null
        for (data in purchases) {
            if (data.productId == product.sku) {
                purchaseData = data
                break
            }
        }
        if (purchaseData == null) {
            val error = MRGSBillingError.MRGSBillingError(1, "OneStoreBilling#consumePurchase failed, cause: couldn't find purchase for: ${product.sku}")
            notifyPurchaseError(error, product)
            return
        }
        if (product.type == "cons") {
            consumePurchase(product, purchaseData, validationResult)
        } else {
            acknowledgePurchase(product, purchaseData, validationResult)
        }
    }

    /**
     * The SDK reports back through handleConsumeResult with the result and the purchase data.
     */
    private fun consumePurchase(product: GaaBillingProduct, purchase: PurchaseData, validationResult: ValidationResult) {
        val consumeParams = ConsumeParams
            .newBuilder()
            .setPurchaseData(purchase)
            .build()

        purchaseClient.consumeAsync(consumeParams) { iapResult, data ->
            handleConsumeResult(product, purchase, validationResult, iapResult, data)
        }
    }

    /**
     * The success result is built from the purchase passed in, not from the data returned by the
     * callback.
     */
    private fun handleConsumeResult(
        product: GaaBillingProduct,
        purchase: PurchaseData,
        validationResult: ValidationResult,
        iapResult: IapResult,
        data: PurchaseData
    ) {
        if (iapResult.isSuccess) {
            notifyPurchaseSucceeded(buildPurchaseResult(product, purchase, validationResult))
        } else {
            val error = MRGSBillingError.OneStoreError(iapResult.responseCode, iapResult.message)
            notifyPurchaseError(error, product)
        }
    }

    /**
     * The record is built before the branch, so both paths store the same order id, user id and
     * receipt, with missing ids stored as empty strings. A purchase already acknowledged skips the
     * SDK call and succeeds at once.
     */
    private fun acknowledgePurchase(product: GaaBillingProduct, purchase: PurchaseData, validationResult: ValidationResult) {
        val orderId = purchase.orderId ?: ""
        val userId = MRGSUsers.getInstance().currentUserIdOptional.orElse("")
        val receipt = validationResult.originalJson
        val record = PendingTransaction(orderId, userId, receipt)
        if (purchase.isAcknowledged) {
            recordStore.saveTransaction(record)
            notifyPurchaseSucceeded(buildPurchaseResult(product, purchase, validationResult))
            return
        }
        val params = AcknowledgeParams
            .newBuilder()
            .setPurchaseData(purchase)
            .build()
        purchaseClient.acknowledgeAsync(params) { iapResult, data ->
            handleAcknowledgeResult(record, product, purchase, validationResult, iapResult, data)
        }
    }

    /**
     * Only a successful acknowledgement is stored in recordStore; a failure is reported with the
     * store's response code and message.
     */
    private fun handleAcknowledgeResult(
        record: PendingTransaction,
        product: GaaBillingProduct,
        purchase: PurchaseData,
        validationResult: ValidationResult,
        iapResult: IapResult,
        data: PurchaseData
    ) {
        if (iapResult.isSuccess) {
            recordStore.saveTransaction(record)
            notifyPurchaseSucceeded(buildPurchaseResult(product, purchase, validationResult))
        } else {
            val error = MRGSBillingError.OneStoreError(iapResult.responseCode, iapResult.message)
            notifyPurchaseError(error, product)
        }
    }

    /**
     * Copies the store's order id, raw JSON, signature, quantity and purchase time, then lets
     * BillingUtils.mergeTransactionData add the server validation data when one is given. The
     * payload comes from the purchase data, not from payloadStorage.
     */
    private fun buildPurchaseResult(product: GaaBillingProduct, data: PurchaseData, validationResult: ValidationResult?): BankPurchaseResult {
        val transaction = BankTransaction()
        transaction.transactionId = data.orderId
        transaction.rawPurchaseResult = data.originalJson
        transaction.signature = data.signature
        transaction.quantity = data.quantity
        transaction.originalPurchaseTime = data.purchaseTime
        validationResult?.let {
            BillingUtils.mergeTransactionData(transaction, it)
        }
        val developerPayload = data.developerPayload
        return BankPurchaseResult(product, transaction, developerPayload)
    }

    /**
     * The list is copied before it is handed to the background thread, so iteration does not
     * depend on the SDK's list afterwards.
     */
    private fun processPurchases(purchases: MutableList<PurchaseData>) {
        MRGSLog.function()
        val purchaseCopy = LinkedList(purchases)
        MRGSThreadUtil.invokeInBackground {
            processPurchaseCopies(purchaseCopy)
        }
    }

    private fun processPurchaseCopies(purchaseCopy: LinkedList<PurchaseData>) {
        for (purchase in purchaseCopy) {
            processPurchase(purchase)
        }
    }

    /**
     * Only purchaseState 0 is processed; any other state is reported as a failure naming that
     * state. A product missing from the cache also fails.
     */
    private fun processPurchase(purchase: PurchaseData) {
        MRGSLog.function()
        if (purchase.purchaseState == 0) {
            MRGSLog.function()
            val productId = purchase.productId
            val product = findProductInfo(productId)
            if (product.isPresent) {
                val item = product.get()
                val productInfo = item.productDetail.originalJson
                val payload = payloadStorage.getDeveloperPayload(productId)
                val purchaseInfo = purchase.originalJson
                val dataSignature = purchase.signature
                MRGSLog.d("purchaseInfo = $purchaseInfo")
                MRGSLog.d("dataSignature = $dataSignature")
                MRGSLog.d("productInfo = $productInfo")
                MRGSLog.d("payload = $payload")

                val orderId = purchase.orderId
                val currentUserId = MRGSUsers.getInstance().currentUserId
                // A transaction already acknowledged for this order and user is reported as a
                // success straight from the stored record.
                val record = recordStore.getTransaction(orderId, currentUserId)
                if (record != null) {
                    val result = ValidationResult(record.validationResult, true)
                    notifyPurchaseSucceeded(buildPurchaseResult(item, purchase, result))
                    return
                }
                // A sku already waiting for a server answer is skipped, so a repeated update does
                // not queue a second receipt.
                if (!pendingSkus.contains(purchase.productId)) {
                    val receipt = MRGSMap()
                        .addObject("signature", purchase.signature)
                        .addObject("data", purchase.originalJson)
                        .addObject("marketCode", storeCode)
                        .let {
                            MRGSJson.stringWithMap(it)
                        }

                    val request = MRGSRequest.BankCheckReceipt(false)

                    // With priceMicros 1200000 and a non-empty currency the price sent is 1.2 in
                    // that currency; a zero price or empty currency falls back to item.price.
                    val priceMicros = item.priceMicros.toLong()
                    if (priceMicros > 0 && item.currency.isNotEmpty()) {
                        request.setPrice(priceMicros * 1e-6, item.currency)
                    } else {
                        request.setPrice(item.price)
                    }

                    request
                        .setProductTitle(item.title)
                        .setProductSku(item.sku)
                        .setTransactionReceipt(receipt)
                        .setDeveloperPayload(payload)
                        .setTransactionId(purchase.orderId)
                        .setQuantity(purchase.quantity)
                        .setBilling("onestore")

                    // For consumables the user id saved for this sku is looked up, with the
                    // current user id, or empty, passed as the fallback; other types always use
                    // the current user.
                    if (item.type == "cons") {
                        val userId = payloadStorage.getUserId(item.sku,
                            MRGSUsers.getInstance().currentUserIdOptional.orElse(""))
                        request.setUserId(userId)
                    } else {
                        request.setUserId(MRGSUsers.getInstance().currentUserIdOptional.orElse(""))
                    }

                    request.setProductType(item.type)
                    request.setOneStorePurchaseInfo(
                        purchase.productId,
                        purchase.orderId,
                        item.type,
                        item.priceMicros,
                        item.currency
                    )
                    MRGSLog.d("billing params2Send = ${request.build()}")

                    // Added before buffering, so an update arriving while the request is queued is
                    // skipped.
                    pendingSkus.add(item.sku)
                    MRGSTransferManager.addToSendingBuffer(request)

                    MRGSLog.d("Product info was send")
                }
            } else {
                // The product is not cached, so the error carries no product.
                val error = MRGSBillingError.MRGSBillingError(3, "OneStoreBilling purchaseComplete failed, cause. Couldn't find product in cache.")
                notifyPurchaseError(error, findProductInfo(productId).orElse(null))
            }
        } else {
            val error = MRGSBillingError.OneStoreError(0, "proceedPurchase state: ${purchase.purchaseState}")
            var product: BillingProduct? = findProductInfo(purchase.productId).orElse(null)
            if (product == null) {
                product = BillingProduct(purchase.productId)
            }
            notifyPurchaseError(error, product)
        }
    }
    
    /**
     * Internal so product callbacks elsewhere in the module can reach it; the delegate is always
     * called on the UI thread.
     */
    internal fun notifyProductsResponse(response: BankProductsResponse) {
        MRGSThreadUtil.runOnUiThread { deliverProductsResponse(response) }
    }

    internal fun notifyProductsError(response: BankProductsResponse) {
        MRGSThreadUtil.runOnUiThread { deliverProductsError(response) }
    }

    /**
     * Logs the error, sends its text to the server through MRGSPayLog, and attaches the payload
     * stored for the sku, using an empty sku when there is no product.
     */
    private fun notifyPurchaseError(error: MRGSError, product: BillingProduct?) {
        MRGSLog.function(true)
        MRGSPayLog.log(
            "requestFail",
            "Answer from server ${error.errorText}",
            product
        )
        MRGSPayLog.instance().sendToServer(error.errorText)
        val sku = product?.sku ?: ""
        val transaction = BankTransactionConverter.toBankTransaction(product)
        val payload = payloadStorage.getDeveloperPayload(sku)
        notifyPurchaseFailed(BankPurchaseResult(sku, product, transaction, error, payload))
    }

    private fun notifyPurchaseSucceeded(result: BankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread { deliverSuccessfulPurchase(result) }
    }

    private fun notifyPurchaseFailed(result: BankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread { deliverFailedPurchase(result) }
    }

    private fun notifyPurchaseCancelled(result: BankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread { deliverCancelledPurchase(result) }
    }

    private fun notifyRestoreCompleted() {
        MRGSThreadUtil.runOnUiThread { deliverRestoreCompleted() }
    }

    /**
     * With autoRestore on, a restore follows every products response after the delegate is told.
     */
    private fun deliverProductsResponse(response: MRGSBankProductsResponse) {
        if (delegate.isPresent) {
            delegate.get().onReceiveProductsResponse(response)
        }
        if (autoRestore) {
            restoreTransaction()
        }
    }

    private fun deliverProductsError(response: MRGSBankProductsResponse) {
        if (delegate.isPresent) {
            delegate.get().onReceiveProductsError(response)
        }
    }

    /**
     * While a restore runs, each success polls one queue entry whatever purchase it belongs to,
     * and the restore ends when the queue empties.
     */
    private fun deliverSuccessfulPurchase(purchaseResult: MRGSBankPurchaseResult) {
        if (delegate.isPresent) {
            delegate.get().onReceiveSuccessfulPurchase(purchaseResult)
        }
        if (restoreRunning) {
            restoreQueue.poll()
            if (restoreQueue.isEmpty()) {
                restoreRunning = false
                notifyRestoreCompleted()
            }
        }
    }

    /**
     * Failures count toward the restore exactly as successes do.
     */
    private fun deliverFailedPurchase(result: MRGSBankPurchaseResult) {
        if (delegate.isPresent) {
            delegate.get().onReceiveFailedPurchase(result)
        }
        if (restoreRunning) {
            restoreQueue.poll()
            if (restoreQueue.isEmpty()) {
                restoreRunning = false
                notifyRestoreCompleted()
            }
        }
    }

    /**
     * Cancellations do not touch restoreQueue.
     */
    private fun deliverCancelledPurchase(result: MRGSBankPurchaseResult) {
        if (delegate.isPresent) {
            delegate.get().onReceiveCancelledPurchase(result)
        }
    }

    private fun deliverRestoreCompleted() {
        if (delegate.isPresent) {
            delegate.get().onTransactionsRestoreCompleted()
        }
    }

    /**
     * Both the flag set by onSetupFinished and the SDK's own isReady must be true.
     */
    private fun isBillingReady(): Boolean {
        MRGSLog.d("isBillingAvailable: ${connected && purchaseClient.isReady}")
        return connected && purchaseClient.isReady
    }

    companion object {
        /**
         * Delay in milliseconds before the update or install flow is launched.
         */
        private const val connectionDelayMs = 2500L
    }
}
