/*
 * Turns an FCM RemoteMessage's string data map into the common message fields, applying defaults
 * for absent keys. It rebuilds itself from a Parcel entirely through the base class.
 */
package re.notifica.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * A push message received through FCM. Its data keys: "id" (notification id), "inboxItemId",
 * "inboxItemVisible" and "notify" ("true"/"false" or "1"/"0", absent means true),
 * "inboxItemExpires" (milliseconds since the epoch, absent means none), "notificationType"
 * (absent means an alert), "alertTitle", "alert" (the message), "attachmentUri" and
 * "attachmentMimeType". The sent time is FCM's own.
 */
public class NotificareRemoteMessageFcm extends NotificareRemoteMessage {

    public NotificareRemoteMessageFcm(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        this.id = data.get("id");
        this.inboxItemId = data.get("inboxItemId");
        this.sentTime = remoteMessage.getSentTime();
        this.visible = isTrue(data.get("inboxItemVisible"));
        // A value that is not a decimal long makes parseLong throw NumberFormatException out of
        // the constructor.
        this.expires = data.get("inboxItemExpires") != null ? Long.parseLong(data.get("inboxItemExpires")) : 0;
        this.notify = isTrue(data.get("notify"));
        this.type = data.get("notificationType") != null ? data.get("notificationType") : NotificareNotification.TYPE_ALERT;
        this.title = data.get("alertTitle");
        this.message = data.get("alert");
        // An attachment is made only when a uri is given, and its mime type may still be null.
        if (data.get("attachmentUri") != null) {
            this.attachment = new NotificareAttachment(data.get("attachmentMimeType"), data.get("attachmentUri"));
        }
    }

    /**
     * Only the exact strings "0" and "false" give false. The comparison is case-sensitive, so null
     * and anything else, such as "FALSE" or "no", give true.
     */
    private static boolean isTrue(String value) {
        return value == null || !(value.equals("0") || value.equals("false"));
    }

    // region Parcelable
    public NotificareRemoteMessageFcm(Parcel in) {
        // All fields come from the base class's Bundle, since nothing here is FCM-specific.
        super(in);
    }

    public static final Parcelable.Creator<NotificareRemoteMessageFcm> CREATOR = new Parcelable.Creator<NotificareRemoteMessageFcm>() {

        @Override
        public NotificareRemoteMessageFcm[] newArray(int size) {
            return new NotificareRemoteMessageFcm[size];
        }

        @Override
        public NotificareRemoteMessageFcm createFromParcel(Parcel source) {
            return new NotificareRemoteMessageFcm(source);
        }
    };
    // endregion
}
