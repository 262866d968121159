/*
 * Holds the SDK's single shared state and is the one path from the app to the push API and back.
 * launch loads settings and builds the managers, then start fetches the application info. On
 * success, start registers the device, and the first registration that succeeds broadcasts Ready
 * inside the app. Every API call goes through request, which builds the URL from the apiBaseUrl
 * property and turns each response into a callback; the update* methods send only the changed
 * device fields. Device id, opt-in flags and the link domain are kept in one private
 * SharedPreferences file that outlives a launch; the in-memory fields are rebuilt on every launch.
 */
package re.notifica;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.util.store.DataStoreFactory;
import com.google.api.client.util.store.FileDataStoreFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import re.notifica.api.Request;
import re.notifica.location.LocationManager;
import re.notifica.location.NotificareBeaconManager;
import re.notifica.model.NotificareInboxItem;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificareRegion;
import re.notifica.model.NotificareRemoteMessage;
import re.notifica.passbook.Passbook;
import re.notifica.service.ServiceManager;
import re.notifica.service.ServiceManagerFactory;
import re.notifica.ui.NotificationActivity;
import re.notifica.util.Log;

/**
 * The SDK's entry point. The app calls {@link #launch(Context)} from its Application's onCreate;
 * settings come from the app's assets file notificare.properties.
 */
public class Notificare {

    private static final String TAG = Notificare.class.getSimpleName();

    /**
     * Reported to the API as sdkVersion in every device registration, through getSDKVersionName.
     */
    public static final String SDK_VERSION = "1.0.0";
    /**
     * Asset read by launch(Context); it also names the file in the error that request gives when
     * apiBaseUrl is missing.
     */
    public static final String PROPERTIES_FILE = "notificare.properties";
    /**
     * The request code that every service-error listener receives, so an app can pass it to
     * getErrorDialog and recognise the resolution result that comes back.
     */
    public static final int SERVICE_ERROR_REQUEST_CODE = 9000;

    /**
     * Extra keys shared by the broadcasts sent from here and the intents that openNotification
     * reads back.
     */
    public static final String INTENT_EXTRA_PASSBOOK = "re.notifica.intent.extra.Passbook";
    public static final String INTENT_EXTRA_NOTIFICATION = "re.notifica.intent.extra.Notification";
    public static final String INTENT_EXTRA_INBOX_ITEM_ID = "re.notifica.intent.extra.InboxItemId";
    public static final String INTENT_EXTRA_ACTION = "re.notifica.intent.extra.Action";
    public static final String INTENT_EXTRA_REMOTE_MESSAGE = "re.notifica.intent.extra.RemoteMessage";
    public static final String INTENT_EXTRA_REPLY_TEXT = "re.notifica.intent.extra.ReplyText";
    public static final String INTENT_EXTRA_BEACON = "re.notifica.intent.extra.Beacon";
    public static final String INTENT_EXTRA_TEXT = "re.notifica.intent.extra.Text";
    public static final String INTENT_EXTRA_ERROR_CODE = "re.notifica.intent.extra.ErrorCode";

    /**
     * Actions are sent through sendIntentReceiverBroadcast, which limits them to receivers in the
     * app's own package.
     */
    public static final String INTENT_ACTION_READY = "re.notifica.intent.action.Ready";
    public static final String INTENT_ACTION_NOTIFICATION_RECEIVED = "re.notifica.intent.action.NotificationReceived";
    public static final String INTENT_ACTION_NOTIFICATION_OPENED = "re.notifica.intent.action.NotificationOpened";
    public static final String INTENT_ACTION_RELEVANCE_NOTIFICATION_OPENED = "re.notifica.intent.action.RelevanceNotificationOpened";
    public static final String INTENT_ACTION_RELEVANCE_NOTIFICATION_DELETED = "re.notifica.intent.action.RelevanceNotificationDeleted";
    public static final String INTENT_ACTION_PASSBOOK_UPDATE_NOTIFICATION_OPENED = "re.notifica.intent.action.PassbookUpdateNotificationOpened";
    public static final String INTENT_ACTION_PASSBOOK_UPDATE_NOTIFICATION_DELETED = "re.notifica.intent.action.PassbookUpdateNotificationDeleted";
    public static final String INTENT_ACTION_ACTION_RECEIVED = "re.notifica.intent.action.ActionReceived";
    public static final String INTENT_ACTION_BEACON_REGION_ENTER = "re.notifica.intent.action.BeaconRegionEnter";
    public static final String INTENT_ACTION_BEACON_REGION_EXIT = "re.notifica.intent.action.BeaconRegionExit";
    public static final String INTENT_ACTION_PASSBOOK_RELEVANCE_STARTED = "re.notifica.intent.action.PassbookRelevanceStarted";
    public static final String INTENT_ACTION_PASSBOOK_RELEVANCE_ENDED = "re.notifica.intent.action.PassbookRelevanceEnded";
    public static final String INTENT_ACTION_PASSBOOK_UPDATED = "re.notifica.intent.action.PassbookUpdated";
    public static final String INTENT_ACTION_BEACON_STOP_FOREGROUND_SCAN = "re.notifica.intent.action.BeaconStopForegroundScan";
    public static final String INTENT_ACTION_SERVICES_ERROR = "re.notifica.intent.action.ServicesError";

