/*
 * Groups the context and billing listener with a purchase result receiver built around this
 * helper, so the receiver can reach the listener.
 */
package games.my.mrgs.billing.internal;

import android.content.Context;

import games.my.mrgs.billing.MyGamesBillingImpl;

public final class BillingHelper {

    public final PurchaseResultReceiver receiver;

    public final MyGamesBillingImpl listener;

    public final Context context;

    /**
     * Starts false; callers track here whether the receiver is registered.
     */
    public boolean receiverRegistered;

    public BillingHelper(Context context, MyGamesBillingImpl listener) {
        this.context = context;
        this.listener = listener;
        this.receiver = new PurchaseResultReceiver(this);
    }
}
