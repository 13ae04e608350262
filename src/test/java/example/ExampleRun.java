/*
 * JUnit test that runs ExampleActivity under Robolectric against a StandInServer. It pumps the
 * main looper until the activity reports finished or 15 seconds pass. Each pass starts any
 * activity the current one launched. It answers each startActivityForResult with RESULT_OK and
 * echoes the request intent back as the result data.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

/**
 * Runs the example app under Robolectric, the host here, with the stand-in server:
 * mvn -q test -Dtest=ExampleRun -Dplatform=huawei -Dproducts=coins,gems
 * Robolectric plays the device: it opens the activities that the library starts and hands the
 * stand-in store screens' answers back to them.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
  @Test
  public void run() throws Exception {
    // The property "huawei" becomes HUAWEI, and "facebook-cloud" becomes FACEBOOK_CLOUD, matching
    // the MRGSPlatform names. Only GOOGLE is renamed, to ANDROID.
    String platform = System.getProperty("platform", "google").toUpperCase(Locale.ROOT).replace('-', '_');
    // try-with-resources closes the server after the loop, whether the run finished or timed out.
    try (StandInServer server = StandInServer.start()) {
      Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
          .putExtra("platform", platform.equals("GOOGLE") ? "ANDROID" : platform)
          .putExtra("products", System.getProperty("products", "coins,gems"))
          .putExtra("server", server.baseUrl());
      Activity current = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
      long end = System.currentTimeMillis() + 15_000;
      while (!ExampleActivity.finished && System.currentTimeMillis() < end) {
        // Idling runs everything posted to the main looper, such as the work
        // MRGSThreadUtil.runOnUiThread posts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(current).getNextStartedActivity();
        if (started != null && started.getComponent() != null) {
          current = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
              .asSubclass(Activity.class), started).setup().get();
        }
        ShadowActivity.IntentForResult screen = shadowOf(current).getNextStartedActivityForResult();
        if (screen != null) {
          shadowOf(current).receiveResult(screen.intent, Activity.RESULT_OK, screen.intent);
        }
        // The short sleep lets background threads, such as HTTP calls, progress between looper
        // passes. A timeout ends the loop without failing the test.
        Thread.sleep(10);
      }
    }
  }
}
