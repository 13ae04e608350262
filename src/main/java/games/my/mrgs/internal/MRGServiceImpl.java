/*
 * Holds the service state that startService sets, and tracks activities through the Application's
 * lifecycle callbacks. Until startService runs, getHost is null and isInitialized is false.
 * startService stores the application context, the params and a host built from the server URL,
 * registers the callbacks once per Application, then installs billing. The callbacks keep a weak
 * reference to the latest created, started or resumed activity. They also keep a count of started
 * minus stopped activities, which decides isAppActive, and each start also calls the billing
 * wrapper's onStart.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.billing.BillingWrapper;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingDelegate;
import games.my.mrgs.billing.UninitializedBilling;
import games.my.mrgs.billing.internal.BillingFactory;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.optional.Optional;

import java.lang.ref.WeakReference;

/**
 * The service's state: context, params and host from the start, and the app's activities, tracked
 * through the lifecycle callbacks of its Application.
 */
public final class MRGServiceImpl extends MRGService implements Application.ActivityLifecycleCallbacks {
    private volatile Context appContext;
    private volatile MRGServiceParams params;
    private volatile MRGSHost host;
    private volatile WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private volatile int startedActivities;
    private Application application;

    public MRGServiceImpl() {}

    /**
     * Called by MRGService.start: stores the params, registers for the activities of the app and
     * installs the platform's billing backend.
     */
    public void startService(Context context, MRGServiceParams params) {
        // Falls back to the given context when it has no application context.
        Context applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.appContext = applicationContext;
        this.params = params;
        this.host = new MRGSHost(params.getServerUrl());
        if (context instanceof Activity) {
            currentActivity = new WeakReference<>((Activity) context);
        }
        // Registering only when the Application changes keeps a repeated start from adding a
        // second callback, which would double-count started activities.
        if (applicationContext instanceof Application && applicationContext != application) {
            if (application != null) {
                application.unregisterActivityLifecycleCallbacks(this);
            }
            application = (Application) applicationContext;
            // The count restarts at zero because activities started before registration were never
            // seen. For example, starting from a running activity leaves isAppActive false until
            // the next onActivityStarted.
            startedActivities = 0;
            // Tracks this context when it is an Activity and clears the reference otherwise.
            currentActivity = new WeakReference<>(context instanceof Activity ? (Activity) context : null);
            application.registerActivityLifecycleCallbacks(this);
        }
        startBilling(params);
    }

    /**
     * Creates the backend of the platform and makes it the base of MRGSBilling.getInstance(). A
     * delegate set before the start is handed to it. When the backend can't be created, billing
     * stays uninitialized.
     */
    private static void startBilling(MRGServiceParams params) {
        BillingWrapper wrapper = (BillingWrapper) MRGSBilling.getInstance();
        MRGSBilling previous = wrapper.getBase();
        MRGSBilling base;
        try {
            base = BillingFactory.INSTANCE.create(params, params.getSamsungParams());
        } catch (Throwable e) {
            // AmazonBilling throws ClassNotFoundException without the Amazon SDK, SamsungBilling
            // throws without its params.
            MRGSLog.error("MRGService couldn't start the billing of " + params.getPlatform(), e);
            // A failed create keeps an existing UninitializedBilling, so the delegate stored in it
            // survives until a later start.
            base = previous instanceof UninitializedBilling ? previous : new UninitializedBilling();
        }
        wrapper.setBase(base);
        // The delegate moves only when a real backend replaces an UninitializedBilling. If
        // creation failed, base equals previous and nothing moves.
        if (base != previous && previous instanceof UninitializedBilling) {
            Optional<MRGSBillingDelegate> delegate = ((UninitializedBilling) previous).delegate;
            if (delegate != null && delegate.isPresent()) {
                wrapper.setDelegate(delegate.get());
            }
        }
        // Runs on whichever base was installed, UninitializedBilling included.
        wrapper.startConnection();
    }

    public Context getApplicationContext() {
        return appContext;
    }

    /**
     * The server's URLs; null before the start.
     */
    public MRGSHost getHost() {
        return host;
    }

    public String getAppsFlyerId() {
        return DeviceUtils.getAppsFlyerId();
    }

    @Override
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    @Override
    public boolean isInitialized() {
        return params != null;
    }

    @Override
    public boolean isAppActive() {
        return startedActivities > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        startedActivities++;
        ((BillingWrapper) MRGSBilling.getInstance()).onStart();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going below zero when an activity that started before
        // registration stops afterwards.
        if (startedActivities > 0) {
            startedActivities--;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared only when the destroyed activity is the tracked one; destroying any other
        // activity leaves the reference as it is.
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }
}
