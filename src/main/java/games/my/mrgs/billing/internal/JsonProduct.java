/*
 * Wraps a parsed product JSON object, rejecting text that lacks a productId, and bases equality
 * and hashing on the serialized JSON text.
 */
package games.my.mrgs.billing.internal;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonProduct {

    public final JSONObject json;

    public JsonProduct(String jsonText) throws JSONException {
        this.json = new JSONObject(jsonText);
        // The key here is productId; malformed text has already thrown JSONException during
        // parsing before this check runs.
        if (TextUtils.isEmpty(json.optString("productId"))) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof JsonProduct) {
            return TextUtils.equals(json.toString(), ((JsonProduct) obj).json.toString());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return json.toString().hashCode();
    }

    @Override
    public String toString() {
        return "Product: " + json.toString();
    }
}
