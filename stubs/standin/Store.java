/*
 * Stand-in, not a real store: the small store model that the billing SDK stand-ins in stubs/ share.
 * A catalogue that its caller fills, and purchases with token, order id, state and
 * acknowledged/consumed flags. Every purchase answers unpaid unless a test's own call pays it
 * (payNext); nothing else sets an outcome. The stand-ins also share how they write JSON (json) and
 * how they sign purchases (signature).
 */
package standin;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class Store {
  /** How the next purchase ends. */
  public enum Outcome { UNPAID, PAID, PENDING, FAILED }

  public static final class Product {
    public final String id;
    /** The store's own type name (for example "inapp", "subs", "CONSUMABLE"). */
    public final String type;
    public final String title;
    public final String description;
    public final long priceMicros;
    public final String currency;

    public Product(String id, String type, String title, String description, long priceMicros, String currency) {
      this.id = id;
      this.type = type;
      this.title = title;
      this.description = description;
      this.priceMicros = priceMicros;
      this.currency = currency;
    }

    /** The display price, for example "0.99 USD". */
    public String price() {
      return String.format(java.util.Locale.US, "%.2f %s", priceMicros / 1e6, currency);
    }
  }

  public static final class Purchase {
    public final Product product;
    public final String token = UUID.randomUUID().toString();
    public final String orderId = "order-" + UUID.randomUUID();
    public final long time = System.currentTimeMillis();
    public final String payload;
    public final Outcome state;
    public boolean acknowledged;
    public boolean consumed;
    /** When the store cancelled (refunded) the purchase; 0 while it stands. Only a test's own call sets it. */
    public long cancelTime;

    Purchase(Product product, String payload, Outcome state) {
      this.product = product;
      this.payload = payload;
      this.state = state;
    }
  }

  private static final Map<String, Store> STORES = new ConcurrentHashMap<>();

  private final Map<String, Product> products = new LinkedHashMap<>();
  private final List<Purchase> purchases = new ArrayList<>();
  private Outcome next = Outcome.UNPAID;

  /** The store of one stand-in SDK, by name ("google", "amazon", ...). */
  public static Store of(String name) {
    return STORES.computeIfAbsent(name, n -> new Store());
  }

  /** Forgets every store: a new catalogue, no purchases. */
  public static void resetAll() {
    STORES.clear();
  }

  /** Runs the answer later on the main thread, as a store SDK answers its listeners. */
  public static void later(Runnable answer) {
    new Handler(Looper.getMainLooper()).post(answer);
  }

  /** A JSON object of the keys and values in turn; a null value leaves its key out. */
  public static JSONObject json(Object... keysAndValues) {
    JSONObject json = new JSONObject();
    try {
      for (int i = 0; i < keysAndValues.length; i += 2) {
        json.put((String) keysAndValues[i], keysAndValues[i + 1]);
      }
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    return json;
  }

  /** The stand-in stores have no signing key: a signature is the Base64 SHA-256 digest of the text. */
  public static String signature(String text) {
    try {
      return Base64.getEncoder().encodeToString(
          MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  public synchronized Store add(Product product) {
    products.put(product.id, product);
    return this;
  }

  public synchronized Product product(String id) {
    return products.get(id);
  }

  public synchronized List<Product> products() {
    return new ArrayList<>(products.values());
  }

  /** A test's own call: the next purchase ends with this outcome instead of unpaid. */
  public synchronized void payNext(Outcome outcome) {
    next = outcome;
  }

  /**
   * A purchase of the product: ends with the outcome a test set for it, else unpaid. Paid and
   * pending purchases are kept; an unknown product gives null.
   */
  public synchronized Purchase buy(String productId, String payload) {
    Product product = products.get(productId);
    Outcome outcome = next;
    next = Outcome.UNPAID;
    if (product == null) {
      return null;
    }
    Purchase purchase = new Purchase(product, payload, outcome);
    if (outcome == Outcome.PAID || outcome == Outcome.PENDING) {
      purchases.add(purchase);
    }
    return purchase;
  }

  /** Paid and pending purchases that are not consumed. */
  public synchronized List<Purchase> owned() {
    List<Purchase> result = new ArrayList<>();
    for (Purchase purchase : purchases) {
      if (!purchase.consumed) {
        result.add(purchase);
      }
    }
    return result;
  }

  public synchronized Purchase find(String token) {
    for (Purchase purchase : purchases) {
      if (purchase.token.equals(token) || purchase.orderId.equals(token)) {
        return purchase;
      }
    }
    return null;
  }

  /** Consumes the purchase; false when the store doesn't own it. */
  public synchronized boolean consume(String token) {
    Purchase purchase = find(token);
    if (purchase == null || purchase.consumed) {
      return false;
    }
    purchase.consumed = true;
    return true;
  }

  public synchronized boolean acknowledge(String token) {
    Purchase purchase = find(token);
    if (purchase == null) {
      return false;
    }
    purchase.acknowledged = true;
    return true;
  }
}
