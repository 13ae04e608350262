/*
 * Checks that MRGSDidomi turns the Didomi vendors a user enables into Firebase Analytics consent.
 * Each test starts the service, starts MRGSDidomi with its setting on or off, changes the enabled
 * vendors, and reads the consent map and collection flag back from Firebase.
 */
package games.my.mrgs.didomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus;
import com.google.firebase.analytics.FirebaseAnalytics.ConsentType;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.billing.BillingTestSupport;

import io.didomi.sdk.Didomi;

import java.util.EnumMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class MRGSDidomiTest extends BillingTestSupport {
  private static final ConsentStatus GRANTED = ConsentStatus.GRANTED;
  private static final ConsentStatus DENIED = ConsentStatus.DENIED;

  @Before
  public void resetConsent() {
    // Both SDKs are reached through getInstance, so they are reset here and each test starts from
    // no vendors and no consent.
    Didomi.reset();
    FirebaseAnalytics.reset();
  }

  private FirebaseAnalytics firebase() {
    return FirebaseAnalytics.getInstance(app);
  }

  /**
   * In the expected map, analytics storage takes the analytics status, and the three ad types all
   * share the ads status.
   */
  private static Map<ConsentType, ConsentStatus> consent(ConsentStatus analytics, ConsentStatus ads) {
    Map<ConsentType, ConsentStatus> consent = new EnumMap<>(ConsentType.class);
    consent.put(ConsentType.ANALYTICS_STORAGE, analytics);
    consent.put(ConsentType.AD_STORAGE, ads);
    consent.put(ConsentType.AD_USER_DATA, ads);
    consent.put(ConsentType.AD_PERSONALIZATION, ads);
    return consent;
  }

  @Test
  public void consentOfTheGoogleVendorsGrantsFirebaseEverything() {
    start(MRGSPlatform.UNKNOWN);
    MRGSDidomi.start(true);
    Didomi.getInstance().setEnabledVendors("google", "c:googleana-4TXnJigR");
    assertEquals(consent(GRANTED, GRANTED), firebase().getConsent());
    assertTrue(firebase().isAnalyticsCollectionEnabled());
  }

  @Test
  public void analyticsFollowsItsVendorAndAdsFollowGoogle() {
    start(MRGSPlatform.UNKNOWN);
    MRGSDidomi.start(true);
    // The google vendor alone sets the three ad types, and c:googleana-4TXnJigR alone sets
    // analytics storage. Each change of vendors reaches Firebase again, and with no vendor enabled
    // all four are denied.
    Didomi.getInstance().setEnabledVendors("google");
    assertEquals(consent(DENIED, GRANTED), firebase().getConsent());
    Didomi.getInstance().setEnabledVendors("c:googleana-4TXnJigR");
    assertEquals(consent(GRANTED, DENIED), firebase().getConsent());
    Didomi.getInstance().setEnabledVendors();
    assertEquals(consent(DENIED, DENIED), firebase().getConsent());
  }

  @Test
  public void withTheSettingOffNothingReachesFirebase() {
    start(MRGSPlatform.UNKNOWN);
    // With the setting off, enabling both vendors leaves Firebase's consent map empty and
    // collection off.
    MRGSDidomi.start(false);
    Didomi.getInstance().setEnabledVendors("google", "c:googleana-4TXnJigR");
    assertTrue(firebase().getConsent().isEmpty());
    assertFalse(firebase().isAnalyticsCollectionEnabled());
    // The status is still reported; the analytics module is absent, and that is logged.
    assertTrue(ShadowLog.getLogsForTag("MRGSDidomi").stream().anyMatch(log -> log.msg.equals("Couldn't call MRGSAnalytics")));
  }
}
