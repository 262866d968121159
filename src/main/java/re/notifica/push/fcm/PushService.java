/*
 * Receives Firebase Cloud Messaging callbacks and forwards them to the shared Notificare instance.
 * Incoming messages are broadcast as notifications only when their data payload marks Notificare
 * as the sender. Refreshed tokens are stored as the device id, and they are registered right away
 * only once Notificare has launched.
 */
package re.notifica.push.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import re.notifica.Notificare;
import re.notifica.model.NotificareRemoteMessageFcm;
import re.notifica.util.Log;

public class PushService extends FirebaseMessagingService {
    private static final String TAG = PushService.class.getSimpleName();

    public Boolean isMessageFromNotificare(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        // True only when the data map holds an "x-sender" key whose value is exactly "notificare";
        // the key check comes first so equals is never called on a missing entry.
        return (data.containsKey("x-sender") && data.get("x-sender").equals("notificare"));
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "onMessage: " + message.getData().toString());

        if (isMessageFromNotificare(message)) {
            Notificare.shared().sendNotificationReceivedBroadcast(new NotificareRemoteMessageFcm(message));
        }
    }

    @Override
    public void onNewToken(String newToken) {
        // A token equal to the stored device id is left alone, so a repeated callback triggers no
        // second registration.
        if (Notificare.shared().getDeviceId() != null && Notificare.shared().getDeviceId().equals(newToken)) {
            Log.i(TAG, "new FCM token received, but token was already retrieved");
        } else {
            Log.i(TAG, "token refresh");

            // new TOKEN received
            Notificare.shared().setDeviceId(newToken);

            // if we're already launched, a manual registration will be needed
            if (Notificare.shared().isLaunched()) {
                Notificare.shared().registerDeviceToken();
            } else {
                Log.w(TAG, "notificare is not launched, not performing device token registration");
            }
        }
    }


}
