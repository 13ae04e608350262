/* Stand-in for the Amazon DRM licence listener: receives the stand-in LicensingService's answer. */
package com.amazon.device.drm;

import com.amazon.device.drm.model.LicenseResponse;

public interface LicensingListener {
  void onLicenseCommandResponse(LicenseResponse response);
}
