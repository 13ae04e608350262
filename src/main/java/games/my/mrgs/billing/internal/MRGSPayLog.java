/*
 * A single buffer of purchase log lines for the whole process. The static log methods join the tag
 * and message, print the line to the debug log and append it. Every read or change of the list is
 * synchronized on the list itself, so lines logged from several threads all land in it.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.internal.MRGSTransferManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the log lines of the purchase in progress. A failed purchase sends them to the server
 * with the failure's message; a successful one clears them.
 */
public final class MRGSPayLog {
  private static final MRGSPayLog INSTANCE = new MRGSPayLog();

  private final List<String> lines = new ArrayList<>();

  private MRGSPayLog() {
  }

  public static MRGSPayLog instance() {
    return INSTANCE;
  }

  public static void log(String tag, String message) {
    INSTANCE.add(tag + ": " + message);
  }

  public static void log(String tag, String message, MRGSBillingProduct product) {
    // A null product is logged as the text null instead of failing.
    log(tag, message + ", product: " + (product != null ? product.getSku() : null));
  }

  /**
   * Sends {GET: {action: "PayLog"}, POST: {message, log: [lines]}} through the sending buffer and
   * starts a new log.
   */
  public void sendToServer(String message) {
    MRGSMap post = new MRGSMap();
    post.put("message", message);
    synchronized (lines) {
      // The snapshot and the clear happen under the same lock, so a line added meanwhile goes into
      // the next log, not this one.
      post.put("log", new ArrayList<>(lines));
      lines.clear();
    }
    MRGSMap request = new MRGSMap();
    request.put("GET", new MRGSMap("action", "PayLog"));
    request.put("POST", post);
    MRGSTransferManager.addToSendingBuffer(request);
  }

  public void clear() {
    synchronized (lines) {
      lines.clear();
    }
  }

  private void add(String line) {
    MRGSLog.d("MRGSPayLog " + line);
    synchronized (lines) {
      lines.add(line);
    }
  }
}
