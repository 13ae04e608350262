/* Stand-in for the HMS Status: an answer code and message, and the store screen that resolves it, if any. */
package com.huawei.hms.support.api.client;

import android.app.PendingIntent;
import android.content.Intent;

/**
 * There is no startResolutionForResult, which the HMS Status has; callers start
 * getResolutionIntent themselves.
 */
public final class Status {
  private final int statusCode;
  private final String statusMessage;
  private final Intent resolutionIntent;

  public Status(int statusCode, String statusMessage, Intent resolutionIntent) {
    this.statusCode = statusCode;
    this.statusMessage = statusMessage;
    this.resolutionIntent = resolutionIntent;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public String getStatusMessage() {
    return statusMessage;
  }

  public Intent getResolutionIntent() {
    return resolutionIntent;
  }

  /** The stand-in resolves through getResolutionIntent only, never through a PendingIntent. */
  public PendingIntent getResolution() {
    return null;
  }

  public boolean hasResolution() {
    return resolutionIntent != null;
  }
}
