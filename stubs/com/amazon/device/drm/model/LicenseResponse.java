/* Stand-in for the Amazon DRM licence response: the stand-in's licence check only ever refuses. */
package com.amazon.device.drm.model;

public final class LicenseResponse {
  /**
   * Only NOT_LICENSED here; the Amazon SDK also has LICENSED.
   */
  public enum RequestStatus { NOT_LICENSED }

  private final RequestStatus requestStatus;

  public LicenseResponse(RequestStatus requestStatus) {
    this.requestStatus = requestStatus;
  }

  @Override
  public String toString() {
    return "LicenseResponse{requestStatus=" + requestStatus + "}";
  }
}
