/*
 * Holds a purchase as a parsed JSON object with no field checks; equality, hashing and printing
 * all go through its serialized text.
 */
package games.my.mrgs.billing.internal;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonPurchase {

    public final JSONObject json;

    /**
     * Text that is not a JSON object makes this throw JSONException, which PurchaseResultReceiver
     * catches so that it drops the purchase.
     */
    public JsonPurchase(String jsonText) throws JSONException {
        this.json = new JSONObject(jsonText);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof JsonPurchase) {
            return TextUtils.equals(json.toString(), ((JsonPurchase) obj).json.toString());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return json.toString().hashCode();
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + json.toString();
    }

}
