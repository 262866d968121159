/*
 * Turns notification and region-session events into JSON objects and posts them to the /event
 * endpoint through the shared SDK request method. Each public method picks an event type constant
 * and hands off to one private builder. That builder adds the device ID, plus the notification ID
 * or data payload when present. Failures are only logged, and callers get no result.
 */
package re.notifica;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.model.NotificareRegionSession;
import re.notifica.util.Log;

/**
 * Sends the SDK's events to the push API.
 */
public class NotificareEventLogger {

    private static final String TAG = NotificareEventLogger.class.getSimpleName();

    public static final String EVENT_NOTIFICATION_RECEIVE = "re.notifica.event.notification.Receive";
    public static final String EVENT_NOTIFICATION_OPEN = "re.notifica.event.notification.Open";
    public static final String EVENT_NOTIFICATION_INFLUENCED = "re.notifica.event.notification.Influenced";
    public static final String EVENT_REGION_SESSION = "re.notifica.event.region.Session";

    public void logReceiveNotification(String notificationId) {
        logEvent(EVENT_NOTIFICATION_RECEIVE, notificationId, null);
    }

    public void logOpenNotification(String notificationId) {
        logEvent(EVENT_NOTIFICATION_OPEN, notificationId, null);
    }

    public void logOpenNotificationInfluenced(String notificationId) {
        logEvent(EVENT_NOTIFICATION_INFLUENCED, notificationId, null);
    }

    public void logRegionSession(NotificareRegionSession session) {
        try {
            // Region sessions carry their details as the data payload and no notification ID; if
            // the session cannot be turned into JSON, the event is dropped.
            logEvent(EVENT_REGION_SESSION, null, session.toJSONObject());
        } catch (JSONException e) {
            Log.e(TAG, "Could not log region session", e);
        }
    }

    private void logEvent(final String type, String notificationId, JSONObject data) {
        try {
            // putOpt skips null values, so notification events leave out data and region events
            // leave out notification.
            JSONObject event = new JSONObject()
                    .put("type", type)
                    .put("deviceID", Notificare.shared().getDeviceId())
                    .putOpt("notification", notificationId)
                    .putOpt("data", data);
            // The response body is ignored; success and failure are only written to the log.
            Notificare.shared().request("POST", "/event", event, new NotificareCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject result) {
                    Log.d(TAG, "Logged event " + type);
                }

                @Override
                public void onError(NotificareError error) {
                    Log.e(TAG, "Could not log event " + type, error);
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, "Could not log event " + type, e);
        }
    }
}
