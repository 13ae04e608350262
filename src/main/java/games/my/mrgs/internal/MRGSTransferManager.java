/*
 * Sends queued requests on one daemon thread, in the order they were added, without blocking the
 * caller. Each request becomes a POST to the host's sending-buffer URL: GET is formatted into the
 * query string and POST is serialized as the JSON body. Only BankCheckReceipt outcomes are
 * reported. They are posted to the UI thread and handed to the billing singleton as a
 * BillingRequestCallback, together with the original request map.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.internal.BillingRequestCallback;
import games.my.mrgs.billing.internal.ValidationResult;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sending buffer: requests {GET, POST, SENDING_PARAMS} are sent to the server one after
 * another on a background thread. GET is the query (its action names the request), POST the JSON
 * body; SENDING_PARAMS stays on this side. The answers to BankCheckReceipt go to the billing.
 */
public final class MRGSTransferManager {
    /**
     * The thread is a daemon, so it never holds the process open; queued requests live only in
     * memory.
     */
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "MRGSTransferManager");
        thread.setDaemon(true);
        return thread;
    });

    private MRGSTransferManager() {}

    public static void addToSendingBuffer(MRGSRequest.BankCheckReceipt request) {
        addToSendingBuffer(request.build());
    }

    public static void addToSendingBuffer(final MRGSMap request) {
        // The host is read when a request is queued, not when it is sent. Before MRGService.start
        // it is null, so the request is dropped with a log and no billing callback runs, even for
        // a receipt check.
        final MRGSHost host = ((MRGServiceImpl) MRGService.getInstance()).getHost();
        if (host == null) {
            MRGSLog.error("MRGSTransferManager: MRGService is not started, request dropped: " + request.get("GET"));
            return;
        }
        SENDER.execute(() -> send(host, request));
    }

    private static void send(MRGSHost host, MRGSMap request) {
        MRGSMap get = (MRGSMap) request.get("GET");
        MRGSMap post = (MRGSMap) request.get("POST");
        // A missing GET or POST is replaced by an empty map, so the request still goes out with an
        // empty query or body.
        String url = host.sendingBuffer() + "?" + MRGS.formatForHTTP(get != null ? get : new MRGSMap(), null);
        String body = MRGSJson.stringWithMap(post != null ? post : new MRGSMap());
        HttpRequest httpRequest = new HttpRequest.Builder()
                .url(url)
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, body))
                .build();
        // Only the check action is routed; BankFinishReceipt and PayLog answers are only logged.
        boolean checkReceipt = get != null && "BankCheckReceipt".equals(get.get("action"));
        String sq = get != null && get.get("sq") != null ? String.valueOf(get.get("sq")) : null;
        HttpResponse response;
        try {
            response = TransferManager.getClient().newCall(httpRequest).execute();
        } catch (IOException e) {
            MRGSLog.error("MRGSTransferManager couldn't send " + url, e);
            if (checkReceipt) {
                // A network failure reports code -1 with the exception's message; String.valueOf
                // turns a missing message into "null".
                fail(-1, String.valueOf(e.getMessage()), sq, request);
            }
            return;
        }
        MRGSLog.vp("MRGSTransferManager " + url + " answered " + response.code() + ": " + response.body());
        if (checkReceipt) {
            route(response, sq, request);
        }
    }

    /**
     * A 2xx JSON answer without "error" or "errorText" is a success; else the failure carries the
     * answer's errorCode (or the HTTP status) and its error text (or the HTTP message).
     */
    private static void route(HttpResponse response, String sq, MRGSMap request) {
        JSONObject json;
        try {
            // A null body is parsed as an empty string, which throws JSONException and takes the
            // parse-failure path.
            json = new JSONObject(response.body() == null ? "" : response.body());
        } catch (JSONException e) {
            // On a 2xx reply the parse error becomes the message; on any other status the HTTP
            // reason phrase is used.
            String message = response.isSuccessful() ? "Couldn't parse server response: " + e.getMessage() : response.message();
            fail(response.code(), message, sq, request);
            return;
        }
        if (response.isSuccessful() && !json.has("error") && !json.has("errorText")) {
            final ValidationResult result = new ValidationResult(json, false);
            MRGSThreadUtil.runOnUiThread(() -> billing().requestSuccess(result, request));
            return;
        }
        // For example, a 200 reply {"error":"bad receipt","errorCode":7} fails with 7 and "bad
        // receipt", and a 500 reply {} fails with 500 and the HTTP message.
        int code = json.optInt("errorCode", response.code());
        String message = json.has("error") ? json.optString("error") : json.optString("errorText", response.message());
        fail(code, message, sq, request);
    }

    private static void fail(int code, String message, String sq, MRGSMap request) {
        MRGSThreadUtil.runOnUiThread(() -> billing().requestFail(code, message, sq, request));
    }

    private static BillingRequestCallback billing() {
        return (BillingRequestCallback) MRGSBilling.getInstance();
    }
}
