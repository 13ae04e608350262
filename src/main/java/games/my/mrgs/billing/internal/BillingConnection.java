/*
 * Pairs the two objects that one billing connection uses: an executor built from the REST client
 * and host, and a helper built from the context that reports to the listener. Both are public
 * final fields, created together in the constructor.
 */
package games.my.mrgs.billing.internal;

import android.content.Context;

import games.my.mrgs.billing.MyGamesBillingImpl;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.RestClient;

public final class BillingConnection {
  public final BillingExecutor executor;
  public final BillingHelper helper;

  /**
   * Each connection creates its own executor, and with it a new pool of three threads and its own
   * helper.
   */
  public BillingConnection(Context context, RestClient restClient, MRGSHost host, MyGamesBillingImpl listener) {
    executor = new BillingExecutor(restClient, host);
    helper = new BillingHelper(context, listener);
  }
}
