/*
 * Holds the user id, developer payload and promo code stored for one product; the JSON constructor
 * fills only the keys present and leaves the rest null.
 */
package games.my.mrgs.billing.internal

import org.json.JSONObject

internal data class PayloadRecord(var userId: String? = null, var developerPayload: String? = null, var promoCode: String? = null) {

  constructor(json: JSONObject) : this() {
    if (json.has("developerPayload")) {
      this.developerPayload = json.optString("developerPayload")
    }

    // This key is snake_case, unlike the other two, and matches what PayloadStorageV2.save writes.
    if (json.has("promo_code")) {
      this.promoCode = json.optString("promo_code")
    }

    if (json.has("userId")) {
      this.userId = json.optString("userId")
    }
  }
}
