/*
 * Bundles the shared dependencies for background billing work: the REST client and host used to
 * build request URLs, a Handler on the main looper for posting results back, and a fixed pool of
 * three worker threads.
 */
package games.my.mrgs.billing.internal;

import android.os.Handler;
import android.os.Looper;

import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.RestClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BillingExecutor {
  public final RestClient restClient;
  public final MRGSHost host;
  public final Handler handler = new Handler(Looper.getMainLooper());
  public final ExecutorService executorService = Executors.newFixedThreadPool(3);

  public BillingExecutor(RestClient restClient, MRGSHost host) {
    this.restClient = restClient;
    this.host = host;
  }
}
