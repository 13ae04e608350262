/*
 * The public entry point. start records the app id and secret in MRGSApplication, then hands the
 * context and params to one lazily created MRGServiceImpl, which getInstance and getAppContext
 * also reach. Until start runs, getAppContext returns null.
 */
package games.my.mrgs;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.utils.Preconditions;

/**
 * The service the app starts once: it holds the app's context and params, tracks the current
 * activity and sets the billing going.
 */
public abstract class MRGService {
    /**
     * Volatile, which the double-checked locking in getInstance needs so that other threads see a
     * fully built object.
     */
    private static volatile MRGServiceImpl instance;

    protected MRGService() {}

    /**
     * Starts the service: stores the params, tracks the app's activities and starts the billing of
     * the params' platform. A second start replaces the params and the billing backend.
     */
    public static void start(Context context, MRGServiceParams params) {
        Preconditions.checkNotNull(context, "Context cannot be null.");
        Preconditions.checkNotNull(params, "MRGServiceParams cannot be null.");
        // This runs before the implementation starts, so MRGSApplication.getInstance() already
        // returns the new id and secret while startService runs.
        MRGSApplication.setInstance(new MRGSApplication(params.getAppId(), params.getAppSecret()));
        ((MRGServiceImpl) getInstance()).startService(context, params);
    }

    public static MRGService getInstance() {
        // The volatile field is read once into a local, so the fast path needs no lock.
        MRGServiceImpl current = instance;
        if (current == null) {
            synchronized (MRGService.class) {
                // The field is checked again under the lock, so two threads racing here still
                // create only one instance.
                current = instance;
                if (current == null) {
                    instance = current = new MRGServiceImpl();
                }
            }
        }
        return current;
    }

    /**
     * The application context; null before the start.
     */
    public static Context getAppContext() {
        // getInstance creates the implementation if it is missing, so this call does not fail for
        // lack of an instance; the context itself stays null until start.
        return ((MRGServiceImpl) getInstance()).getApplicationContext();
    }

    /**
     * The activity started last and not yet destroyed, or null.
     */
    public abstract Activity getCurrentActivity();

    public abstract boolean isInitialized();

    /**
     * True while at least one of the app's activities is started.
     */
    public abstract boolean isAppActive();
}
