/*
 * Picks a push service backend at runtime by building one of two ServiceManager implementations
 * through reflection, so either module only needs to be present on the classpath. The policy
 * decides which backend is tried first, and the other serves as a fallback. A null result means
 * neither could be built.
 */
package re.notifica.service;

import android.content.Context;

import re.notifica.util.Log;

public class ServiceManagerFactory {
    private static final String TAG = ServiceManagerFactory.class.getSimpleName();

    private static final String GMS_MANAGER = "re.notifica.service.gms.ServiceManagerImpl";
    private static final String HMS_MANAGER = "re.notifica.service.hms.ServiceManagerImpl";

    /**
     * Uses the shared default policy, which tries Google Play Services first.
     */
    public static ServiceManager createServiceManager(Context context) {
        return createServiceManager(context, ServiceManagerPolicy.DEFAULT);
    }

    public static ServiceManager createServiceManager(Context context, ServiceManagerPolicy policy) {
        ServiceManager manager;

        // Only PREFER_HMS selects the HMS-first order; any other preference value, including
        // PREFER_GMS, takes the Google-first branch. A null policy throws NullPointerException
        // here.
        if (policy.getPreference() == ServiceManagerPolicy.PREFER_HMS) {
            manager = tryCreateHmsManager(context);

            // If we failed to create the HMS ServiceManager try Google Play Services.
            if (manager == null) {
                Log.w(TAG, "HMS not found, trying Google Play Services");
                manager = tryCreateGmsManager(context);
            }
        } else {
            // Prefer Google Play Services.
            manager = tryCreateGmsManager(context);

            // If we failed to create the Google Play Services ServiceManager try the HMS.
            if (manager == null) {
                Log.w(TAG, "Google Play Services not found, trying HMS");
                manager = tryCreateHmsManager(context);
            }
        }

        if (manager == null) {
            Log.w(TAG, "no HMS or Google Play Services found");
        }

        return manager;
    }

    private static ServiceManager tryCreateGmsManager(Context context) {
        // Catching Throwable covers a missing class or missing dependencies (errors, not
        // exceptions) as well as failures inside the constructor, and turns each into a null
        // return so the caller can try the other backend.
        try {
            ServiceManager manager = (ServiceManager) Class.forName(GMS_MANAGER)
                    .getConstructor(Context.class).newInstance(context);

            Log.d(TAG, String.format("Created %s", GMS_MANAGER));
            return manager;
        } catch (Throwable e) {
            Log.d(TAG, "Unable to create Google Play Service Manager", e);
            return null;
        }
    }

    private static ServiceManager tryCreateHmsManager(Context context) {
        try {
            ServiceManager manager = (ServiceManager) Class.forName(HMS_MANAGER)
                    .getConstructor(Context.class).newInstance(context);

            Log.d(TAG, String.format("Created %s", HMS_MANAGER));
            return manager;
        } catch (Throwable e) {
            Log.d(TAG, "Unable to create HMS Service Manager", e);
            return null;
        }
    }
}
