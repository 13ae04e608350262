/*
 * Builds server URLs by appending fixed paths to the base URL given at construction. It only
 * concatenates, so a base URL that ends in a slash gives a doubled slash. The app id is inserted
 * as given, without encoding.
 */
package games.my.mrgs.internal;

/**
 * The URLs of the service's server, built on the base URL of the start's params.
 */
public final class MRGSHost {
    private final String baseUrl;

    public MRGSHost(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * The web store's products of the app.
     */
    public String mygamesProducts(String appId) {
        return baseUrl + "/mygames/" + appId + "/products";
    }

    public String checkPromoCode(String appId) {
        return baseUrl + "/promocode/" + appId;
    }

    /**
     * Validation of Google Play receipts.
     */
    public String paymentsGoogle(String appId) {
        return baseUrl + "/payments/google/" + appId;
    }

    /**
     * The requests of the sending buffer; the query names the action.
     */
    String sendingBuffer() {
        // Package-private: every sending-buffer request goes to this one path, and
        // MRGSTransferManager appends the GET map as the query string.
        return baseUrl + "/sdk";
    }
}
