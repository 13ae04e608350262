/*
 * Stand-in for the ad quality SDK's JsEventHandler: the handler of the events of a web page that
 * the SDK's web bridge hands on; its subclasses (WebEventBridge$15) say what each one sends.
 */
package com.ironsource.adqualitysdk.sdk.webbridge;

import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;

public abstract class JsEventHandler {
  public abstract void handleEvent(JSONObject event, Object webView, Object view);

  public abstract void handleEventWithArg(JSONObject event, Object webView, Object other, Object view);

  public abstract void handleResult(JSONObject event, Object webView, Object view);

  public abstract void handleError(JSONObject event, Object webView, Object view);

  public abstract void handleCancel(JSONObject event, Object webView, Object view);

  public abstract void handleCancelWithArg(JSONObject event, Object webView, Object other, Object view);

  public abstract void handleClose(JSONObject event, Object webView, Object view);

  public abstract void handleCloseWithArg(JSONObject event, Object webView, Object other, Object view);

  public abstract void sendEvent(JSONObject event, WebView webView, View view);

  public abstract void sendEventWithArg(JSONObject event, WebView webView, Object other, View view);

  public abstract void sendResult(JSONObject event, WebView webView, View view);

  public abstract void sendResultWithArg(JSONObject event, WebView webView, Object other, View view);

  public abstract void sendError(JSONObject event, WebView webView, View view);

  public abstract void sendErrorWithArg(JSONObject event, WebView webView, Object other, View view);

  public abstract void sendClose(JSONObject event, WebView webView, View view);

  public abstract void sendAck(JSONObject event, WebView webView, View view);
}
