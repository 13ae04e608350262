/*
 * Holds one shared RestClient with a 30-second timeout and runs its requests off the calling
 * thread. requestAsync hands the work to the ThreadUtils pool. There Call.execute blocks on the
 * connection, and the Callback is then told on that same pool thread.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.internal.utils.ThreadUtils;

import java.io.IOException;

/**
 * The HTTP client of the library.
 */
public final class TransferManager {
    /**
     * Every Call this client makes uses 30_000 ms as both its connect timeout and its read
     * timeout.
     */
    private static final RestClient CLIENT = new RestClient(30_000);

    private TransferManager() {}

    public static RestClient getClient() {
        return CLIENT;
    }

    /**
     * Makes the request on a background thread and tells the callback there.
     */
    public static void requestAsync(final HttpRequest request, final Callback callback) {
        ThreadUtils.invokeInBackground(() -> {
            Call call = CLIENT.newCall(request);
            HttpResponse response;
            try {
                response = call.execute();
            } catch (IOException e) {
                MRGSLog.d("TransferManager " + request + " failed: " + e);
                callback.onFailure(call, e);
                // The return keeps onResponse from also running after onFailure; only an
                // IOException is routed to onFailure.
                return;
            }
            callback.onResponse(call, response);
        });
    }
}
