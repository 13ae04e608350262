/*
 * Holds a transaction id, user id, timestamp and validation result, and round-trips them through
 * JSON using the same four keys in toJson and the JSON constructor. The first constructor stamps
 * the current unix time from MRGS, while the JSON one restores the saved timestamp. Equality uses
 * only transactionId and userId, so two records differing only in timestamp or validation result
 * are equal.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.MRGS

import org.json.JSONException
import org.json.JSONObject

class PendingTransaction {

    @JvmField val transactionId: String
    @JvmField val userId: String
    @JvmField val timestamp: Long
    val validationResult: JSONObject

    constructor(transactionId: String, userId: String, validationResult: JSONObject) {
        timestamp = MRGS.timeUnix()
        this.transactionId = transactionId
        this.userId = userId
        this.validationResult = validationResult
    }

    /**
     * Throws JSONException if any of the four keys is missing or has the wrong type, because it
     * uses the get variants.
     */
    constructor(json: JSONObject) {
        this.transactionId = json.getString("transactionId")
        this.userId = json.getString("userId")
        this.timestamp = json.getLong("timestamp")
        this.validationResult = json.getJSONObject("validationResult")
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("transactionId", transactionId)
        json.put("userId", userId)
        json.put("timestamp", timestamp)
        json.put("validationResult", validationResult)
        return json
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other != null && PendingTransaction::class.java == other.javaClass
                && transactionId == (other as PendingTransaction).transactionId
                && userId == other.userId
    }

    /**
     * Hashes the same two fields that equals compares.
     */
    override fun hashCode(): Int {
        var result = transactionId.hashCode()
        result = 31 * result + userId.hashCode()
        return result
    }
}
