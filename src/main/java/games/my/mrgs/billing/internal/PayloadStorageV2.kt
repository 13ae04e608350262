/*
 * Keeps per-product payload records in an encoded developerPayload.dat file under the pasteboard
 * path. The map is read from disk once, on first access, and every change rewrites the whole file.
 * On disk, the outer JSON object maps each product id to a string that holds that record's own
 * JSON. Public accessors are synchronized on the instance, so the in-memory map and file writes
 * stay in step.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.MRGSDefine
import games.my.mrgs.utils.MRGSFileManager
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class PayloadStorageV2 {
  companion object {

    /**
     * Returns an empty map when the file is missing or empty, fails to decode, or is not valid
     * JSON; it does not throw in these cases.
     */
    internal fun readPayloads(): MutableMap<String, PayloadRecord> {
      val data = MRGSFileManager.readFile(MRGSFileManager.getPastboardPath() + "developerPayload.dat") ?: return mutableMapOf()
      if (data.isEmpty()) {
        return mutableMapOf()
      }

      // Decoding data
      // This must be the same key save() uses, or existing files can no longer be read.
      val decryptionKey = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).toByteArray()

      val decoded = MRGS.decode(data, decryptionKey)
      if (decoded == null || decoded.isEmpty()) {
        MRGSLog.error("MRGSBank couldn't decode payload")
        return mutableMapOf()
      }

      val payloadString = String(decoded)
      val jsonObject: JSONObject
      try {
        jsonObject = JSONObject(payloadString)
      } catch (e: Exception) {
        MRGSLog.error("MRGSBank couldn't create a json object", e)
        return mutableMapOf()
      }

      val payloads: MutableMap<String, PayloadRecord> = mutableMapOf()
      val keys: Iterator<String> = jsonObject.keys()
      while (keys.hasNext()) {
        val skuKey: String = keys.next()
        try {
          // Each value is a JSON string rather than a nested object, because save stores
          // jsonPayload.toString(). A record that fails to parse is logged and skipped, and the
          // other records are still loaded.
          val recordString = jsonObject.getString(skuKey)
          val payload = PayloadRecord(JSONObject(recordString))
          payloads[skuKey] = payload
        } catch (e: Exception) {
          MRGSLog.error("MRGSBank couldn't read a record", e)
        }
      }
      return payloads
    }
  }

  @Synchronized
  fun getUserId(productId: String, defaultUserId: String?): String? {
    // Falls back to defaultUserId both when the product has no record and when the stored userId
    // is null.
    return payloads[productId]?.userId ?: defaultUserId
  }

  @Synchronized
  fun getDeveloperPayload(productId: String): String {
    // Returns an empty string, never null, when nothing is stored.
    return payloads[productId]?.developerPayload ?: ""
  }

  @Synchronized
  fun getPromoCode(productId: String): String? {
    return payloads[productId]?.promoCode
  }

  @Synchronized
  fun savePayload(productId: String, userId: String, developerPayload: String?, promoCode: String?) {
    // All three fields are overwritten, so passing a null promoCode clears a promo code that was
    // saved earlier for that product.
    val payloadRecord = payloads.getOrPut(productId, { PayloadRecord() })
    payloadRecord.userId = userId
    payloadRecord.developerPayload = developerPayload
    payloadRecord.promoCode = promoCode
    save()
  }

  @Synchronized
  fun removePayload(productId: String) {
    // The file is rewritten only if a record was actually removed.
    if (payloads.remove(productId) != null) {
      save()
    }
  }

  /**
   * Loaded once per instance; later changes to the file made outside this instance are not seen.
   */
  private val payloads: MutableMap<String, PayloadRecord> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    return@lazy ConcurrentHashMap(readPayloads())
  }

  private fun save() {
    val jsonObject = JSONObject()
    for (kv in payloads) {
      val payload = kv.value
      val jsonPayload = JSONObject()

      // putOpt leaves out null values, so a null field is absent from the file and reads back as
      // null.
      jsonPayload.putOpt("developerPayload", payload.developerPayload)
      jsonPayload.putOpt("promo_code", payload.promoCode)
      jsonPayload.putOpt("userId", payload.userId)

      jsonObject.putOpt(kv.key, jsonPayload.toString())
    }

    val data: ByteArray = jsonObject.toString().toByteArray()
    val encryptionKey: ByteArray = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).toByteArray()
    val payloadData = MRGS.encode(data, encryptionKey)
    // Called only from synchronized methods, so no other change to the map can happen on this
    // instance while it is serialized.
    MRGSFileManager.writeFile(payloadData, MRGSFileManager.getPastboardPath() + "developerPayload.dat")
  }
}