    /**
     * One private preferences file holds the device id, the link domain and the two opt-in flags,
     * so they survive restarts and repeated launches.
     */
    private static final String SETTINGS_PREFERENCES = "re.notifica.preferences.Settings";
    private static final String SETTINGS_KEY_DEVICE_ID = "deviceId";
    private static final String SETTINGS_KEY_DYNAMIC_LINKS_DOMAIN = "dynamicLinksDomain";
    private static final String SETTINGS_KEY_NOTIFICATIONS = "notifications";
    private static final String SETTINGS_KEY_LOCATION_UPDATES = "locationUpdates";

    /**
     * Receives a Play services status code, either when launch finds no service manager or at once
     * on registration if the services are unavailable.
     */
    public interface OnServiceErrorListener {
        void onServiceError(int errorCode, int requestCode);
    }

    /**
     * Called once for each registered listener on every onNotificationReceived, in the order the
     * listeners were added.
     */
    public interface OnNotificationReceivedListener {
        void onNotificationReceived(NotificareNotification notification, NotificareInboxItem inboxItem, NotificareRemoteMessage message);
    }

    /**
     * Created eagerly and never replaced; all state lives on this one object, so a second launch
     * overwrites the first.
     */
    private static final Notificare INSTANCE = new Notificare();

    /**
     * Always the application context, so no Activity is retained; null until launch, and getters
     * that read preferences need it set.
     */
    private Context mContext;
    /**
     * Starts empty, so before launch every property getter returns its default and
     * getPushApiBaseUrl returns null.
     */
    private Properties mProperties = new Properties();
    private String mApplicationKey;
    private String mApplicationSecret;
    /**
     * Set by launch and never cleared.
     */
    private boolean mLaunched;
    /**
     * Guards the Ready broadcast so it is sent at most once per launch; launch resets it to false.
     */
    private boolean mReady;
    /**
     * Null until start's info request succeeds, and reset by each launch; hasServiceEnabled and
     * handleDynamicLinkIntent treat null as not yet known.
     */
    private NotificareApplicationInfo mApplicationInfo;
    private ServiceManager mServiceManager;
    private NotificareEventLogger mEventLogger;
    private NotificareInboxManager mInboxManager;
    private NotificarePassbookManager mPassbookManager;
    private NotificareBeaconManager mBeaconManager;
    /**
     * Built lazily by getCredentialDataStoreFactory and dropped on each launch.
     */
    private DataStoreFactory mCredentialDataStoreFactory;
    /**
     * Copy-on-write lists let a listener add or remove listeners while the notify loops run,
     * without a ConcurrentModificationException; duplicates are allowed and are called once per
     * entry.
     */
    private final List<OnServiceErrorListener> mServiceErrorListeners = new CopyOnWriteArrayList<>();
    private final List<OnNotificationReceivedListener> mNotificationReceivedListeners = new CopyOnWriteArrayList<>();

    public static Notificare shared() {
        return INSTANCE;
    }

    //region Start

    public void launch(Context context) {
        // A missing or unreadable file only logs a warning; launch goes on with empty properties,
        // and start then fails with a missing apiBaseUrl error.
        Properties properties = new Properties();
        try (InputStream in = context.getAssets().open(PROPERTIES_FILE)) {
            properties.load(in);
        } catch (IOException e) {
            Log.w(TAG, "Could not read " + PROPERTIES_FILE + ": " + e.getMessage());
        }
        launch(context, properties);
    }

