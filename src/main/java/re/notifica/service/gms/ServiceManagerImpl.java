/*
 * Adapts the SDK's service layer to Google Play services and Firebase Cloud Messaging.
 * Construction fails unless Play services report success for the given context. Token registration
 * and deletion run asynchronously through FirebaseMessaging, and their results are passed back to
 * Notificare.shared() or only logged. Error codes, dialogs and resolution intents are delegated to
 * GoogleApiAvailability. Location, scan and billing managers are built lazily by reflection from
 * fixed class names; a failed build clears a flag, so later calls return null without trying
 * again.
 */
package re.notifica.service.gms;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

import re.notifica.Notificare;
import re.notifica.billing.BillingManager;
import re.notifica.location.LocationManager;
import re.notifica.scannable.ScanManager;
import re.notifica.service.ServiceManager;
import re.notifica.util.Log;

public class ServiceManagerImpl implements ServiceManager {

    private static final String TAG = ServiceManagerImpl.class.getSimpleName();

    /**
     * Fully qualified names loaded with Class.forName; if a class cannot be found or built, its
     * getter returns null instead of throwing.
     */
    private static final String SCAN_MANAGER = "re.notifica.scannable.gms.ScanManagerImpl";
    private static final String LOCATION_MANAGER = "re.notifica.location.gms.LocationManagerImpl";
    private static final String BILLING_MANAGER = "re.notifica.billing.gms.BillingManagerImpl";

    private Context mContext;
    private ScanManager mScanManager;
    private LocationManager mLocationManager;
    private BillingManager mBillingManager;
    /**
     * Start true and only ever change to false, after a failed reflective build; from then on the
     * matching getter returns null at once.
     */
    private boolean mLocationManagerAvailable = true;
    private boolean mScanManagerAvailable = true;
    private boolean mBillingManagerAvailable = true;

    /**
     * Any Play services status other than SUCCESS throws here, so an existing instance means the
     * check passed when it was created.
     */
    public ServiceManagerImpl(Context context) {
        mContext = context;
        if (!checkMobileServices()) {
            throw new IllegalStateException("Google Play Services not available");
        }
    }

    @Override
    public void registerDeviceToken() {
        // The listener runs later, on task completion, so this method returns before any token is
        // known.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        Log.i(TAG, "Successfully retrieved FCM token");
                        Notificare.shared().setDeviceId(task.getResult());
                    } else if (task.getException() != null) {
                        Log.w(TAG, "Could not retrieve FCM token: " + task.getException().getMessage());
                    } else {
                        Log.w(TAG, "Could not retrieve FCM token");
                    }

