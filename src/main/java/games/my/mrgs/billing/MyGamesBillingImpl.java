/*
 * Runs purchases through a separate in-app billing activity rather than through the store's own
 * purchase UI, and reports every outcome to an optional delegate on the UI thread. The constructor
 * builds a BillingConnection that calls back into this instance and registers the shared
 * purchases-updated receiver at most once. A purchase goes buyItem, then purchaseProduct, which
 * validates against the products cache and stores the payload by SKU, then an asynchronous
 * OpenUDID lookup, then launchBillingActivity, which packs a Bundle and starts the activity.
 * Purchase lists passed to processPurchasesAsync are copied and classified on a background thread
 * by handlePurchases, which fires the deliver* callbacks.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.Purchase;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingConnection;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.JsonProduct;
import games.my.mrgs.billing.internal.JsonPurchase;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorageV2;
import games.my.mrgs.billing.internal.MyGamesBillingProduct;
import games.my.mrgs.billing.internal.BillingHelper;
import games.my.mrgs.billing.internal.mygames.MyGamesBillingActivity;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.internal.functions.Provider;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MyGamesBillingImpl extends MRGSMyGamesBilling {
    /**
     * Read once from the service at construction and forwarded unchanged to the billing activity
     * as app_appsflyer_id.
     */
    public final String appsFlyerId;
    public final BillingConnection connection;
    /**
     * A null delegate is allowed; every deliver* method then drops its callback silently.
     */
    public MRGSBillingDelegate delegate;
    /**
     * Developer payloads keyed by SKU, written when a purchase starts and read back by SKU when a
     * result or failure for that SKU is reported.
     */
    public final PayloadStorageV2 payloads;
    /**
     * Holds the last request given to purchaseProduct; it is set before any validation, so it also
     * holds requests that then fail.
     */
    public Optional pendingRequest;
    /**
     * SKU to product cache; getProductInfo and getLoadedProducts read it, and purchaseProduct
     * fails with "Invalid SKU" for any SKU missing here.
     */
    public final ConcurrentHashMap products;
    /**
     * Not assigned in this class, so the billing activity gets whatever was set on this public
     * field, null by default.
     */
    public String storeTitleKey;

    public MyGamesBillingImpl() {
        this.pendingRequest = Optional.empty();
        this.products = new ConcurrentHashMap();
        this.payloads = new PayloadStorageV2();
        // The service instance is cast to its implementation class to reach the host and the
        // AppsFlyer id.
        MRGServiceImpl serviceImpl = (MRGServiceImpl) MRGService.getInstance();
        Context appContext = MRGService.getAppContext();
        MRGSHost host = serviceImpl.getHost();
        RestClient client = TransferManager.getClient();
        this.appsFlyerId = serviceImpl.getAppsFlyerId();
        // Each missing dependency throws before the connection is built, so no half-built
        // connection or receiver registration is left behind.
        if (appContext == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }
        if (client == null) {
            throw new IllegalArgumentException("RestClient cannot be null.");
        }
        if (host == null) {
            throw new IllegalArgumentException("MRGSHost cannot be null.");
        }
        // Passing this lets the connection call back into the deliver and purchase-handling
        // methods of this instance.
        this.connection = new BillingConnection(appContext, client, host, this);
        // Register the purchases-updated receiver only once.
        BillingHelper helper = this.connection.helper;
        // The flag is checked and set under the helper's lock, so concurrent constructors cannot
        // register the same receiver twice.
        synchronized (helper) {
            if (!helper.receiverRegistered) {
                IntentFilter filter = new IntentFilter("games.my.mrgs.mygames.billing.PURCHASES_UPDATED");
                ContextCompat.registerReceiver(helper.context, helper.receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
                helper.receiverRegistered = true;
            }
        }
    }

    @Override
    public final void autoRestoreTransactions(boolean enabled) {
        // A no-op apart from the log line; no restore ever runs for this billing.
        MRGSLog.d("MRGSMyGamesBilling#autoRestoreTransactions is not supported.");
    }

    @Override
    public final void buyItem(String sku) {
        MRGSLog.function();
        // An empty payload stands in for none; it passes the 255-byte check and is stored as an
        // empty string.
        buyItem(sku, "");
    }

    @Override
    public final String getBillingName() {
        return BILLING_MY_GAMES;
    }

    @Override
    public final List getLoadedProducts() {
        MRGSLog.function();
        // Copies the values into a new list, so the caller gets a snapshot that later cache
        // updates do not change.
        return new ArrayList(this.products.values());
    }

    @Override
    public final void isBillingAvailable(Context context, final MRGSBillingAvailableCallback callback) {
        // Reports availability without inspecting the context; a null callback is ignored.
        if (callback != null) {
            callback.onAvailable(true);
        }
    }

    @Override
    public final void restoreTransaction() {
        MRGSLog.d("MRGSMyGamesBilling#restoreTransaction is not supported.");
    }

    @Override
    public final void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        this.delegate = delegate;
    }

    /**
     * Each deliver method reads the delegate inside the posted task, so the delegate set at
     * dispatch time receives the callback, not the one set when the method was called.
     */
    public final void deliverCancelledPurchase(final BankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            MRGSBillingDelegate delegate = this.delegate;
            if (delegate != null) {
                delegate.onReceiveCancelledPurchase(result);
            }
        });
    }

    public final void deliverProductsError(final BankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            MRGSBillingDelegate delegate = this.delegate;
            if (delegate != null) {
                delegate.onReceiveProductsError(response);
            }
        });
    }

    public final void deliverProductsResponse(final BankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            MRGSBillingDelegate delegate = this.delegate;
            if (delegate != null) {
                delegate.onReceiveProductsResponse(response);
            }
        });
    }

    /**
     * An empty Optional delivers nothing and posts no task.
     */
    public final void deliverSuccessfulPurchase(Optional purchaseResult) {
        if (purchaseResult.isPresent()) {
            final MRGSBillingEntities.MRGSBankPurchaseResult result = (MRGSBillingEntities.MRGSBankPurchaseResult) purchaseResult.get();
            MRGSThreadUtil.runOnUiThread(() -> {
                MRGSBillingDelegate delegate = this.delegate;
                if (delegate != null) {
                    delegate.onReceiveSuccessfulPurchase(result);
                }
            });
        }
    }

    /**
     * Logs the error, sends its text to the server, then delivers the failure; with a null product
     * the result carries an empty SKU and the payload is looked up under that empty key.
     */
    public final void failPurchase(MRGSError error, MRGSBillingProduct product) {
        MRGSLog.function(true);
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), product);
        MRGSPayLog.instance().sendToServer(error.getErrorText());
        deliverFailedPurchase(new BankPurchaseResult(product != null ? product.getSku() : "", product, error, this.payloads.getDeveloperPayload(product != null ? product.getSku() : "")));
    }

    /**
     * Classifies each purchase by its purchaseState, defaulting to PURCHASED when the field is
     * absent. UNSPECIFIED_STATE fails the purchase, PENDING delivers a pending result, PURCHASED
     * delivers success or a failure, and any other value is skipped with no callback. For example,
     * a JSON object with productId "gem_pack" and no purchaseState is handled as purchased.
     */
    public final void handlePurchases(LinkedList purchases) {
        for (JsonPurchase jsonPurchase : (LinkedList<JsonPurchase>) purchases) {
            MRGSLog.function();
            int purchaseState = jsonPurchase.json.optInt("purchaseState", Purchase.PurchaseState.PURCHASED);
            if (purchaseState != Purchase.PurchaseState.UNSPECIFIED_STATE) {
                if (purchaseState != Purchase.PurchaseState.PURCHASED) {
                    if (purchaseState == Purchase.PurchaseState.PENDING) {
                        BankTransaction bankTransaction = new BankTransaction();
                        bankTransaction.setTransactionId(jsonPurchase.json.optString("orderId"));
                        bankTransaction.setRawPurchaseResult(jsonPurchase.json.toString());
                        // When the SKU is not cached, a bare product built from the SKU is used,
                        // so the pending callback always carries a non-null product.
                        MRGSBillingProduct productInfo = getProductInfo(jsonPurchase.json.optString("productId"));
                        if (productInfo == null) {
                            productInfo = new BillingProduct(jsonPurchase.json.optString("productId"));
                        }
                        deliverPendingPurchase(new BankPurchaseResult(jsonPurchase.json.optString("productId"), productInfo, bankTransaction, this.payloads.getDeveloperPayload(jsonPurchase.json.optString("productId"))));
                    }
                } else {
                    MRGSLog.function();
                    // Assumes every cached product is a MyGamesBillingProduct; a product of another
                    // type here would throw ClassCastException.
                    MyGamesBillingProduct product = (MyGamesBillingProduct) getProductInfo(jsonPurchase.json.optString("productId"));
                    // Transaction id and raw JSON are written onto the cached product object
                    // itself, so later reads of the cache see the last purchase's values.
                    if (product != null) {
                        String productJson = product.product.json.toString();
                        String purchaseJson = jsonPurchase.json.toString();
                        String payload = this.payloads.getDeveloperPayload(jsonPurchase.json.optString("productId"));
                        MRGSLog.function();
                        MRGSLog.d("productInfo = " + productJson);
                        MRGSLog.d("purchaseData = " + purchaseJson);
                        MRGSLog.d("payload = " + payload);
                        BankTransaction bankTransaction = new BankTransaction();
                        bankTransaction.setTransactionId(jsonPurchase.json.optString("orderId"));
                        bankTransaction.setRawPurchaseResult(jsonPurchase.json.toString());
                        product.transactionId = bankTransaction.getTransactionId();
                        product.rawPurchaseInfo = bankTransaction.getRawPurchaseResult();
                        deliverSuccessfulPurchase(Optional.of(new BankPurchaseResult(product.getSku(), product, bankTransaction, payload)));
                    } else {
                        // Reached only when the cache has no product for this SKU, so the second
                        // lookup also returns null and the failure result carries an empty SKU.
                        failPurchase(MRGSBillingError.MRGSBillingError(3, "[MRGS] purchaseComplete. Purchase item is null"), getProductInfo(jsonPurchase.json.optString("productId")));
                    }
                }
            } else {
                failPurchase(MRGSBillingError.MRGSBillingError(0, "proceedPurchase UNSPECIFIED_STATE"), getProductInfo(jsonPurchase.json.optString("productId")));
            }
        }
    }

    /**
     * Runs inside the OpenUDID callback. Its checks throw exceptions instead of reporting through
     * failPurchase, and they only run after the token lookup and the device and application reads.
     */
    public final void launchBillingActivity(MyGamesBillingProduct product, Optional userIdOptional, String developerPayload, MRGSBillingEntities.MRGSBankPurchaseRequest request, Activity activity, String deviceId) {
        JsonProduct jsonProduct = product.product;
        String appId = MRGSApplication.getInstance().getAppId();
        // The caller has already confirmed the Optional is present, so get() does not fail here.
        String userId = (String) userIdOptional.get();
        // The auth module is optional, so its credentials are looked up by reflection.
        String mygamesToken = null;
        try {
            if (MRGSReflection.isClassExists("games.my.mrgs.authentication.internal.CredentialsProvider")) {
                Provider credentialsProvider = (Provider) MRGSReflection.createDeclaredInstance("games.my.mrgs.authentication.internal.CredentialsProvider")
                        .getOriginalInstance();
                if (credentialsProvider != null) {
                    // Takes the token of the first credentials entry whose network is "mygames";
                    // if none matches, or the lookup throws, a null token is put into the bundle.
                    for (Object entry : (List) credentialsProvider.get()) {
                        Map credentials = (Map) entry;
                        if ("mygames".equals((String) credentials.get("network"))) {
                            mygamesToken = (String) credentials.get("token");
                            break;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            // Proceed without a token.
        }
        String country = MRGSDevice.getInstance().getCountry();
        String language = MRGSDevice.getInstance().getLanguage();
        String applicationVersion = MRGSApplication.getInstance().getApplicationVersion();
        String applicationBuild = MRGSApplication.getInstance().getApplicationBuild();
        String storeTitleKey = this.storeTitleKey;
        String appsFlyerId = this.appsFlyerId;
        String promoCode = request.getPromoCode();
        if (jsonProduct == null) {
            throw new IllegalArgumentException("Product cannot be null.");
        }
        if (appId == null || appId.length() == 0) {
            throw new IllegalArgumentException("Application id cannot be null or empty");
        }
        if (userId == null || userId.length() == 0) {
            throw new IllegalArgumentException("UserId cannot be null or empty.");
        }
        // Repeats the byte-length limit from purchaseProduct for callers that reach this method
        // directly.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            throw new IllegalStateException("developerPayload length exceeded (MAX 255).");
        }
        Bundle bundle = new Bundle(12);
        bundle.putString("product_id", jsonProduct.json.optString("productId"));
        bundle.putString("market_url", jsonProduct.json.optString("linkToMarket"));
        bundle.putString("app_id", appId);
        bundle.putString("user_id", userId);
        bundle.putString("developer_payload", developerPayload);
        bundle.putString("mygames_auth_token", mygamesToken);
        bundle.putString("device_id", deviceId);
        bundle.putString("country", country);
        bundle.putString("language", language);
        bundle.putString("app_version_name", applicationVersion);
        bundle.putString("app_version_code", applicationBuild);
        bundle.putString("app_store_title_key", storeTitleKey);
        bundle.putString("app_appsflyer_id", appsFlyerId);
        bundle.putString("promo_code", promoCode);
        Intent intent = new Intent(activity, MyGamesBillingActivity.class);
        // All purchase parameters travel as one nested bundle under the single "product.data"
        // extra.
        intent.putExtra("product.data", bundle);
        activity.startActivity(intent);
    }

    /**
     * The list is copied before the background hand-off, so later changes to the caller's list
     * cannot affect the iteration in handlePurchases.
     */
    public final void processPurchasesAsync(List purchases) {
        MRGSLog.function();
        final LinkedList purchasesCopy = new LinkedList(purchases);
        ThreadUtils.invokeInBackground(() -> handlePurchases(purchasesCopy));
    }

    /**
     * Checks run in a fixed order: cached product, current activity, signed-in user, then payload
     * size. The first failing check reports through failPurchase and returns, so the activity is
     * never launched. The byte count uses the platform charset, UTF-8 on Android, so 200 ASCII
     * characters pass while 128 two-byte characters make 256 bytes and fail.
     */
    public final void purchaseProduct(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();
        this.pendingRequest = Optional.of(request);
        MyGamesBillingProduct product = (MyGamesBillingProduct) getProductInfo(request.getProductId());
        if (product == null) {
            failPurchase(MRGSBillingError.MRGSBillingError(3, "Invalid SKU: " + request.getProductId()), new BillingProduct(request.getProductId()));
            return;
        }
        Activity currentActivity = MRGService.getInstance().getCurrentActivity();
        if (currentActivity == null) {
            failPurchase(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"), product);
            return;
        }
        final Optional currentUserIdOptional = MRGSUsers.getInstance().getCurrentUserIdOptional();
        if (!currentUserIdOptional.isPresent()) {
            failPurchase(MRGSBillingError.unknownUser(), product);
            return;
        }
        final String payload = request.getDeveloperPayload().orElse(null);
        if (payload != null && payload.getBytes().length > 255) {
            failPurchase(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), product);
            return;
        }
        // Saved before launch so that handlePurchases and failPurchase can later find the payload
        // under this SKU; a later purchase of the same SKU overwrites the stored value.
        this.payloads.savePayload(request.getProductId(), (String) currentUserIdOptional.get(), payload, null);
        BillingMetrics.logPurchasingEvent();
        // The activity launch is deferred until the OpenUDID is delivered, and that id is
        // forwarded as device_id.
        MRGSDevice.getInstance().getOpenUDID(openUdid -> launchBillingActivity(product, currentUserIdOptional, payload, request, currentActivity, openUdid));
    }

    @Override
    public final void buyItem(String sku, String developerPayload) {
        MRGSLog.function();
        // A null SKU reports a failure with a null product, so the delegate sees an empty SKU.
        if (sku == null) {
            failPurchase(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null);
        } else {
            purchaseProduct(new MRGSBillingEntities.MRGSBankPurchaseRequest(sku, developerPayload));
        }
    }

    @Override
    public final void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        // A null request is reported through the failure callback instead of throwing.
        if (request == null) {
            failPurchase(MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null"), null);
        } else {
            purchaseProduct(request);
        }
    }

    @Override
    public final MRGSBillingProduct getProductInfo(String sku) {
        // A null SKU returns null without touching the map, because ConcurrentHashMap rejects null
        // keys.
        if (sku != null) {
            return (MRGSBillingProduct) this.products.get(sku);
        }
        return null;
    }

    @Override
    public final void openSubscriptionManager(Activity activity) {
        MRGSLog.d("Not supported yet for my-games billing");
    }

    @Override
    public final void redeemPromoCode(String promoCode) {
        MRGSLog.d("MRGSMyGamesBilling#redeemPromoCode is not supported.");
    }

    @Override
    public final void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();
        // A null or empty request never reaches the collector; the error response is posted to the
        // delegate on the UI thread.
        if (request != null && !request.isEmpty()) {
            new MyGamesProductsCollector(this, this.connection, request).collect(new ProductsCollectCallback(this, request));
        } else {
            deliverProductsError(BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products")));
        }
    }

    /**
     * Always true, whatever context is passed.
     */
    @Override
    public final boolean isBillingAvailable(Context context) {
        return true;
    }

    public final void deliverPendingPurchase(final BankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            MRGSBillingDelegate delegate = this.delegate;
            if (delegate != null) {
                delegate.onReceivePendingPurchase(result);
            }
        });
    }

    public final void deliverFailedPurchase(final BankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            MRGSBillingDelegate delegate = this.delegate;
            if (delegate != null) {
                delegate.onReceiveFailedPurchase(result);
            }
        });
    }
}
