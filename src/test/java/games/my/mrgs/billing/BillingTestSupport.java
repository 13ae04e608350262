/*
 * Base of the billing tests, run under Robolectric. Before each test it clears every Store and
 * starts a fresh StandInServer, and after each test it closes the server. Tests call start to
 * launch MRGService the way an app does and receive MRGSBilling with the shared RecordingDelegate
 * set. They then use await, or the delegate's await, to step the main looper until background
 * answers arrive. JUnit makes a new instance per test, so each test gets its own delegate records.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.MRGSUsers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import standin.Store;

/**
 * Starts the stand-in server and then the service for a platform, as an app does, and records the
 * delegate's callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BillingTestSupport {
  protected StandInServer server;
  protected final RecordingDelegate delegate = new RecordingDelegate();
  protected Application app;

  @Before
  public void startServer() {
    // JUnit runs a superclass @Before before a subclass one, so catalogues that subclasses fill
    // afterwards survive this reset.
    Store.resetAll();
    server = StandInServer.start();
    app = RuntimeEnvironment.getApplication();
  }

  @After
  public void stopServer() {
    server.close();
  }

  protected MRGSBilling start(MRGSPlatform platform) {
    // Every platform except Samsung passes null Samsung params.
    return start(platform, null);
  }

  /** The app's start: the service with this platform and the stand-in server, user "user-1". */
  protected MRGSBilling start(MRGSPlatform platform, MRGSSamsungBillingParams samsungParams) {
    MRGServiceParams params = new MRGServiceParams("app-1", "secret-1", platform);
    // Pointing the service at the server's base URL lets tests read the sent bodies back through
    // received.
    params.setServerUrl(server.baseUrl());
    params.setSamsungParams(samsungParams);
    MRGService.start(app, params);
    // The user id is set after the start, and tests that clear it later expect purchases to fail.
    MRGSUsers.getInstance().setCurrentUserId("user-1");
    MRGSBilling billing = MRGSBilling.getInstance();
    // The delegate is set again on every start, since start may run several times in one test.
    billing.setDelegate(delegate);
    // Runs what the start posted to the main looper before the test goes on.
    idle();
    return billing;
  }

  /** A products request of these ids, all consumable. */
  protected static MRGSBillingEntities.MRGSBankProductsRequest request(String... skus) {
    MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
    for (String sku : skus) {
      // Every id is requested with the type 'cons', whatever the store calls it.
      request.add(sku, "cons");
    }
    return request;
  }

  /** An activity of the app, created, started and resumed: the service's current activity. */
  protected Activity startActivity() {
    return Robolectric.buildActivity(Activity.class).setup().get();
  }

  /** Runs what is posted to the main thread. */
  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main thread until the condition holds, while background work goes on; fails after 10 s. */
  public static void await(BooleanSupplier condition) {
    // The deadline is 10 000 ms after the first call. Each round runs the main looper, checks the
    // condition, and then sleeps 5 ms so background threads can progress.
    long end = System.currentTimeMillis() + 10_000;
    while (true) {
      idle();
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        // fail throws AssertionError, so the loop never runs past the deadline.
        fail("Timed out");
      }
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        // An interrupt becomes a test failure rather than being ignored.
        throw new AssertionError(e);
      }
    }
  }

  /** Keeps each callback's name in order and its last argument. */
  public static final class RecordingDelegate implements MRGSBillingDelegate {
    public final List<String> calls = new CopyOnWriteArrayList<>();
    private final Map<String, Object> last = new ConcurrentHashMap<>();

    private void record(String name, Object argument) {
      // A null argument, as from onTransactionsRestoreCompleted, is stored as the name itself.
      // ConcurrentHashMap rejects null values, and await relies on containsKey.
      last.put(name, argument == null ? name : argument);
      // The argument is stored before the name is appended, so a test that sees the name in calls
      // also finds its argument.
      calls.add(name);
    }

    /** How many times the callback came. */
    public long count(String name) {
      return calls.stream().filter(name::equals).count();
    }

    /** Waits for the callback and gives its argument. */
    @SuppressWarnings("unchecked")
    public <T> T await(String name) {
      // Returns at once if the callback ever came, and only the last argument is kept. Tests that
      // expect a second callback therefore wait on count first.
      BillingTestSupport.await(() -> last.containsKey(name));
      // The unchecked cast trusts the caller's target type; a wrong type surfaces as
      // ClassCastException where the value is used.
      return (T) last.get(name);
    }

    @Override
    public void onReceiveProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse response) {
      record("onReceiveProductsResponse", response);
    }

    @Override
    public void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse response) {
      record("onReceiveProductsError", response);
    }

    @Override
    public void onReceiveSuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
      record("onReceiveSuccessfulPurchase", result);
    }

    @Override
    public void onReceiveFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
      record("onReceiveFailedPurchase", result);
    }

    @Override
    public void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
      record("onReceiveCancelledPurchase", result);
    }

    @Override
    public void onReceivePendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
      record("onReceivePendingPurchase", result);
    }

    @Override
    public void onTransactionsRestoreCompleted() {
      record("onTransactionsRestoreCompleted", null);
    }
  }
}
