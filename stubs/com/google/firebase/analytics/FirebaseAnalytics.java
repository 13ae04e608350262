/*
 * Stand-in for Firebase Analytics' FirebaseAnalytics: keeps the consent it is given and whether
 * collection is enabled, for a test to read. It sends nothing.
 */
package com.google.firebase.analytics;

import android.content.Context;

import java.util.EnumMap;
import java.util.Map;

public final class FirebaseAnalytics {
  public enum ConsentType { ANALYTICS_STORAGE, AD_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }

  public enum ConsentStatus { GRANTED, DENIED }

  private static FirebaseAnalytics instance;

  private final Map<ConsentType, ConsentStatus> consent = new EnumMap<>(ConsentType.class);
  /**
   * This starts false, unlike Firebase, where collection is on unless the app's manifest turns it
   * off.
   */
  private boolean analyticsCollectionEnabled;

  private FirebaseAnalytics() {
  }

  public static synchronized FirebaseAnalytics getInstance(Context context) {
    if (instance == null) {
      instance = new FirebaseAnalytics();
    }
    return instance;
  }

  /** Forgets the instance with its consent and collection setting. */
  public static synchronized void reset() {
    instance = null;
  }

  /** Sets the given types; types not in the map keep their consent. */
  public synchronized void setConsent(Map<ConsentType, ConsentStatus> consentSettings) {
    consent.putAll(consentSettings);
  }

  public synchronized Map<ConsentType, ConsentStatus> getConsent() {
    return new EnumMap<>(consent);
  }

  public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
    analyticsCollectionEnabled = enabled;
  }

  public synchronized boolean isAnalyticsCollectionEnabled() {
    return analyticsCollectionEnabled;
  }
}