                    // Runs after whichever of the three branches ran, so Notificare registration
                    // goes ahead even when no token was retrieved and setDeviceId was skipped.
                    Notificare.shared().registerDeviceToken();
                });
    }

    @Override
    public void unregisterDeviceToken() {
        // The outcome is only logged; no SDK state is changed whether deletion succeeds or fails.
        FirebaseMessaging.getInstance().deleteToken()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Log.w(TAG, "Successfully deleted FCM token");
                    } else if (task.getException() != null) {
                        Log.w(TAG, "Could not unregister FCM token: " + task.getException().getMessage());
                    } else {
                        Log.w(TAG, "Could not unregister FCM token");
                    }
                });
    }

    @Override
    public int getServiceType() {
        return SERVICE_TYPE_GMS;
    }

    @Override
    public String getTransport() {
        return TRANSPORT_GMS;
    }

    @Override
    public String getNotificationHandlerClassName(String className) {
        // Returns the given name unchanged; no mapping is needed for this service type.
        return className;
    }

    @Override
    public Boolean checkMobileServices() {
        // Uses the context saved by the constructor; a result such as an update-required status is
        // not SUCCESS and yields false.
        return (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext) == ConnectionResult.SUCCESS);
    }

    @Override
    public Boolean isUserRecoverableError(int code) {
        return GoogleApiAvailability.getInstance().isUserResolvableError(code);
    }

    @Override
    public Boolean handleServiceErrorResolution(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "Received an error resolution " + resultCode + " for requestCode " + requestCode);

        // The service error request code is the one that ActionBarBaseActivity routes here. Any
        // result for that code is reported as handled.
        if (requestCode == Notificare.SERVICE_ERROR_REQUEST_CODE) {
            // When the user cancels the resolution, enableNotifications and enableLocationUpdates
            // are called again, each only if its feature is already flagged enabled.
            if (resultCode == Activity.RESULT_CANCELED) {
                if (Notificare.shared().isNotificationsEnabled()) {
                    Notificare.shared().enableNotifications();
                }

                if (Notificare.shared().isLocationUpdatesEnabled()) {
                    Notificare.shared().enableLocationUpdates();
                }
            }

            // Any result code under this request code reports true; every other request code falls
            // through to false.
            return true;
        }

        return false;
    }

    @Override
    public Dialog getErrorDialog(int code, Activity activity, int requestCode) {
        // Argument order differs: this method takes the code first, GoogleApiAvailability takes
        // the activity first.
        return GoogleApiAvailability.getInstance().getErrorDialog(activity, code, requestCode);
    }

    @Override
    public PendingIntent getErrorPendingIntent(int code, Context context, int requestCode) {
        return GoogleApiAvailability.getInstance().getErrorResolutionPendingIntent(context, code, requestCode);
    }

    @Override
    public String getErrorString(int code) {
        return GoogleApiAvailability.getInstance().getErrorString(code);
    }

    @Override
    public LocationManager getLocationManager() {
        if (!mLocationManagerAvailable) {
            return null;
        }

        // First call builds and caches the manager; a null build leaves the field null, and the
        // flag cleared by the builder stops retries.
        if (mLocationManager == null) {
            mLocationManager = tryCreateLocationManager();
        }

        return mLocationManager;
    }

    private LocationManager tryCreateLocationManager() {
        try {
            // Requires a public constructor taking a single Context; the cast fails if the class
            // does not implement LocationManager.
            LocationManager locationManager = (LocationManager) Class.forName(LOCATION_MANAGER)
                    .getConstructor(Context.class)
                    .newInstance(mContext);

            Log.d(TAG, String.format("Created %s", LOCATION_MANAGER));

            return locationManager;
        } catch (Throwable e) {
            Log.d(TAG,"Unable to create Google Play Location Manager", e);

            mLocationManagerAvailable = false;
            return null;
        }
    }

    @Override
    public ScanManager getScanManager() {
        if (!mScanManagerAvailable) {
            return null;
        }

        // Same lazy build and sticky-failure pattern as getLocationManager.
        if (mScanManager == null) {
            mScanManager = tryCreateScanManager();
        }

        return mScanManager;
    }

    private ScanManager tryCreateScanManager() {
        try {
            ScanManager scanManager = (ScanManager) Class.forName(SCAN_MANAGER)
                    .getConstructor(Context.class)
                    .newInstance(mContext);

            Log.d(TAG, String.format("Created %s", SCAN_MANAGER));

            return scanManager;
        } catch (Throwable e) {
            Log.d(TAG, "Unable to create Google Play Vision Scan Manager", e);

            mScanManagerAvailable = false;
            return null;
        }
    }

    @Override
    public BillingManager getBillingManager() {
        if (!mBillingManagerAvailable) {
            return null;
        }

        // Same lazy build and sticky-failure pattern as getLocationManager.
        if (mBillingManager == null) {
            mBillingManager = tryCreateBillingManager();
        }

        return mBillingManager;
    }

    private BillingManager tryCreateBillingManager() {
        try {
            BillingManager billingManager = (BillingManager) Class.forName(BILLING_MANAGER)
                    .getConstructor(Context.class)
                    .newInstance(mContext);

            Log.d(TAG, String.format("Created %s", BILLING_MANAGER));

            return billingManager;
        } catch (Throwable e) {
            Log.d(TAG, "Unable to create Google Play Billing Manager", e);

            mBillingManagerAvailable = false;
            return null;
        }
    }
}
