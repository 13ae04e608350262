/*
 * Keeps pending transactions in memory, keyed by transaction id, and saves the whole set as an
 * encoded JSON array in transactions.dat under the pastboard path. A lookup loads the file only
 * when the map is empty. It returns a record only if the user id matches and the record is younger
 * than the TTL. Both public methods are synchronized. The encode key is rebuilt from keyBytes in
 * the same way on write and on read, so those two loops must stay identical.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TransactionRecordStore {
  /**
   * Six days, which is 518400 seconds.
   */
  public static final long CACHE_TTL_SECONDS = TimeUnit.DAYS.toSeconds(6);

  public final ConcurrentHashMap<String, PendingTransaction> transactions = new ConcurrentHashMap<>();

  public synchronized void saveTransaction(PendingTransaction transaction) {
    // Records without a transaction id are neither cached nor saved.
    if (MRGSStringUtils.isEmpty(transaction.transactionId)) {
      return;
    }
    transactions.put(transaction.transactionId, transaction);
    if (transactions.isEmpty()) {
      return;
    }
    // Every save rewrites the file with all records in the map, not only the new one.
    JSONArray transactionsJson = new JSONArray();
    for (PendingTransaction record : transactions.values()) {
      try {
        // A record that fails to serialize is logged and skipped, and the others are still
        // written.
        transactionsJson.put(record.toJson());
      } catch (JSONException e) {
        MRGSLog.error("MRGSBilling couldn't save transaction, cause: " + e);
      }
    }
    byte[] raw = transactionsJson.toString().getBytes(Charset.forName("utf-8"));
    StringBuilder s = new StringBuilder();
    // Entry i is XOR-ed with i + 39, so entry 0 uses 39 and entry 1 uses 40.
    for (int i = 0; i < keyBytes.length; ++i) {
      s.append((char) (keyBytes[i] ^ (i + 39)));
    }
    // getBytes() without an argument uses the platform default charset, on this side and in
    // readTransactions.
    byte[] encoded = MRGS.encode(raw, s.toString().getBytes());
    MRGSFileManager.writeFile(encoded, MRGSFileManager.getPastboardPath() + "transactions.dat");
  }

  public synchronized PendingTransaction getTransaction(String transactionId, String userId) {
    if (MRGSStringUtils.isEmpty(transactionId) || MRGSStringUtils.isEmpty(userId)) {
      return null;
    }
    if (transactions.isEmpty()) {
      // The file is read only while the map is empty; after any save or earlier load, lookups use
      // memory alone.
      transactions.putAll(readTransactions());
    }
    PendingTransaction transaction = transactions.get(transactionId);
    // A matching id with a different user id gives null.
    if (transaction != null && transaction.userId.equals(userId)) {
      // The age must be strictly below the TTL: an age of 518399 returns the record, but an age of
      // 518400 gives null.
      if ((MRGS.timeUnix() - transaction.timestamp) < CACHE_TTL_SECONDS) {
        return transaction;
      }
    }
    return null;
  }

  /**
   * Returns an empty map when the file is missing, can't be decoded, or isn't a JSON array.
   */
  private Map<String, PendingTransaction> readTransactions() {
    Map<String, PendingTransaction> map = new HashMap<>();
    byte[] encoded = MRGSFileManager.readFile(MRGSFileManager.getPastboardPath() + "transactions.dat");
    if (encoded != null) {
      StringBuilder s = new StringBuilder();
      for (int i = 0; i < keyBytes.length; ++i) {
        s.append((char) (keyBytes[i] ^ (i + 39)));
      }
      byte[] rawData = MRGS.decode(encoded, s.toString().getBytes());
      // A null from decode is only logged and leaves the map empty.
      if (rawData == null) {
        MRGSLog.d("MRGSBilling couldn't decode transactions");
      } else {
        try {
          JSONArray arr = new JSONArray(new String(rawData, Charset.forName("utf-8")));
          for (int i = 0; i < arr.length(); ++i) {
            // Each entry is parsed on its own, so one bad entry doesn't drop the rest. If two
            // entries share an id, the later one wins.
            try {
              JSONObject data = arr.getJSONObject(i);
              PendingTransaction record = new PendingTransaction(data);
              map.put(record.transactionId, record);
            } catch (Exception e) {
              MRGSLog.error("MRGSBilling couldn't parse transaction, cause: " + e);
            }
          }
        } catch (JSONException e) {
          MRGSLog.error("MRGSBilling couldn't read transactions, cause: " + e);
        }
      }
    }
    return map;
  }

  // Storage key, each entry XOR-ed with (index + 39); placeholder value.
  public static final int[] keyBytes = new int[]{
      0x00, 0x00, 0x00, 0x00
  };
}
