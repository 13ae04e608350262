/*
 * Connects the general billing API to Samsung's IapHelper: it loads product details into a
 * sku-keyed map, starts payments and restores owned consumable items. Each successful payment or
 * matched owned item becomes a receipt-check request queued with MRGSTransferManager. The answer
 * arrives in requestSuccess or requestFail, which report to the delegate on the UI thread; after a
 * success, requestSuccess also consumes the item. pendingProduct ties a started payment to its
 * later callbacks, and sentSkus stops a sku from being queued again until its answer arrives.
 * requestProductsInfo must succeed before buying, because every purchase path looks its product up
 * in that map.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.HelperUtil;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.BillingRequestCallback;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorageV2;
import games.my.mrgs.billing.internal.ValidationResult;
import games.my.mrgs.billing.internal.utils.BillingUtils;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/*
 * MRGSBilling implementation backed by Samsung In-App Purchase
 */
public final class SamsungBilling extends MRGSBilling implements OnGetProductsDetailsListener,
        OnPaymentListener,
        OnGetOwnedListListener, OnConsumePurchasedItemsListener, BillingRequestCallback {

    /**
     * Empty until setDelegate gives a non-null value; every notification checks isPresent first,
     * so results are dropped while no delegate is set.
     */
    public Optional<MRGSBillingDelegate> delegate = Optional.empty();

    /**
     * Shared singleton from IapHelper.getInstance; the constructor sets its operation mode before
     * any request can run.
     */
    public final IapHelper iapHelper;
    /**
     * Read only in onGetProducts: when true, each successful product load is followed by
     * restoreTransaction.
     */
    public boolean autoRestore;
    /**
     * Cleared and refilled on each successful product load and read by sku on every purchase,
     * restore and answer path; TreeMap keeps getLoadedProducts in sku order and rejects a null key
     * with NullPointerException.
     */
    public final TreeMap<String, BillingProduct> products = new TreeMap<>();
    /**
     * Set by startPurchase, by onPayment when nothing was pending, and for each matched owned item
     * in onGetOwnedProducts; requestSuccess consumes its receipt and then empties it.
     */
    public Optional<BillingProduct> pendingProduct = Optional.empty();
    /**
     * A sku is added just before its verification is queued and removed by the matching
     * requestSuccess or requestFail, or the whole list is cleared when the answer's sku is not in
     * products; the synchronized wrapper makes each add, remove and contains call atomic.
     */
    public final List<String> sentSkus = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Holds the payload saved when a payment starts, keyed by product id and user; onPayment reads
     * it back by sku.
     */
    public final PayloadStorageV2 payloadStorage;

    /* MRGSBilling interface */
    @Override
    public String getBillingName()
    {
        // The same string is sent as "billing" in the verification POST built by
        // verifyPurchaseOnServer.
        return "samsung";
    }

    @Override
    public void autoRestoreTransactions(boolean restore)
    {
        autoRestore = restore;
    }

    @Override
    public void buyItem(String productId, String developerPayload)
    {
        // An unknown sku fails with code 3 before any request object is built; startPurchase
        // repeats the same lookup for the other entry points.
        BillingProduct product = products.get(productId);
        if (product == null) {
            requestFail(3, "Invalid SKU: " + productId,
                    "", null);
            return;
        }
        // Null developerPayload becomes an empty string.
        developerPayload = developerPayload == null ? "" : developerPayload;
        MRGSBillingEntities.MRGSBankPurchaseRequest request = new MRGSBillingEntities.MRGSBankPurchaseRequest(productId, developerPayload);
        startPurchase(request);
    }

    @Override
    public void buyItem(String productId)
    {
        // Same path as the two-argument form with an empty payload.
        buyItem(productId, "");
    }

    @Override
    public void redeemPromoCode(String promoCode)
    {
        /* Unsupported action for SamsungBilling */
    }

    @Override
    public List getLoadedProducts()
    {
        MRGSLog.function();
        // A copy, so callers can change the returned list without touching the map; values come in
        // sku order.
        return new ArrayList<>(products.values());
    }

    @Override
    public MRGSBillingProduct getProductInfo(String id)
    {
        // Null when the id was not in the last successful load, or before any load.
        return products.get(id);
    }

    @Override
    public void openSubscriptionManager(Activity activity)
    {
        // Only logs; no delegate callback follows.
        MRGSLog.d("Not supported yet for samsung billing");
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request)
    {
        // A null request is reported with code 3 and an empty sku, so requestFail builds its
        // result from a blank BillingProduct.
        if (request == null) {
            requestFail(3, "MRGSBankPurchaseRequest can not be null", "", null);
            return;
        }
        startPurchase(request);
    }

    /**
     * Checks run in this order: sku, then current user, then payload size. Each failure goes
     * through requestFail and returns before pendingProduct or the payload store change. The
     * payment itself starts on the UI thread with this object as its listener.
     */
    public void startPurchase(MRGSBillingEntities.MRGSBankPurchaseRequest request)
    {
        MRGSLog.function();
        // Counted before validation, so failed attempts are recorded as well.
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();
        BillingProduct productToBuy = (BillingProduct) getProductInfo(request.getProductId());
        if (productToBuy == null) {
            requestFail(3, "Invalid SKU: " + request.getProductId(), "", null);
            return;
        }
        // A user id is required because the payload is stored under it just below.
        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
            requestFail(2, "[MRGS] BuyItem: Current user is unknown! Payment is not avalable!", "", null);
            return;
        }
        final String developerPayload = request.getDeveloperPayload().orElse("");
        // The limit is on bytes in the default charset, not on characters: in UTF-8, 200 Cyrillic
        // letters take 400 bytes and are rejected. Unlike the other checks, this failure uses code
        // 1 and passes the sku.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            requestFail(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)", request.getProductId(), null);
            return;
        }

        // Set before the payment starts, so onPayment can tie the store's answer to this product.
        pendingProduct = Optional.of(productToBuy);
        // Saved under the product id; onPayment later fetches it by sku and puts it on the product
        // sent for verification.
        payloadStorage.savePayload(request.getProductId(), MRGSUsers.getInstance().getCurrentUserIdOptional().get(), developerPayload, null);

        MRGSThreadUtil.runOnUiThread(() -> iapHelper.startPayment(request.getProductId(),
                developerPayload == null? "": developerPayload, false, this));
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request)
    {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();
        MRGSLog.d("MRGSSamsungBilling getProductsInfoInternal");
        // The request's contents are not read: every call makes the same store query, and results
        // arrive in onGetProducts.
        iapHelper.getProductsDetails("", this);
    }

    @Override
    public void restoreTransaction()
    {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();
        // Results arrive in onGetOwnedProducts, which verifies each matched consumable item.
        iapHelper.getOwnedList("all", this);
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate)
    {
        // Passing null empties the Optional, which turns off all notifications.
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback)
    {
        // Answered at once with the synchronous check; with a null callback nothing happens.
        if (callback != null) {
            callback.onAvailable(isBillingAvailable(context));
        }
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        // Available only when the package check returns exactly ERROR_NONE.
        return HelperUtil.checkAppsPackage(context) == HelperDefine.ERROR_NONE;
    }

    /* Public interface */
    /*
     * Before we start work, we must specify whether we will work
     * in the real environment, or in the test.
     */
    public SamsungBilling(MRGSSamsungBillingParams params)
    {
        MRGSLog.d("MRGSSamsungBilling init with: " + params);
        // Both checks run before the switch below reads getOperationMode, so a null there fails
        // with a clear message instead of a raw NullPointerException.
        Preconditions.checkNotNull(params, "SamsungBillingParams cannot be null.");
        Preconditions.checkNotNull(params.getOperationMode(), "SamsungBillingParams#OperationMode cannot be null.");

        iapHelper = IapHelper.getInstance(MRGService.getAppContext());

        HelperDefine.OperationMode operationMode;
        // Each of the three modes maps one-to-one; any other value throws, so construction fails
        // before payloadStorage is created.
        switch (params.getOperationMode())
        {
            case PRODUCTION:
                operationMode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;
                break;
            case TEST:
                operationMode = HelperDefine.OperationMode.OPERATION_MODE_TEST;
                break;
            case TEST_FAILURE:
                operationMode = HelperDefine.OperationMode.OPERATION_MODE_TEST_FAILURE;
                break;
            default:
                throw new IllegalArgumentException("Unknown operation mode: " + params.getOperationMode().name());
        }
        iapHelper.setOperationMode(operationMode);
        payloadStorage = new PayloadStorageV2();
    }


    /* OnGetProductsDetailsListener */
    @Override
    public void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> array)
    {
        // Three outcomes: a null errorVo gives a code-0 error, a non-ERROR_NONE code gives a
        // SamsungError carrying the store's code, and success rebuilds the map. Both error paths
        // leave products as they were.
        MRGSLog.d("MRGSSamsungBilling onGetProducts " + errorVo);
        if (errorVo == null) {
            MRGSLog.error("Unknown error loading products info from Samsung Store");
            MRGSError mrgsError = MRGSBillingError.MRGSBillingError(0,
                    "Unknown error loading products info from Samsung Store");
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(
                        BankProductsResponse.newInstance(mrgsError));
            }
            return;
        } else if (errorVo.getErrorCode() != HelperDefine.ERROR_NONE) {
            MRGSLog.error(String.format(Locale.US, "Error %s loading products info from Samsung Store. %d",
                    errorVo.getErrorString(), errorVo.getErrorCode()));
            MRGSError mrgsError = MRGSBillingError.SamsungError(errorVo.getErrorCode(),
                    errorVo.getErrorString());
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(
                        BankProductsResponse.newInstance(mrgsError));
            }
            return;
        }

        // Keeps the store's order for the response, while the map keeps sku order.
        List<MRGSBillingProduct> productsList = new ArrayList<>(array.size());
        // Cleared so that items the store no longer returns can no longer be bought.
        products.clear();
        for (ProductVo itemVo : array)
        {
            BillingProduct itemInfo = new BillingProduct();
            itemInfo.sku = itemVo.getItemId();
            itemInfo.title = itemVo.getItemName();
            itemInfo.description = itemVo.getItemDesc();
            itemInfo.price = itemVo.getItemPriceString();
            itemInfo.currency = itemVo.getCurrencyCode();
            // Price times one million, rounded and kept as text; for example, 0.99 becomes
            // "990000". verifyPurchaseOnServer parses it back to a number.
            itemInfo.priceMicros = String.valueOf(Math.round( 1e6 * itemVo.getItemPrice()));
            // Only "subscription" maps to "subs"; every other store type is treated as consumable.
            itemInfo.type = itemVo.getType().equals("subscription")? "subs" : "cons";
            // If two entries share an id, the later one wins in the map, but both appear in the
            // response list.
            products.put(itemInfo.sku, itemInfo);
            productsList.add(itemInfo);
        }
        if (delegate.isPresent()) {
            BankProductsResponse response = BankProductsResponse.newInstance(productsList, Collections.emptyList());
            delegate.get().onReceiveProductsResponse(response);
        }
        // Restore runs only after a successful load, so owned items can be matched against the
        // fresh map.
        if (autoRestore) {
            restoreTransaction();
        }
    }

    /* OnPaymentListener */
    @Override
    public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo)
    {
        // The cancel test must come first: a cancel arrives as an errorVo with a non-ERROR_NONE
        // code and would otherwise fall into the generic error branch below. The remaining
        // branches cover a missing response, a store error, a missing purchase, and then success.
        if (errorVo != null && errorVo.getErrorCode() == HelperDefine.ERROR_PAYMENT_CANCELED) {
            // Handle user canceled purchase
            BillingProduct product = pendingProduct.get();

            MRGSLog.function();
            if (product != null)
            {
                // The cancelled result carries whatever transaction id, receipt and payload the
                // product last held; notifyPurchaseCancelled posts it to the UI thread.
                BankTransaction transaction = new BankTransaction();
                transaction.setTransactionId(product.transactionId);
                transaction.setRawPurchaseResult(product.transactionReceipt);

                BankPurchaseResult result = new BankPurchaseResult(product.getSku(), product, transaction, product.developerPayload);

                result.error = MRGSBillingError.MRGSBillingError(0,
                        "User canceled purchase");
                notifyPurchaseCancelled(result);
            } else {
                MRGSError error = MRGSBillingError.MRGSBillingError(0,
                        "User canceled purchase but purchase item is empty");
                notifyPurchaseCancelled(new BankPurchaseResult("", null, error, ""));
            }
        }
        else if (errorVo == null && purchaseVo == null) {
            // Neither an error nor a purchase: reported as code 0, using the pending sku or ""
            // when nothing is pending.
            MRGSError error = MRGSBillingError.MRGSBillingError(0,
                    "Unknown error onPayment from Samsung Store");
            MRGSLog.error(error.getErrorText());
            if (delegate.isPresent()) {
                String sku = pendingProduct.isPresent() ? pendingProduct.get().getSku() : "";
                BankPurchaseResult result =
                        new BankPurchaseResult(sku,
                                pendingProduct.get(), error, "");
                delegate.get().onReceiveFailedPurchase(result);
            }
        }
        else if (errorVo != null && errorVo.getErrorCode() != HelperDefine.ERROR_NONE) {
            // The store's code and text go only into the message; the MRGS error code is 0.
            MRGSError error = MRGSBillingError.MRGSBillingError(0,
                    String.format(Locale.US ,"Error %s loading products info from Samsung Store. %d",
                            errorVo.getErrorString(), errorVo.getErrorCode()));
            MRGSLog.error(error.getErrorText());
            if (delegate.isPresent()) {
                String sku = pendingProduct.isPresent() ? pendingProduct.get().getSku() : "";
                BankPurchaseResult result =
                        new BankPurchaseResult(sku,
                                pendingProduct.get(), error, "");
                delegate.get().onReceiveFailedPurchase(result);
            }
        }
        else if (purchaseVo == null) {
            // Reached when errorVo is null or reports ERROR_NONE, but no purchase came back.
            MRGSError error = MRGSBillingError.MRGSBillingError(0,
                    "onPayment don't have error, but also don't have purchaseVo");
            MRGSLog.error(error.getErrorText());
            if (delegate.isPresent()) {
                String sku = pendingProduct.isPresent() ? pendingProduct.get().getSku() : "";
                BankPurchaseResult result =
                        new BankPurchaseResult(sku,
                        pendingProduct.get(), error, "");
                delegate.get().onReceiveFailedPurchase(result);
            }
        } else {
            // With no payment started here, the product is found by the purchase's item id and
            // stamped with its ids so the checks below can use it.
            if (!pendingProduct.isPresent()) {
                BillingProduct item = products.get(purchaseVo.getItemId());
                if (item == null)
                {
                    // The purchased item is not in the loaded products, so failure is reported and
                    // nothing is verified.
                    MRGSError error = MRGSBillingError.MRGSBillingError(0,
                    "Samsung onPayment item is null");
                    if (delegate.isPresent()) {
                        String sku = pendingProduct.isPresent() ? pendingProduct.get().getSku() : "";
                        BankPurchaseResult result =
                                new BankPurchaseResult(sku,
                                        pendingProduct.get(), error, "");
                        delegate.get().onReceiveFailedPurchase(result);
                    }
                    return;
                }
                item.transactionId = purchaseVo.getPaymentId();
                item.transactionReceipt = purchaseVo.getPurchaseId();
                pendingProduct = Optional.of(item);
            }
            // The stored payload ("" without one) replaces whatever developerPayload the product
            // already held.
            pendingProduct.get().developerPayload = payloadStorage.getDeveloperPayload(pendingProduct.get().sku);
            BillingProduct item = pendingProduct.get();
            // Переданный на сервер Samsung идентификатор покупки
            String transactionId = purchaseVo.getPaymentId();
            // Without a payment id, failure is reported with code 3 and no verification is queued;
            // the empty purchaseId check below works the same way.
            if (MRGSStringUtils.isEmpty(transactionId)) {
                requestFail(3, "[Billing] Ответ сервера Samsung не содержал поля 'paymentId'", item.sku, null);
            } else {
                // токен для нашей верификации покупки на сервере
                String billingToken = purchaseVo.getPurchaseId();
                if (MRGSStringUtils.isEmpty(billingToken)) {
                    requestFail(3, "[Billing] Ответ сервера Samsung не содержал поля 'purchaseId'", item.sku, null);
                } else {
                    // Данные для серверной верификации
                    String verifyUrl = purchaseVo.getVerifyUrl();
                    String purchaseDateStr = purchaseVo.getPurchaseDate();
                    // Stays 0 when the date is missing or fails to parse; parsing uses the
                    // device's default time zone.
                    long purchaseDate = 0;

                    try {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        purchaseDate = format.parse(purchaseDateStr).getTime();
                    } catch (Exception ignored) {
                        /* ignored */
                    }

                    // Queues verification; the outcome comes back through requestSuccess or
                    // requestFail.
                    verifyPurchaseOnServer(item, transactionId, billingToken, verifyUrl, purchaseDate);
                }
            }
        }
    }

    /* OnConsumePurchasedItemsListener */
    @Override
    public void onConsumePurchasedItems(ErrorVo errorVo, ArrayList<ConsumeVo> array)
    {
        // Only logs: a null errorVo is ignored, a failure logs its code, and on success each
        // consumed item is dumped.
        if (errorVo == null) { return; }
        if (errorVo.getErrorCode() != HelperDefine.ERROR_NONE) {
            MRGSLog.error("Samsung billing onConsumePurchasedItems eror " + errorVo.getErrorCode());
            return;
        }
        for(ConsumeVo item : array) {
            MRGSLog.d("Samsung billing Consumed item " + item.dump());
        }
    }

    /* OnGetOwnedListListener */
    @Override
    public void onGetOwnedProducts(ErrorVo errorVo, ArrayList<OwnedProductVo> items)
    {
        // A null errorVo ends the call; a non-ERROR_NONE code is only logged, and the loop below
        // still runs.
        if (errorVo == null) {
            return;
        } else if (errorVo.getErrorCode() != HelperDefine.ERROR_NONE) {
            MRGSLog.error(String.format(Locale.US, "Error %s onGetOwnedProducts. %d", errorVo.getErrorString(), errorVo.getErrorCode()));
        }

        for (OwnedProductVo item : items) {

            /* Only consumable items are handled */
            if (item.getType().equals("item") && item.getIsConsumable()) {
                // Only "item"-typed consumables get here; subscriptions and non-consumables are
                // skipped.
                final String productId = item.getItemId();
                final BillingProduct product = products.get(productId);
                // Products not in the last load are skipped, so a restore run before products load
                // verifies nothing.
                if (product == null) {
                    MRGSLog.error("onGetOwnedProducts MRGSPurchaseItem is empty for productId "+item.getItemId());
                    continue;
                }
                product.transactionReceipt = item.getPurchaseId();
                product.transactionId = item.getPaymentId();
                // Unlike onPayment, the payload comes from the store's pass-through parameter
                // rather than payloadStorage.
                product.developerPayload = item.getPassThroughParam();
                // Each matched item replaces pendingProduct, so after the loop it refers to the
                // last matched item.
                pendingProduct = Optional.of(product);
                final String transactionId = item.getPaymentId();
                final String billingToken = item.getPurchaseId();
                final String purchaseDateStr = item.getPurchaseDate();
                long purchaseDate = 0;
                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    purchaseDate = format.parse(purchaseDateStr).getTime();
                } catch (Exception ignored) { }
                // owned items carry no verify URL, so null is passed
                verifyPurchaseOnServer(product, transactionId, billingToken, null, purchaseDate);
            }
        }
    }



    /* BillingRequestCallback */
    @Override
    public void requestSuccess(final ValidationResult data, final MRGSMap params)
    {
        // The whole body runs on the UI thread. data.getSku() is the sku sent as "sq" in the
        // verification request.
        MRGSThreadUtil.runOnUiThread(() -> {
            final String sku = data.getSku();
            MRGSPayLog.log("MRGSSamsungBilling", "request success for item: " + sku);
            // Removing the sku lets it be verified again; an unknown sku clears every entry
            // instead.
            BillingProduct item = products.get(sku);
            if (item != null) {
                sentSkus.remove(item.getSku());
            } else {
                sentSkus.clear();
            }
            if (delegate.isPresent()) {
                BankTransaction transaction = new BankTransaction();

                // Id and receipt come from pendingProduct, or "" when it is empty;
                // mergeTransactionData then adds the fields from the validation result.
                transaction.setTransactionId(pendingProduct.isPresent() ? pendingProduct.get().transactionId : "");
                transaction.setRawPurchaseResult(pendingProduct.isPresent() ? pendingProduct.get().transactionReceipt : "");
                long originalPurchaseTime = 0;
                try {
                    // Reads back the value stored under SAMSUNG_ITEM in verifyPurchaseOnServer; a
                    // missing path or wrong type leaves 0.
                    originalPurchaseTime = (long) params.getFromPath("SENDING_PARAMS", "SAMSUNG_ITEM", "originalPurchaseTime");
                } catch (Exception ignored) { /* ignored */ }
                transaction.setOriginalPurchaseTime(originalPurchaseTime);
                BillingUtils.mergeTransactionData(transaction, data);

                BankPurchaseResult result = new BankPurchaseResult(sku, item, transaction, item.developerPayload);
                delegate.get().onReceiveSuccessfulPurchase(result);
            }
            // The pay log is cleared only on success; requestFail sends it to the server instead.
            MRGSPayLog.instance().clear();
            if (pendingProduct.isPresent()) {
                // Consumes using the pending purchase id, and then clears pendingProduct; the
                // store's reply only reaches the logging in onConsumePurchasedItems.
                iapHelper.consumePurchasedItems(pendingProduct.get().transactionReceipt, this);
                pendingProduct = Optional.empty();
            }
        });
    }

    @Override
    public void requestFail(final int errorCode, final String errorMessage, final String sku, final MRGSMap details)
    {
        // Runs on the UI thread. An unknown sku, or a null one (TreeMap.get throws
        // NullPointerException for it), yields a blank BillingProduct and clears all of sentSkus.
        MRGSThreadUtil.runOnUiThread(() -> {
            MRGSPayLog.log("MRGSSamsungBilling", "request fail for item: " + sku);
            BillingProduct item;
            try {
                item = products.get(sku);
                if (item != null) {
                    sentSkus.remove(item.getSku());
                } else {
                    item = new BillingProduct();
                    sentSkus.clear();
                }
            } catch (NullPointerException e) {
                item = new BillingProduct();
                sentSkus.clear();
            }

            // The pay log is sent with the error message before the delegate is told.
            MRGSPayLog.instance().sendToServer(errorMessage);

            if (delegate.isPresent()) {
                // The instanceof test is false for null, so the receipt is copied only when
                // conversion returned a transaction.
                BankTransaction bankTransaction = BankTransactionConverter.toBankTransaction(item);
                if (bankTransaction instanceof BankTransaction) {
                    bankTransaction.setRawPurchaseResult(item.transactionReceipt);
                }
                // The code passes through unchanged: 1 for an oversized payload, 2 for an unknown
                // user, 3 for a bad sku or missing store fields.
                MRGSError error = MRGSBillingError.MRGSBillingError(errorCode, errorMessage);
                BankPurchaseResult result = new BankPurchaseResult(item.getSku(), item, bankTransaction, error, item.developerPayload);
                delegate.get().onReceiveFailedPurchase(result);
            }
        });
    }

    /* Helper methods */
    public void notifyPurchaseCancelled(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        // Posted to the UI thread; with no delegate, nothing happens.
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveCancelledPurchase(result);
            }
        });
    }

    /**
     * Builds one request map with GET, POST and SENDING_PARAMS sections and queues it. A sku
     * already awaiting an answer returns at once with no callback.
     */
    public void verifyPurchaseOnServer(BillingProduct item, String transactionId,
                                       String billingToken, final String verifyUrl, long originalPurchaseTime)
    {
        if (sentSkus.contains(item.getSku())) {
            return;
        }
        MRGSPayLog.log("MRGSSamsungBilling", "verify purchase on server");
        final MRGSMap productData = new MRGSMap();
        productData.put("localizedDescription", item.description);
        productData.put("localizedTitle", item.title);
        productData.put("productIdentifier", item.sku);
        try {
            // If micros parse above 0 and a currency exists, the decimal price is sent, such as
            // 990000 giving 0.99, with the currency as localeIdentifier; otherwise, including on a
            // parse failure, the display price string is sent.
            long priceMicros = Long.parseLong(item.getPriceMicros());
            String currencyCode = item.getCurrency();
            if (priceMicros > 0 && !MRGSStringUtils.isEmpty(currencyCode)) {
                productData.put("price", 0.000001 * priceMicros);
                productData.put("localeIdentifier", currencyCode);
            } else {
                productData.put("price", item.price);
            }
        } catch (Throwable throwable) {
            productData.put("price", item.price);
        }

        MRGSMap samsungItemData = new MRGSMap();
        samsungItemData.put("productId", item.sku);
        samsungItemData.put("transaction_id", transactionId);
        samsungItemData.put("price_amount_micros", item.getPriceMicros());
        samsungItemData.put("price_currency_code", item.getCurrency());
        samsungItemData.put("type", item.type);
        // requestSuccess reads this value back from params under
        // SENDING_PARAMS/SAMSUNG_ITEM/originalPurchaseTime, so this key path must stay in step
        // with that lookup.
        samsungItemData.put("originalPurchaseTime", originalPurchaseTime);

        final MRGSMap params2Send = new MRGSMap();
        final MRGSMap getParams = new MRGSMap();
        getParams.put("action", "BankCheckReceipt");
        // requestSuccess finds the product through data.getSku(), so "sq" carries the sku here.
        getParams.put("sq", item.sku);
        params2Send.put("GET", getParams);

        // Stamped on the shared product so requestFail's conversion and later results carry these
        // ids.
        item.transactionId = transactionId;
        item.transactionReceipt = billingToken;

        final MRGSMap postParams = new MRGSMap();
        postParams.put("transactionReceipt", billingToken);
        // This key carries the sku; the payment id goes in transactionId.
        postParams.put("transactionIdentifier", item.sku);
        postParams.put("transactionId", transactionId);
        postParams.put("product", productData);
        postParams.put("platform", "Android");
        postParams.put("billing", "samsung");

        // The payload and verifyUrl are sent only when non-empty, so restored owned items, which
        // pass a null URL, never include verifyUrl.
        if (!MRGSStringUtils.isEmpty(item.developerPayload)) {
            postParams.put("developerPayload", item.developerPayload);
        }
        if (MRGSStringUtils.isNotEmpty(verifyUrl)) {
            postParams.put("verifyUrl", verifyUrl);
        }

        params2Send.put("POST", postParams);

        MRGSMap sendingParams = new MRGSMap();
        sendingParams.put("SEND_NOW", true);
        sendingParams.put("SECURE", true);
        sendingParams.put("SAMSUNG_ITEM", samsungItemData);

        params2Send.put("SENDING_PARAMS", sendingParams);

        MRGSLog.vp("billing params2Send = " + params2Send);
        // Added just before queuing, so a repeat call for this sku stops at the guard above until
        // requestSuccess or requestFail removes it.
        sentSkus.add(item.getSku());
        MRGSTransferManager.addToSendingBuffer(params2Send);
        MRGSLog.d("Product info was send");
    }

}
