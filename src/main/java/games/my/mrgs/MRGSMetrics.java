/*
 * Packs one metric into a request map with three parts, GET for the query, POST for the body and
 * SENDING_PARAMS, and hands it to MRGSTransferManager.addToSendingBuffer. Nothing is sent from
 * this method itself.
 */
package games.my.mrgs;

import games.my.mrgs.internal.MRGSTransferManager;

/**
 * Usage metrics, sent to the server through the sending buffer.
 */
public final class MRGSMetrics {
    private MRGSMetrics() {}

    public static void addMetric(int groupId, int metricId, int value, int objectId) {
        MRGSMap metric = new MRGSMap();
        metric.put("groupId", groupId);
        metric.put("metricId", metricId);
        metric.put("value", value);
        metric.put("objectId", objectId);
        MRGSMap request = new MRGSMap();
        // The action value names the server action in the GET part of the request.
        request.put("GET", new MRGSMap("action", "Metrics"));
        request.put("POST", metric);
        // An empty map here means no special sending parameters for this request.
        request.put("SENDING_PARAMS", new MRGSMap());
        MRGSTransferManager.addToSendingBuffer(request);
    }
}