    public void launch(Context context, Properties properties) {
        // The context must be set first, because the managers below and the service-error
        // broadcast all use it.
        mContext = context.getApplicationContext();
        mProperties = properties;
        // Clearing these makes a relaunch fetch fresh application info and send Ready again
        // instead of reusing the previous launch's state.
        mReady = false;
        mApplicationInfo = null;
        mCredentialDataStoreFactory = null;
        mEventLogger = new NotificareEventLogger();
        mInboxManager = new NotificareInboxManager(mContext);
        mPassbookManager = new NotificarePassbookManager(mContext);
        mBeaconManager = new NotificareBeaconManager(mContext);
        mServiceManager = ServiceManagerFactory.createServiceManager(mContext);
        mLaunched = true;
        // No service manager means Play services cannot be used; the status code is reported to
        // the listeners and the intent receiver before start runs.
        if (mServiceManager == null) {
            onServiceError(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext));
        }
        // Runs even without a service manager; the info callback then falls back to this class's
        // own registerDeviceToken.
        start();
    }

    /**
     * Fetches the application info, then registers the device; the intent receiver gets Ready.
     */
    public void start() {
        request("GET", "/application/info", null, new NotificareCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                // An answer without an "application" object still produces info, built from an
                // empty JSON object.
                mApplicationInfo = new NotificareApplicationInfo(result.optJSONObject("application") != null ? result.optJSONObject("application") : new JSONObject());
                // The domain is saved so handleDynamicLinkIntent can match links that arrive
                // before this request answers on the next app start.
                getSettings().edit().putString(SETTINGS_KEY_DYNAMIC_LINKS_DOMAIN, mApplicationInfo.getDynamicLinksDomain()).apply();
                // Registration goes through the service manager when one exists; otherwise
                // registerDeviceToken registers with the device id already stored in settings.
                if (mServiceManager != null) {
                    mServiceManager.registerDeviceToken();
                } else {
                    registerDeviceToken();
                }
                // Passes are refreshed on every successful info fetch, whichever registration path
                // ran.
                mPassbookManager.refreshPasses();
            }

            @Override
            public void onError(NotificareError error) {
                // On failure the application info stays null, Ready is not sent, and nothing
                // retries; calling start again repeats the whole sequence.
                Log.e(TAG, "Could not fetch application info", error);
            }
        });
    }

    public boolean isLaunched() {
        return mLaunched;
    }

    public Context getApplicationContext() {
        return mContext;
    }

    public Properties getProperties() {
        return mProperties;
    }

    public NotificareApplicationInfo getApplicationInfo() {
        return mApplicationInfo;
    }

    public ServiceManager getServiceManager() {
        return mServiceManager;
    }

    public LocationManager getLocationManager() {
        // Null when launch found no service manager, so callers must check before using it.
        return mServiceManager != null ? mServiceManager.getLocationManager() : null;
    }

    public NotificareEventLogger getEventLogger() {
        return mEventLogger;
    }

    public NotificareInboxManager getInboxManager() {
        return mInboxManager;
    }

    public NotificarePassbookManager getPassbookManager() {
        return mPassbookManager;
    }

    public SharedPreferences getSettings() {
        // Needs mContext, so calling any settings method before launch throws; getDeviceId is the
        // one that checks first.
        return mContext.getSharedPreferences(SETTINGS_PREFERENCES, Context.MODE_PRIVATE);
    }

    //endregion

    //region Settings

    public void setApplicationKeys(String applicationKey, String applicationSecret) {
        // Only stored; launch neither reads nor clears these keys.
        mApplicationKey = applicationKey;
        mApplicationSecret = applicationSecret;
    }

    public String getApplicationKey() {
        return mApplicationKey;
    }

    public String getApplicationSecret() {
        return mApplicationSecret;
    }

    public String getPushApiBaseUrl() {
        // Null when the property is absent, which request turns into an error instead of building
        // a URL.
        return mProperties.getProperty("apiBaseUrl");
    }

    public String getWebPassBaseUrl() {
        return mProperties.getProperty("webPassBaseUrl");
    }

    public boolean getPassbookLegacyMode() {
        // True only for the text "true", in any case; a missing property gives false.
        return Boolean.parseBoolean(mProperties.getProperty("passbookLegacyMode"));
    }

    public long getLocationUpdatesInterval() {
        // Values are in milliseconds and default to 60000 and 30000; a non-numeric property value
        // throws NumberFormatException.
        return Long.parseLong(mProperties.getProperty("locationUpdatesInterval", "60000"));
    }

    public long getLocationUpdatesFastestInterval() {
        return Long.parseLong(mProperties.getProperty("locationUpdatesFastestInterval", "30000"));
    }

    public float getLocationUpdatesSmallestDisplacement() {
        // Parsed as a float, so a value such as "25.5" is accepted; the default is 10.
        return Float.parseFloat(mProperties.getProperty("locationUpdatesSmallestDisplacement", "10"));
    }

    public int getGeofenceResponsiveness() {
        return Integer.parseInt(mProperties.getProperty("geofenceResponsiveness", "0"));
    }

    public int getGeofenceInitialTrigger() {
        return Integer.parseInt(mProperties.getProperty("geofenceInitialTrigger", "1"));
    }

    public String getSDKVersionName() {
        return SDK_VERSION;
    }

    public String getAppVersionName() {
        try {
            // Null when the package manager cannot find this package.
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getApplicationName() {
        // The label as the launcher shows it, resolved from a string resource when the label is
        // one.
        return mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
    }

    public String getCurrentFullLanguage() {
        // Language and country joined by a dash, e.g. "en-US"; a locale without a country gives
        // "en-".
        return Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
    }

    public boolean hasServiceEnabled(String service) {
        // False until the application info has loaded, whatever the service.
        return mApplicationInfo != null && mApplicationInfo.hasService(service);
    }

    public boolean isForeground() {
        // getMyMemoryState fills the passed object with this process's current importance; only
        // the foreground level counts, so a visible but not focused app gives false.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    //endregion

    //region API

    /**
     * An authenticated JSON call to the push API; the callback runs on the main thread.
     */
    public void request(String method, String path, Object body, final NotificareCallback<JSONObject> callback) {
        // Fails fast through the callback, not by throwing, so callers always get exactly one
        // callback.
        if (getPushApiBaseUrl() == null) {
            callback.onError(new NotificareError("No apiBaseUrl in " + PROPERTIES_FILE));
            return;
        }
        try {
            // The path is appended as given, so callers must percent-encode its parts themselves,
            // which they do with encode.
            new Request(new URL(getPushApiBaseUrl() + path), method, true, body, response -> {
                if (response.getError() != null) {
                    callback.onError(response.getError());
                } else {
                    // An empty body becomes an empty object, so callers can use optX lookups
                    // without null checks.
                    callback.onSuccess(response.getResponseData() != null ? response.getResponseData() : new JSONObject());
                }
            }).run();
        } catch (MalformedURLException e) {
            callback.onError(new NotificareError("Invalid URL: " + e.getMessage()));
        }
    }

    private static String encode(String value) {
        try {
            // URLEncoder writes spaces as "+", which is form encoding; replacing it keeps path
            // segments literal, e.g. "a b" becomes "a+b" and then "a%20b". A literal plus is
            // already "%2B", so the replacement does not touch it.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            // UnsupportedEncodingException is an IOException, and UTF-8 is always supported, so
            // this fallback is not reached in practice.
            return value;
        }
    }

    /**
     * Adapts a JSON callback for calls whose body is irrelevant: any success reports true, and
     * errors pass through unchanged.
     */
    private static NotificareCallback<JSONObject> toBoolean(final NotificareCallback<Boolean> callback) {
        return new NotificareCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                callback.onSuccess(true);
            }

            @Override
            public void onError(NotificareError error) {
                callback.onError(error);
            }
        };
    }

    //endregion

    //region Device

    public String getDeviceId() {
        // Returns null before launch instead of throwing, since getSettings needs the context.
        return mContext != null ? getSettings().getString(SETTINGS_KEY_DEVICE_ID, null) : null;
    }

    public void setDeviceId(String deviceId) {
        // Saved with apply, so the write is asynchronous, but later reads in this process already
        // see the new value.
        getSettings().edit().putString(SETTINGS_KEY_DEVICE_ID, deviceId).apply();
    }

    /**
     * Registers the device; the first success after the start tells the intent receiver Ready.
     */
    public void registerDeviceToken() {
        // Each call sends a full registration; only the first success since launch broadcasts
        // Ready, and later ones only log.
        registerDevice(new NotificareCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.i(TAG, "Device registered");
                if (!mReady) {
                    mReady = true;
                    sendIntentReceiverBroadcast(new Intent(INTENT_ACTION_READY));
                }
            }

            @Override
            public void onError(NotificareError error) {
                Log.e(TAG, "Could not register device", error);
            }
        });
    }

    public void registerDevice(final NotificareCallback<String> callback) {
        // Read once, so the id reported on success is the one actually sent even if settings
        // change meanwhile.
        final String deviceId = getDeviceId();
        if (deviceId == null) {
            callback.onError(new NotificareError("No device token"));
            return;
        }
        try {
            // Every registration sends the full device record, so locale, time zone, Bluetooth and
            // notification state are refreshed each time.
            JSONObject device = new JSONObject()
                    .put("deviceID", deviceId)
                    .put("platform", "Android")
                    .put("transport", mServiceManager != null ? mServiceManager.getTransport() : ServiceManager.TRANSPORT_GMS)
                    .put("osVersion", Build.VERSION.RELEASE)
                    .put("sdkVersion", getSDKVersionName())
                    .put("appVersion", getAppVersionName())
                    .put("language", Locale.getDefault().getLanguage())
                    .put("region", Locale.getDefault().getCountry())
                    .put("timeZoneOffset", getTimeZoneOffset())
                    .put("bluetoothEnabled", BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled())
                    .put("allowedUI", isNotificationsEnabled() && NotificationManagerCompat.from(mContext).areNotificationsEnabled());
            request("POST", "/device", device, new NotificareCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject result) {
                    // Reports the id that was sent; the server's response body is ignored.
                    callback.onSuccess(deviceId);
                }

                @Override
                public void onError(NotificareError error) {
                    callback.onError(error);
                }
            });
        } catch (JSONException e) {
            callback.onError(new NotificareError(e.getMessage()));
        }
    }

    private void updateDevice(JSONObject fields, NotificareCallback<Boolean> callback) {
        // Partial updates need an already known device id, because the id forms the URL path.
        if (getDeviceId() == null) {
            callback.onError(new NotificareError("No device token"));
            return;
        }
        // PUT carries only the given fields; the toBoolean wrapper ignores the response body.
        request("PUT", "/device/" + encode(getDeviceId()), fields, toBoolean(callback));
    }

    private static double getTimeZoneOffset() {
        // The offset in hours at the current instant, so it includes daylight saving; e.g.
        // UTC+5:30 gives 19800000 ms / 3600000.0 = 5.5.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0;
    }

    public void updateBluetoothEnabled(boolean enabled, NotificareCallback<Boolean> callback) {
        try {
            // A JSONException is only possible if the value is non-finite, so for a boolean this
            // branch does not run in practice.
            updateDevice(new JSONObject().put("bluetoothEnabled", enabled), callback);
        } catch (JSONException e) {
            callback.onError(new NotificareError(e.getMessage()));
        }
    }

    public void updateTimeZoneOffset(NotificareCallback<Boolean> callback) {
        try {
            updateDevice(new JSONObject().put("timeZoneOffset", getTimeZoneOffset()), callback);
        } catch (JSONException e) {
            callback.onError(new NotificareError(e.getMessage()));
        }
    }

    public void updateLocale(NotificareCallback<Boolean> callback) {
        try {
            updateDevice(new JSONObject()
                    .put("language", Locale.getDefault().getLanguage())
                    .put("region", Locale.getDefault().getCountry()), callback);
        } catch (JSONException e) {
            callback.onError(new NotificareError(e.getMessage()));
        }
    }

    public boolean isNotificationsEnabled() {
        // Stays false until enableNotifications runs; registerDevice sends allowedUI true only
        // when this flag and the system notification setting are both on.
        return getSettings().getBoolean(SETTINGS_KEY_NOTIFICATIONS, false);
    }

    /**
     * Marks notifications enabled and registers the device again with its allowed UI.
     */
    public void enableNotifications() {
        // The flag is stored before registering, so the registration below already reports
        // allowedUI from the new value.
        getSettings().edit().putBoolean(SETTINGS_KEY_NOTIFICATIONS, true).apply();
        registerDevice(new NotificareCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.d(TAG, "Notifications enabled");
            }

            @Override
            public void onError(NotificareError error) {
                Log.e(TAG, "Could not enable notifications", error);
            }
        });
    }

    //endregion

    //region Notifications

    public void sendIntentReceiverBroadcast(Intent intent) {
        // Restricting the package keeps these broadcasts inside the app.
        intent.setPackage(mContext.getPackageName());
        if (intent.getData() != null) {
            // the intent receiver's filter lists actions only, which match no intent with data: address it by the action
            for (ResolveInfo receiver : mContext.getPackageManager().queryBroadcastReceivers(new Intent(intent.getAction()).setPackage(intent.getPackage()), 0)) {
                // Each receiver gets its own copy with an explicit class name, so the data is kept
                // but filter matching is skipped.
                mContext.sendBroadcast(new Intent(intent).setClassName(mContext, receiver.activityInfo.name));
            }
            // Returns so the original implicit intent is not also sent, which would reach no
            // receiver anyway.
            return;
        }
        mContext.sendBroadcast(intent);
    }

    public void sendNotificationReceivedBroadcast(NotificareRemoteMessage message) {
        // Only wraps the message; the receiver decides what to do with it.
        sendIntentReceiverBroadcast(new Intent(INTENT_ACTION_NOTIFICATION_RECEIVED).putExtra(INTENT_EXTRA_REMOTE_MESSAGE, message));
    }

    public void fetchNotification(String notificationId, final NotificareCallback<NotificareNotification> callback) {
        // The id is encoded because it becomes a path segment.
        request("GET", "/notification/" + encode(notificationId), null, new NotificareCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    // A response without a "notification" object throws JSONException and is
                    // reported as an invalid notification.
                    callback.onSuccess(new NotificareNotification(result.getJSONObject("notification")));
                } catch (JSONException e) {
                    callback.onError(new NotificareError("Invalid notification: " + e.getMessage()));
                }
            }

            @Override
            public void onError(NotificareError error) {
                callback.onError(error);
            }
        });
    }

    public void addNotificationReceivedListener(OnNotificationReceivedListener listener) {
        mNotificationReceivedListeners.add(listener);
    }

    public void removeNotificationReceivedListener(OnNotificationReceivedListener listener) {
        // Removes only the first matching entry when a listener was added twice.
        mNotificationReceivedListeners.remove(listener);
    }

    public void onNotificationReceived(NotificareNotification notification, NotificareInboxItem inboxItem, NotificareRemoteMessage message) {
        // Runs on the calling thread; a listener that throws stops the ones after it.
        for (OnNotificationReceivedListener listener : mNotificationReceivedListeners) {
            listener.onNotificationReceived(notification, inboxItem, message);
        }
    }

    /**
     * Shows the notification of a NotificationOpened intent in the SDK's notification activity,
     * and logs it opened.
     */
    public void openNotification(Activity activity, Intent intent) {
        NotificareNotification notification = intent.getParcelableExtra(INTENT_EXTRA_NOTIFICATION);
        String inboxItemId = intent.getStringExtra(INTENT_EXTRA_INBOX_ITEM_ID);
        // All extras of the opening intent are copied over, so the activity gets the notification
        // and the inbox item id under the same keys.
        activity.startActivity(new Intent(activity, NotificationActivity.class).putExtras(intent));
        // Two separate events are logged for one open, both keyed by the notification id.
        mEventLogger.logOpenNotification(notification.getNotificationId());
        mEventLogger.logOpenNotificationInfluenced(notification.getNotificationId());
        // Only opens that came from an inbox item carry this id; they are marked in the local
        // inbox as well.
        if (inboxItemId != null) {
            mInboxManager.markItemLocal(inboxItemId);
        }
    }

    public void cancelNotification(String tag) {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Matches only a notification posted with this tag and id 0, which is how
        // getRelevanceNotificationTag tags are meant to be used.
        notificationManager.cancel(tag, 0);
    }

    public void trigger(String trigger, String id, NotificareCallback<Boolean> callback) {
        try {
            // The body's key is chosen from the trigger name: one containing ".beacon." sends the
            // id as "beacon", any other sends it as "region".
            JSONObject body = new JSONObject()
                    .put("deviceID", getDeviceId())
                    .put(trigger.contains(".beacon.") ? "beacon" : "region", id);
            // The trigger name is encoded into the path; the response body is ignored.
            request("POST", "/trigger/" + encode(trigger), body, toBoolean(callback));
        } catch (JSONException e) {
            callback.onError(new NotificareError(e.getMessage()));
        }
    }

    public void createReply(String notificationId, String label, Map<String, Object> data, NotificareCallback<Boolean> callback) {
        try {
            JSONObject body = new JSONObject()
                    .put("deviceID", getDeviceId())
                    .put("label", label)
                    .put("data", new JSONObject(data));
            // The reply is posted under the encoded notification id; the callback only learns
            // success or failure.
            request("POST", "/reply/" + encode(notificationId), body, toBoolean(callback));
        } catch (JSONException e) {
            callback.onError(new NotificareError(e.getMessage()));
        }
    }

    /**
     * Uploads a reply's file; the callback gets its path under the API's /upload.
     */
    public void uploadFile(String notificationId, String contentType, byte[] data, final NotificareCallback<String> callback) {
        try {
            // The bytes are sent raw with the caller's content type, not as JSON; notificationId
            // is not part of this request.
            new Request(new URL(getPushApiBaseUrl() + "/upload/reply"), "POST", true, data, response -> {
                if (response.getError() != null) {
                    callback.onError(response.getError());
                } else {
                    // A response without a filename still succeeds, with just "/".
                    callback.onSuccess("/" + response.getResponseData().optString("filename"));
                }
            }).setContentType(contentType).run();
        } catch (MalformedURLException e) {
            callback.onError(new NotificareError("Invalid URL: " + e.getMessage()));
        }
    }

    /**
     * A link of the app's own link domain is resolved on the API and its target opened. Until the
     * application info answers (a link that starts the app), the domain of the last fetch is used.
     */
    public boolean handleDynamicLinkIntent(final Activity activity, Intent intent) {
        // A null intent or one without data is simply not a dynamic link.
        Uri uri = intent != null ? intent.getData() : null;
        // The live application info takes precedence; before launch, with no context, the domain
        // is null and nothing matches.
        String domain = mApplicationInfo != null ? mApplicationInfo.getDynamicLinksDomain()
                : mContext != null ? getSettings().getString(SETTINGS_KEY_DYNAMIC_LINKS_DOMAIN, null) : null;
        // The host must equal the domain exactly; a null domain never matches because equals(null)
        // is false.
        if (uri == null || uri.getHost() == null || !uri.getHost().equals(domain)) {
            return false;
        }
        // The whole link is encoded into a query parameter so its own query and fragment stay
        // intact.
        request("GET", "/link?url=" + encode(uri.toString()), null, new NotificareCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                JSONObject link = result.optJSONObject("link");
                // Nothing is opened when the answer has no link or no target, and the caller is
                // not told.
                if (link != null && link.optString("target", null) != null) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.optString("target"))));
                }
            }

            @Override
            public void onError(NotificareError error) {
                Log.e(TAG, "Could not resolve link", error);
            }
        });
        // True means only that the link belonged to the app's domain and resolution has started,
        // not that a target was opened.
        return true;
    }

    //endregion

    //region Service errors

    public void addServiceErrorListener(OnServiceErrorListener listener) {
        mServiceErrorListeners.add(listener);
        // A late listener gets the current Play services status at once, checked directly even
        // when a service manager exists.
        int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
        if (errorCode != ConnectionResult.SUCCESS) {
            listener.onServiceError(errorCode, SERVICE_ERROR_REQUEST_CODE);
        }
    }

    public void removeServiceErrorListener(OnServiceErrorListener listener) {
        mServiceErrorListeners.remove(listener);
    }

    /**
     * Play services can't be used: the listeners and the intent receiver are told.
     */
    public void onServiceError(int errorCode) {
        // The listeners are called first, then the same code goes to the intent receiver as an
        // extra.
        for (OnServiceErrorListener listener : mServiceErrorListeners) {
            listener.onServiceError(errorCode, SERVICE_ERROR_REQUEST_CODE);
        }
        sendIntentReceiverBroadcast(new Intent(INTENT_ACTION_SERVICES_ERROR).putExtra(INTENT_EXTRA_ERROR_CODE, errorCode));
    }

    public boolean isUserRecoverableError(int errorCode) {
        // Defers to the service manager when present; otherwise Play services decides from the
        // code alone.
        return mServiceManager != null ? mServiceManager.isUserRecoverableError(errorCode) : GoogleApiAvailability.getInstance().isUserResolvableError(errorCode);
    }

    public Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        // Note the different argument order of the Play services method; the service manager takes
        // the code first, like this method.
        return mServiceManager != null ? mServiceManager.getErrorDialog(errorCode, activity, requestCode) : GoogleApiAvailability.getInstance().getErrorDialog(activity, errorCode, requestCode);
    }

    public Boolean handleServiceErrorResolution(int requestCode, int resultCode, Intent data) {
        // Without a service manager no resolution can be handled, so the result is false.
        return mServiceManager != null && mServiceManager.handleServiceErrorResolution(requestCode, resultCode, data);
    }

    //endregion

    //region Location

    public boolean isLocationUpdatesEnabled() {
        // The stored opt-in, not whether location updates are currently running.
        return getSettings().getBoolean(SETTINGS_KEY_LOCATION_UPDATES, false);
    }

    public void enableLocationUpdates() {
        // The choice is stored even without a location manager, so isLocationUpdatesEnabled
        // reflects it either way.
        getSettings().edit().putBoolean(SETTINGS_KEY_LOCATION_UPDATES, true).apply();
        if (getLocationManager() != null) {
            getLocationManager().enableLocationUpdates();
        }
    }

    public void disableLocationUpdates() {
        getSettings().edit().putBoolean(SETTINGS_KEY_LOCATION_UPDATES, false).apply();
        if (getLocationManager() != null) {
            getLocationManager().disableLocationUpdates();
        }
    }

    public boolean hasForegroundLocationPermissionGranted() {
        // Either fine or coarse location counts as foreground permission.
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasBackgroundLocationPermissionGranted() {
        // Below Android 10 there is no separate background permission, so foreground permission
        // alone is enough there.
        return hasForegroundLocationPermissionGranted() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    private String getLocationServicesAuthStatus() {
        // Maps the permissions to the API's three states: background permission gives "always",
        // foreground only gives "use", neither gives "none".
        return hasBackgroundLocationPermissionGranted() ? "always" : hasForegroundLocationPermissionGranted() ? "use" : "none";
    }

    public void updateLocationServicesAuthStatus(NotificareCallback<Boolean> callback) {
        try {
            updateDevice(new JSONObject().put("locationServicesAuthStatus", getLocationServicesAuthStatus()), callback);
        } catch (JSONException e) {
            callback.onError(new NotificareError(e.getMessage()));
        }
    }

    public void updateLocation(Location location, String countryCode, NotificareCallback<Boolean> callback) {
        try {
            // An unknown country is sent as an explicit JSON null, because putting a Java null
            // would drop the key instead of clearing the stored value.
            updateDevice(new JSONObject()
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("altitude", location.getAltitude())
                    .put("accuracy", location.getAccuracy())
                    .put("speed", location.getSpeed())
                    .put("course", location.getBearing())
                    .put("country", countryCode != null ? countryCode : JSONObject.NULL)
                    .put("locationServicesAuthStatus", getLocationServicesAuthStatus()), callback);
        } catch (JSONException e) {
            callback.onError(new NotificareError(e.getMessage()));
        }
    }

    public void clearLocation(NotificareCallback<Boolean> callback) {
        try {
            // Every location field is set to JSON null so the server clears it; omitting a field
            // would leave its old value.
            JSONObject fields = new JSONObject();
            for (String field : new String[]{"latitude", "longitude", "altitude", "accuracy", "speed", "course", "country"}) {
                fields.put(field, JSONObject.NULL);
            }
            updateDevice(fields.put("locationServicesAuthStatus", getLocationServicesAuthStatus()), callback);
        } catch (JSONException e) {
            callback.onError(new NotificareError(e.getMessage()));
        }
    }

    public void fetchNearestGeofences(Location location, final NotificareCallback<List<NotificareRegion>> callback) {
        // A null location succeeds with an empty list and makes no request, leaving the saved
        // regions untouched.
        if (location == null) {
            callback.onSuccess(new ArrayList<>());
            return;
        }
        // Coordinates go into the path as Java prints doubles, e.g. 38.72 and -9.14; at most 10
        // regions are asked for.
        request("GET", "/region/bylocation/" + location.getLatitude() + "/" + location.getLongitude() + "?limit=10", null, new NotificareCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    List<NotificareRegion> regions = new ArrayList<>();
                    JSONArray array = result.optJSONArray("regions");
                    // A response without "regions" yields an empty list instead of an error.
                    for (int i = 0; array != null && i < array.length(); i++) {
                        regions.add(new NotificareRegion(array.getJSONObject(i)));
                    }
                    // kept for LocationReceiver, which looks up the regions of geofence transitions; an entered
                    // region that left the list stays in it, so that its exit transition still finds it
                    SharedPreferences savedState = mContext.getSharedPreferences("re.notifica.preferences.SavedState", Context.MODE_PRIVATE);
                    // The server's array itself is reused as the list to save, so previous entries
                    // below are appended to it.
                    JSONArray saved = array != null ? array : new JSONArray();
                    // The regions saved by the last fetch, or an empty list the first time.
                    JSONArray previous = new JSONArray(savedState.getString("nearestNotificareRegions", "[]"));
                    // Kept as raw JSON text; the check below looks for the quoted region id in it.
                    String entered = savedState.getString("enteredGeofences", "[]");
                    for (int i = 0; i < previous.length(); i++) {
                        NotificareRegion region = new NotificareRegion(previous.getJSONObject(i));
                        // JSONObject.quote wraps the id in quotes, so id "ab" matches only "ab"
                        // inside the saved text, not a longer id such as "abc".
                        if (!regions.contains(region) && entered.contains(JSONObject.quote(region.getRegionId()))) {
                            saved.put(previous.getJSONObject(i));
                        }
                    }
                    // Written only when every region parsed; a parse error reports an error and
                    // keeps the old saved list.
                    savedState.edit().putString("nearestNotificareRegions", saved.toString()).apply();
                    // The caller gets only the regions from this response, without the kept
                    // entered ones.
                    callback.onSuccess(regions);
                } catch (JSONException e) {
                    callback.onError(new NotificareError("Invalid regions: " + e.getMessage()));
                }
            }

            @Override
            public void onError(NotificareError error) {
                callback.onError(error);
            }
        });
    }

    public void startMonitoringBeacons(NotificareRegion region) {
        // Delegates to the beacon manager built by launch, so calling before launch throws.
        mBeaconManager.startMonitoring(region);
    }

    public void stopMonitoringBeacons(NotificareRegion region) {
        mBeaconManager.stopMonitoring(region);
    }

    public void disableBeaconForegroundService() {
        // Stops beacon scanning in the beacon manager.
        mBeaconManager.stopScanning();
    }

    //endregion

    //region Passes

    /**
     * The serial of a pass link (a URI whose path holds /pass/), else null.
     */
    public String parsePassbookIntent(Intent intent) {
        Uri data = intent.getData();
        // Any URI whose path contains "/pass/" counts, e.g. "/v1/pass/ABC" gives serial "ABC".
        if (data != null && data.getPath() != null && data.getPath().contains("/pass/")) {
            // The last segment is taken even when more follow, so "/pass/ABC/extra" gives "extra".
            return data.getLastPathSegment();
        }
        return null;
    }

    public int getRelevanceIcon() {
        // Zero means the app has no icon set, so the SDK's own drawable is used.
        int icon = mContext.getApplicationInfo().icon;
        return icon != 0 ? icon : R.drawable.notificare_ic_relevance;
    }

    public String getRelevanceNotificationTag(Passbook passbook) {
        // One tag per pass serial, so each pass has at most one relevance notification, cancelled
        // with cancelNotification.
        return "re.notifica.passbook.relevance." + passbook.getSerialNumber();
    }

    //endregion

    //region User credentials

    /**
     * Keeps the signed-in user's credential in the app's private files.
     */
    public DataStoreFactory getCredentialDataStoreFactory() throws IOException {
        // Created once per launch and reused, so every credential read and write goes to the same
        // store under the app's files directory.
        if (mCredentialDataStoreFactory == null) {
            mCredentialDataStoreFactory = new FileDataStoreFactory(new File(mContext.getFilesDir(), "credentials"));
        }
        return mCredentialDataStoreFactory;
    }

    /**
     * Fills the credential from the stored one; false when no user is signed in.
     */
    public boolean loadCredential(Credential credential) throws IOException {
        // The credential is read from the default store under a fixed key; absence means nobody
        // has signed in.
        StoredCredential stored = StoredCredential.getDefaultDataStore(getCredentialDataStoreFactory()).get("Notificare");
        if (stored == null) {
            return false;
        }
        // Only the tokens and expiry are copied; the caller's credential keeps its own settings.
        credential.setAccessToken(stored.getAccessToken());
        credential.setRefreshToken(stored.getRefreshToken());
        credential.setExpirationTimeMilliseconds(stored.getExpirationTimeMilliseconds());
        return true;
    }

    //endregion
}
