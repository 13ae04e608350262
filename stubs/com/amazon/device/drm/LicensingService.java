/*
 * Stand-in for the Amazon DRM LicensingService: a licence check that always refuses. It answers
 * every verifyLicense later, on the main thread, with a not-licensed status; nothing passes it.
 */
package com.amazon.device.drm;

import android.content.Context;

import com.amazon.device.drm.model.AppstoreSDKModes;
import com.amazon.device.drm.model.LicenseResponse;

import standin.Store;

public final class LicensingService {
  private LicensingService() {}

  public static void verifyLicense(Context context, LicensingListener listener) {
    // Never contacts the Amazon Appstore as the real service does; context is unused.
    Store.later(() -> listener.onLicenseCommandResponse(
        new LicenseResponse(LicenseResponse.RequestStatus.NOT_LICENSED)));
  }

  /** The stand-in store is a test store, so its SDK runs in sandbox mode. */
  public static String getAppstoreSDKMode() {
    return AppstoreSDKModes.SANDBOX.name();
  }
}
