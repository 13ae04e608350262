/*
 * collect starts the work. The answer comes through onFailed, or through onSuccess with an untyped
 * result that the caller must cast.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSError;

/**
 * Gathers something from a store (products, owned purchases) and hands the result to the callback
 * once.
 */
public interface Collector {
  void collect(ResultCallback callback);

  interface ResultCallback {
    void onSuccess(Object result);

    void onFailed(MRGSError error);
  }
}
