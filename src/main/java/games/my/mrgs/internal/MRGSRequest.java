/*
 * Builds receipt-validation requests for the sending buffer. BankCheckReceipt collects values into
 * four maps: query values, body values, product values and local sending params. The fluent
 * setters return the builder, while the void setters cannot be chained. build nests the product
 * map inside the body, and the request it returns is a new map each time.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;

/**
 * Requests of the sending buffer.
 */
public final class MRGSRequest {
    private MRGSRequest() {}

    /**
     * A receipt sent for validation: {GET: {action, sq}, POST: {...}, SENDING_PARAMS: {...}}, the
     * same shape as the requests the backends build by hand. sq is the product's sku, by which the
     * answer finds the product again.
     */
    public static final class BankCheckReceipt {
        private final MRGSMap get = new MRGSMap();
        private final MRGSMap post = new MRGSMap();
        private final MRGSMap product = new MRGSMap();
        private final MRGSMap sendingParams = new MRGSMap();

        /**
         * @param finish true for a BankFinishReceipt request, false for BankCheckReceipt.
         */
        public BankCheckReceipt(boolean finish) {
            // Both actions go to the same sending-buffer URL and differ only in this value.
            // MRGSTransferManager routes answers to billing only for BankCheckReceipt; finish
            // answers are only logged.
            get.put("action", finish ? "BankFinishReceipt" : "BankCheckReceipt");
            // Every request from this builder carries platform Android.
            post.put("platform", "Android");
            // These flags go into SENDING_PARAMS, which MRGSTransferManager never puts into the
            // URL or the body.
            sendingParams.put("SEND_NOW", true);
            sendingParams.put("SECURE", true);
        }

        public BankCheckReceipt setProductDescription(String description) {
            product.put("localizedDescription", description);
            return this;
        }

        public BankCheckReceipt setProductTitle(String title) {
            product.put("localizedTitle", title);
            return this;
        }

        /**
         * One sku goes into three places: the query's sq, the body's transactionIdentifier and the
         * product's productIdentifier. sq is what MRGSTransferManager passes to requestFail, so a
         * failure can be matched to its product.
         */
        public BankCheckReceipt setProductSku(String sku) {
            get.put("sq", sku);
            post.put("transactionIdentifier", sku);
            product.put("productIdentifier", sku);
            return this;
        }

        public BankCheckReceipt setTransactionReceipt(String receipt) {
            post.put("transactionReceipt", receipt);
            return this;
        }

        public BankCheckReceipt setTransactionId(String transactionId) {
            post.put("transactionId", transactionId);
            return this;
        }

        /**
         * Left out when empty.
         */
        public BankCheckReceipt setDeveloperPayload(String developerPayload) {
            if (MRGSStringUtils.isNotEmpty(developerPayload)) {
                post.put("developerPayload", developerPayload);
            }
            return this;
        }

        public BankCheckReceipt setQuantity(int quantity) {
            post.put("quantity", quantity);
            return this;
        }

        /**
         * Left out when empty.
         */
        public BankCheckReceipt setPromoCode(String promoCode) {
            if (MRGSStringUtils.isNotEmpty(promoCode)) {
                post.put("promocode", promoCode);
            }
            return this;
        }

        public BankCheckReceipt setBilling(String billing) {
            post.put("billing", billing);
            return this;
        }

        /**
         * The price in currency units, with its currency code.
         */
        public void setPrice(double price, String currency) {
            // Both setPrice overloads write the same price key, so the later call wins. Here the
            // value is a number; in the other overload it is a display string.
            product.put("price", price);
            product.put("localeIdentifier", currency);
        }

        /**
         * The display price, when no amount and currency are known.
         */
        public void setPrice(String price) {
            product.put("price", price);
        }

        public void setUserId(String userId) {
            post.put("userId", userId);
        }

        public void setProductType(String type) {
            product.put("type", type);
        }

        public void setPromoFlag(boolean promo) {
            post.put("promo", promo);
        }

        /**
         * Each call appends one offer in call order. For example, two calls give offers [{price,
         * localeIdentifier}, {price, localeIdentifier}].
         */
        public void addOfferPrice(double price, String currency) {
            MRGSMap offer = new MRGSMap();
            offer.put("price", price);
            offer.put("localeIdentifier", currency);
            offers().add(offer);
        }

        public void addOfferPrice(String price) {
            offers().add(new MRGSMap("price", price));
        }

        /**
         * Kept on this side, under SENDING_PARAMS: GOOGLE_ITEM is the product details JSON.
         */
        public void setGooglePurchaseInfo(String productDetails, String purchaseData, String signature) {
            sendingParams.put("GOOGLE_ITEM", productDetails);
            sendingParams.put("GOOGLE_PURCHASE", purchaseData);
            sendingParams.put("GOOGLE_SIGNATURE", signature);
        }

        /**
         * Kept on this side, under SENDING_PARAMS.HUAWEI_ITEM.
         */
        public void setHuaweiPurchaseInfo(String productId, String transactionId, String type, int priceMicros,
                                          String currency) {
            // priceMicros is an int here but a String for the ONEstore overload. item takes an
            // Object, so each store keeps its own type in the map.
            sendingParams.put("HUAWEI_ITEM", item(productId, transactionId, type, priceMicros, currency));
        }

        /**
         * Kept on this side, under SENDING_PARAMS.ONESTORE_ITEM.
         */
        public void setOneStorePurchaseInfo(String productId, String transactionId, String type, String priceMicros,
                                            String currency) {
            sendingParams.put("ONESTORE_ITEM", item(productId, transactionId, type, priceMicros, currency));
        }

        public void setCarrierId(String carrierId) {
            post.put("carrierId", carrierId);
        }

        /**
         * The request map; each call builds a new one from the values set so far.
         */
        public MRGSMap build() {
            // copy is shallow: the top-level keys of each built request are independent, but
            // nested values such as the offers list are shared with the builder.
            MRGSMap postParams = copy(post).addObject("product", copy(product));
            return new MRGSMap("GET", copy(get))
                    .addObject("POST", postParams)
                    .addObject("SENDING_PARAMS", copy(sendingParams));
        }

        private static MRGSMap copy(MRGSMap map) {
            MRGSMap copy = new MRGSMap();
            copy.putAll(map);
            return copy;
        }

        @SuppressWarnings("unchecked")
        private ArrayList<Object> offers() {
            // A missing key, or a value that is not an ArrayList, is replaced by a new empty list
            // before it is returned.
            Object offers = product.get("offers");
            if (!(offers instanceof ArrayList)) {
                offers = new ArrayList<Object>();
                product.put("offers", offers);
            }
            return (ArrayList<Object>) offers;
        }

        private static MRGSMap item(String productId, String transactionId, String type, Object priceMicros,
                                    String currency) {
            MRGSMap item = new MRGSMap();
            item.put("productId", productId);
            // These keys use snake_case, unlike the camelCase keys of the body.
            item.put("transaction_id", transactionId);
            item.put("price_amount_micros", priceMicros);
            item.put("price_currency_code", currency);
            item.put("type", type);
            return item;
        }
    }
}
