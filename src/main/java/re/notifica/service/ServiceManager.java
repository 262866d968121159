package re.notifica.service;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import javax.annotation.Nullable;

import re.notifica.billing.BillingManager;
import re.notifica.location.LocationManager;
import re.notifica.scannable.ScanManager;

/**
 * ServiceManager
 * <p/>
 * Manager for Service checking and invocation of push service provider.
 */
public interface ServiceManager {

    /**
     * Service type identifiers; numerically equal to ServiceManagerPolicy's PREFER_GMS and
     * PREFER_HMS but separate constants.
     */
    int SERVICE_TYPE_GMS = 0x1;
    int SERVICE_TYPE_HMS = 0x2;

    int getServiceType();

    Boolean checkMobileServices();

    void registerDeviceToken();

    void unregisterDeviceToken();

    PendingIntent getErrorPendingIntent(int errorCode, Context context, int requestCode);

    Dialog getErrorDialog(int errorCode, Activity activity, int requestCode);

    Boolean handleServiceErrorResolution(int requestCode, int resultCode, Intent data);

    Boolean isUserRecoverableError(int errorCode);

    String getNotificationHandlerClassName(String defaultClassName);

    String getErrorString(int errorCode);

    /**
     * @return The ScanManager, or null if not available.
     */
    @Nullable
    ScanManager getScanManager();

    /**
     * @return The BillingManager, or null if not available.
     */
    @Nullable
    BillingManager getBillingManager();

    /**
     * @return The LocationManager, or null if not available.
     */
    @Nullable
    LocationManager getLocationManager();

    String getTransport();

    /**
     * Transport identifiers; the Google value is the string "GCM", not "GMS".
     */
    String TRANSPORT_GMS = "GCM";
    String TRANSPORT_HMS = "HMS";
}
