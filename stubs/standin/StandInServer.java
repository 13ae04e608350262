/*
 * Stand-in for the service's server: a small HTTP server on this machine (127.0.0.1, a free port)
 * that answers what the library sends it, from what it is sent and from what its caller gave it
 * (addProduct, addPromoCode). A game's server is not rebuilt: it checks no signature or hash,
 * knows no prices but those it is sent, and its receipts are test receipts. Every request body
 * is kept so that a test can see what arrived (received).
 *
 * Endpoints (the wire form of CONTRACTS.md):
 *   POST /sdk?action=..&sq=..             the sending buffer; JSON body
 *   POST /payments/google/{appId}         Play receipts; JSON body
 *   POST /mygames/{appId}/products        web store products; form body productIds[]=..&appVersion=..
 *   POST /promocode/{appId}               promo codes; JSON body {"promocode": ...}
 * A product's linkToMarket names its web store page under /market/; the page takes the payment,
 * which the stand-in doesn't: its answer (MRGSBilling.mrgsMarketPaymentCallback) is a test's own
 * call, so the page isn't served.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer implements AutoCloseable {
  /** errorCode of a BankCheckReceipt or Play receipt answer whose receipt is missing. */
  private static final int RECEIPT_MISSING = 1;
  /** errorCode of a BankCheckReceipt or Play receipt answer whose receipt can't be read. */
  private static final int RECEIPT_UNREADABLE = 2;

  private final HttpServer server;
  private final ExecutorService executor;
  private final Map<String, JSONObject> products = Collections.synchronizedMap(new LinkedHashMap<>());
  private final Set<String> promoCodes = ConcurrentHashMap.newKeySet();
  private final Map<String, List<JSONObject>> received = new ConcurrentHashMap<>();

  private StandInServer(HttpServer server, ExecutorService executor) {
    this.server = server;
    this.executor = executor;
  }

  /** Starts a server on a free loopback port. */
  public static StandInServer start() {
    try {
      HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
      ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "stand-in-server");
        thread.setDaemon(true);
        return thread;
      });
      StandInServer standIn = new StandInServer(httpServer, executor);
      httpServer.createContext("/", standIn::handle);
      httpServer.setExecutor(executor);
      httpServer.start();
      return standIn;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** The base URL, for example "http://127.0.0.1:40123" (no trailing slash). */
  public String baseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @Override
  public void close() {
    server.stop(0);
    executor.shutdownNow();
  }

  /** A product of the web store, answered to a products request that asks for its id. */
  public void addProduct(String productId, String title, String description, String localizedPrice,
                         double priceAmount, String priceCurrency) {
    products.put(productId, Store.json("productId", productId,
        "linkToMarket", baseUrl() + "/market/" + URLEncoder.encode(productId, StandardCharsets.UTF_8),
        "localizedPrice", localizedPrice, "priceAmount", priceAmount, "priceCurrency", priceCurrency,
        "title", title, "description", description));
  }

  /** A promo code that the server answers as valid. */
  public void addPromoCode(String code) {
    promoCodes.add(code);
  }

  /**
   * The bodies received so far, oldest first: per sending-buffer action ("BankCheckReceipt",
   * "BankFinishReceipt", ...), and under "paymentsGoogle", "mygamesProducts" (the form's fields,
   * productIds as an array) and "promocode". Bodies that aren't JSON are not kept.
   */
  public List<JSONObject> received(String action) {
    List<JSONObject> bodies = received.get(action);
    if (bodies == null) {
      return new ArrayList<>();
    }
    synchronized (bodies) {
      return new ArrayList<>(bodies);
    }
  }

  private void keep(String action, JSONObject body) {
    List<JSONObject> bodies = received.computeIfAbsent(action, key -> new ArrayList<>());
    synchronized (bodies) {
      bodies.add(body);
    }
  }

  /** Keeps a JSON object body under the name; else answers HTTP 400 and gives null. */
  private JSONObject keepJson(HttpExchange exchange, String name, String text) throws IOException {
    JSONObject body = jsonObject(text);
    if (body == null) {
      answer(exchange, 400, error("The body is not a JSON object"));
    } else {
      keep(name, body);
    }
    return body;
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String[] path = exchange.getRequestURI().getPath().split("/");
      String method = exchange.getRequestMethod();
      String body = read(exchange.getRequestBody());
      if (path.length == 2 && path[1].equals("sdk") && method.equals("POST")) {
        sendingBuffer(exchange, query(exchange.getRequestURI().getRawQuery()), body);
      } else if (path.length == 4 && path[1].equals("payments") && path[2].equals("google") && method.equals("POST")) {
        paymentsGoogle(exchange, body);
      } else if (path.length == 4 && path[1].equals("mygames") && path[3].equals("products") && method.equals("POST")) {
        mygamesProducts(exchange, path[2], body);
      } else if (path.length == 3 && path[1].equals("promocode") && method.equals("POST")) {
        promoCode(exchange, body);
      } else {
        answer(exchange, 404, error("No such endpoint: " + method + " " + exchange.getRequestURI().getPath()));
      }
    } catch (RuntimeException e) {
      answer(exchange, 500, error(String.valueOf(e)));
    } finally {
      exchange.close();
    }
  }

  /**
   * The sending buffer. BankCheckReceipt is answered from the receipt it was sent; every other
   * action (BankFinishReceipt, PayLog, Metrics, ...) is accepted and kept.
   */
  private void sendingBuffer(HttpExchange exchange, Map<String, List<String>> query, String text) throws IOException {
    String action = first(query, "action");
    if (action == null || action.isEmpty()) {
      answer(exchange, 400, error("No action"));
      return;
    }
    JSONObject body = keepJson(exchange, action, text);
    if (body == null) {
      return;
    }
    if (!action.equals("BankCheckReceipt")) {
      answer(exchange, 200, Store.json("status", "OK"));
      return;
    }
    String sq = first(query, "sq");
    answer(exchange, 200, checkReceipt(sq, body.opt("transactionId"), body.optJSONObject("product"), receiptProblem(body)));
  }

  /**
   * Whether a sending-buffer receipt can be read: 0, RECEIPT_MISSING or RECEIPT_UNREADABLE. The
   * receipt is the body's transactionReceipt, except for Amazon ("billing": "amazon"), which sends
   * none: its receipt is the receipt id in transactionId. Missing: absent or empty. Play, Huawei
   * and ONE store receipts (and any receipt that starts with "{") are the JSON {"signature",
   * "data"}: unreadable unless data is itself a JSON object. Other receipts (Samsung's purchase
   * id, Facebook's signed request) are opaque text: readable when not empty.
   */
  private static int receiptProblem(JSONObject body) {
    String billing = body.optString("billing");
    if (billing.equals("amazon")) {
      return text(body, "transactionId") == null ? RECEIPT_MISSING : 0;
    }
    String receipt = text(body, "transactionReceipt");
    boolean jsonForm = billing.equals("google") || billing.equals("huawei") || billing.equals("onestore")
        || (receipt != null && receipt.trim().startsWith("{"));
    return jsonForm ? jsonReceiptProblem(receipt) : receipt == null ? RECEIPT_MISSING : 0;
  }

  /** A receipt of the JSON form {"signature", "data"}: 0 when data is a JSON object text. */
  private static int jsonReceiptProblem(String receipt) {
    if (receipt == null) {
      return RECEIPT_MISSING;
    }
    JSONObject json = jsonObject(receipt);
    return json == null || jsonObject(text(json, "data")) == null ? RECEIPT_UNREADABLE : 0;
  }

  /** A Play receipt, answered like BankCheckReceipt for the first product it names. */
  private void paymentsGoogle(HttpExchange exchange, String text) throws IOException {
    JSONObject body = keepJson(exchange, "paymentsGoogle", text);
    if (body == null) {
      return;
    }
    JSONArray productParams = body.optJSONArray("productParams");
    JSONObject first = productParams == null ? null : productParams.optJSONObject(0);
    String sq = first == null ? null : text(first, "productId");
    if (sq == null) {
      answer(exchange, 400, error("No productParams[].productId"));
      return;
    }
    int problem = jsonReceiptProblem(text(body, "transactionReceipt"));
    answer(exchange, 200, checkReceipt(sq, body.opt("transactionId"), first, problem));
  }

  /**
   * The answer to a receipt: {"sq", "paymentAmount", "isTestPurchase": 1, "transactionId"} with
   * the transaction id and the product's price it was sent (a price that isn't a number or a
   * numeric text counts as 0), or {"error", "errorCode", "sq"} when the receipt is missing or
   * unreadable.
   */
  private static JSONObject checkReceipt(String sq, Object transactionId, JSONObject product, int receiptProblem) {
    if (sq == null) {
      sq = "";
    }
    if (receiptProblem != 0) {
      return Store.json("sq", sq, "error", receiptProblem == RECEIPT_MISSING ? "The receipt is missing" : "The receipt is unreadable",
          "errorCode", receiptProblem);
    }
    double amount = product == null ? 0 : product.optDouble("price", 0);
    return Store.json("sq", sq, "paymentAmount", Double.isFinite(amount) ? amount : 0, "isTestPurchase", 1,
        "transactionId", transactionId == null || transactionId == JSONObject.NULL ? null : String.valueOf(transactionId));
  }

  /** The products it was given whose ids are asked for, in the order asked. */
  private void mygamesProducts(HttpExchange exchange, String appId, String text) throws IOException {
    Map<String, List<String>> form = query(text);
    Map<String, Object> fields = new LinkedHashMap<>();
    for (Map.Entry<String, List<String>> field : form.entrySet()) {
      String name = field.getKey();
      if (name.endsWith("[]")) {
        fields.put(name.substring(0, name.length() - 2), new JSONArray(field.getValue()));
      } else {
        fields.put(name, field.getValue().get(0));
      }
    }
    keep("mygamesProducts", new JSONObject(fields));
    List<String> productIds = form.get("productIds[]");
    if (productIds == null) {
      answer(exchange, 400, error("No productIds[]"));
      return;
    }
    JSONArray found = new JSONArray();
    for (String productId : productIds) {
      JSONObject product = products.get(productId);
      if (product != null) {
        found.put(product);
      }
    }
    answer(exchange, 200, Store.json("response", Store.json("products", found, "windowTitle", "Store of " + appId)));
  }

  /** A code it was given: "OK"; another code: "INVALID"; no code: HTTP 400. */
  private void promoCode(HttpExchange exchange, String text) throws IOException {
    JSONObject body = keepJson(exchange, "promocode", text);
    if (body == null) {
      return;
    }
    String code = text(body, "promocode");
    if (code == null) {
      answer(exchange, 400, error("No promocode"));
      return;
    }
    answer(exchange, 200, Store.json("response", Store.json("status", promoCodes.contains(code) ? "OK" : "INVALID")));
  }

  /** A string field that is present and not empty, else null. */
  private static String text(JSONObject json, String key) {
    Object value = json.opt(key);
    if (value == null || value == JSONObject.NULL) {
      return null;
    }
    String text = String.valueOf(value);
    return text.isEmpty() ? null : text;
  }

  private static JSONObject jsonObject(String text) {
    if (text == null) {
      return null;
    }
    try {
      return new JSONObject(text);
    } catch (JSONException e) {
      return null;
    }
  }

  private static JSONObject error(String text) {
    return Store.json("error", text);
  }

  /** Fields of a query string or form body, in order; names may repeat ("productIds[]"). */
  private static Map<String, List<String>> query(String text) {
    Map<String, List<String>> fields = new LinkedHashMap<>();
    if (text == null) {
      return fields;
    }
    for (String pair : text.split("&")) {
      if (pair.isEmpty()) {
        continue;
      }
      int equals = pair.indexOf('=');
      String name = decode(equals < 0 ? pair : pair.substring(0, equals));
      String value = equals < 0 ? "" : decode(pair.substring(equals + 1));
      fields.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
    }
    return fields;
  }

  private static String first(Map<String, List<String>> fields, String name) {
    List<String> values = fields.get(name);
    return values == null ? null : values.get(0);
  }

  private static String decode(String text) {
    try {
      return URLDecoder.decode(text, StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      return text;
    }
  }

  private static String read(InputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int count; (count = in.read(buffer)) != -1; ) {
      bytes.write(buffer, 0, count);
    }
    return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
  }

  private static void answer(HttpExchange exchange, int code, JSONObject json) throws IOException {
    byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
