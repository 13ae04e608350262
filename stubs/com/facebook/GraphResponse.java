/*
 * Stand-in for the Facebook SDK's GraphResponse: the answer of one call of the InAppPurchaseLibrary
 * stand-in, a JSON object, a JSON array or an error.
 */
package com.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GraphResponse {
  private final JSONObject jsonObject;
  private final JSONArray jsonArray;
  private final FacebookRequestError error;

  public GraphResponse(JSONObject jsonObject, JSONArray jsonArray, FacebookRequestError error) {
    this.jsonObject = jsonObject;
    this.jsonArray = jsonArray;
    this.error = error;
  }

  public JSONObject getJSONObject() {
    return jsonObject;
  }

  public JSONArray getJSONArray() {
    return jsonArray;
  }

  public FacebookRequestError getError() {
    return error;
  }

  @Override
  public String toString() {
    Object body = error != null ? error : jsonObject != null ? jsonObject : jsonArray;
    return "{GraphResponse: " + body + "}";
  }
}
