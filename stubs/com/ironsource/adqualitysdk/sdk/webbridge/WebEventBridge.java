/*
 * Stand-in for the ad quality SDK's WebEventBridge: takes the events that its handlers
 * (WebEventBridge$15) deliver. The SDK hands them to its ad tracking; the stand-in only logs the
 * event's name (its encoded parts are hidden in this project) and flags.
 */
package com.ironsource.adqualitysdk.sdk.webbridge;

import android.util.Log;

import java.util.List;

public class WebEventBridge {
  public void deliver(String eventName, boolean flag, boolean other, List<?> arguments) {
    Log.d("WebEventBridge", "event " + eventName + " (" + flag + ", " + other + ") with " + arguments.size() + " arguments");
  }
}
