/* Stand-in for the Amazon DRM AppstoreSDKModes: the mode the stand-in store's SDK runs in. */
package com.amazon.device.drm.model;

public enum AppstoreSDKModes { SANDBOX }
