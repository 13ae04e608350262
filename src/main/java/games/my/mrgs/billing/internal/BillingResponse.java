package games.my.mrgs.billing.internal;

public final class BillingResponse {

    public final int code;

    public final String message;

    public BillingResponse(BillingResult2 billingResult) {
        this.code = billingResult.code;
        this.message = billingResult.message;
    }
}
