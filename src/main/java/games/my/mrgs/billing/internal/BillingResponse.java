/*
 * Immutable pair of a billing response code and message, copied from a builder at construction.
 */
package games.my.mrgs.billing.internal;

public final class BillingResponse {

    public final int code;

    public final String message;

    public BillingResponse(BillingResponseBuilder builder) {
        this.code = builder.code;
        this.message = builder.message;
    }
}
