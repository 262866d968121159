/*
 * Holds one notification in three interchangeable forms: parsed from the API's JSON, built from a
 * push message before the full notification is fetched, or rebuilt from a Parcel. toJSONObject
 * writes the same "_id", "type" and list keys that the JSON constructor reads, so a notification
 * can be stored as JSON and parsed again. The Parcel form uses its own Bundle keys instead. The
 * nested content, action and attachment types do their own parsing, JSON output and parceling.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Notification parsed from JSON, identified by its "_id". Its type names the fragment that shows it.
 */
public class NotificareNotification implements Parcelable {

    public static final String TYPE_ALERT = "re.notifica.notification.Alert";
    public static final String TYPE_IMAGE = "re.notifica.notification.Image";
    public static final String TYPE_MAP = "re.notifica.notification.Map";
    public static final String TYPE_URL = "re.notifica.notification.URL";
    public static final String TYPE_URL_SCHEME = "re.notifica.notification.URLScheme";
    public static final String TYPE_RATE = "re.notifica.notification.Rate";
    public static final String TYPE_PASSBOOK = "re.notifica.notification.Passbook";
    public static final String TYPE_NONE = "re.notifica.notification.None";

    /**
     * Fixed list consulted by hasKnownType. A type added as a constant above must also be added
     * here to count as known.
     */
    private static final List<String> KNOWN_TYPES = Arrays.asList(TYPE_ALERT, TYPE_IMAGE, TYPE_MAP, TYPE_URL,
            TYPE_URL_SCHEME, TYPE_RATE, TYPE_PASSBOOK, TYPE_NONE);

    private String notificationId;
    private String type;
    private String title;
    private String message;
    /**
     * These lists start empty. The push-message constructor fills only attachments, and JSON
     * without these arrays adds nothing, so both give empty lists rather than null.
     */
    private ArrayList<NotificareContent> content = new ArrayList<>();
    private ArrayList<NotificareAction> actions = new ArrayList<>();
    private ArrayList<NotificareAttachment> attachments = new ArrayList<>();

    private static final String ID_KEY = "id";
    private static final String TYPE_KEY = "type";
    private static final String TITLE_KEY = "title";
    private static final String MESSAGE_KEY = "message";
    private static final String CONTENT_KEY = "content";
    private static final String ACTIONS_KEY = "actions";
    private static final String ATTACHMENTS_KEY = "attachments";

    public NotificareNotification(JSONObject json) throws JSONException {
        // isNull is true both for a missing key and for an explicit JSON null, so either one
        // rejects the notification. Title and message below may be absent and then become null.
        if (json.isNull("_id") || json.isNull("type")) {
            throw new JSONException("invalid notification json value");
        }
        this.notificationId = json.getString("_id");
        this.type = json.getString("type");
        this.title = json.isNull("title") ? null : json.getString("title");
        this.message = json.isNull("message") ? null : json.getString("message");
        // optJSONArray gives null for a missing key or a non-array value, and the loop guard
        // treats that as an empty list. An element that is not an object makes getJSONObject
        // throw, which aborts the whole parse.
        JSONArray array = json.optJSONArray("content");
        for (int i = 0; array != null && i < array.length(); i++) {
            this.content.add(new NotificareContent(array.getJSONObject(i)));
        }
        array = json.optJSONArray("actions");
        for (int i = 0; array != null && i < array.length(); i++) {
            this.actions.add(new NotificareAction(array.getJSONObject(i)));
        }
        array = json.optJSONArray("attachments");
        for (int i = 0; array != null && i < array.length(); i++) {
            this.attachments.add(new NotificareAttachment(array.getJSONObject(i)));
        }
    }

    /**
     * The notification as far as the push message tells it: no content and no actions.
     */
    public NotificareNotification(NotificareRemoteMessage message) {
        this.notificationId = message.getId();
        this.type = message.getType();
        this.title = message.getTitle();
        this.message = message.getMessage();
        // An attachment is added only when the message carried one, so this constructor yields
        // zero or one attachment.
        if (message.getAttachment() != null) {
            this.attachments.add(message.getAttachment());
        }
    }

    // region Getters
    public String getNotificationId() {
        return this.notificationId;
    }

    public String getType() {
        return this.type;
    }

    /**
     * True for the types this SDK shows itself, TYPE_NONE included.
     */
    public boolean hasKnownType() {
        return KNOWN_TYPES.contains(this.type);
    }

    public String getTitle() {
        return this.title;
    }

    public String getMessage() {
        return this.message;
    }

    /**
     * Returns the stored list itself. Additions or removals made through it change this
     * notification and what toJSONObject and writeToParcel emit.
     */
    public List<NotificareContent> getContent() {
        return this.content;
    }

    /**
     * Builds a new list of the items whose type equals contentType, keeping their stored order. No
     * match gives an empty list. contentType must be non-null, because equals is called on it.
     */
    public List<NotificareContent> getContent(String contentType) {
        List<NotificareContent> result = new ArrayList<>();
        for (NotificareContent item : this.content) {
            if (contentType.equals(item.getType())) {
                result.add(item);
            }
        }
        return result;
    }

    public List<NotificareAction> getActions() {
        return this.actions;
    }

    public List<NotificareAttachment> getAttachments() {
        return this.attachments;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("_id", this.getNotificationId());
        json.put("type", this.getType());
        // Putting a null value removes the key, so a missing title or message is left out. It
        // reads back as null through isNull in the JSON constructor.
        json.put("title", this.getTitle());
        json.put("message", this.getMessage());
        // Each of the three arrays is always written, even when empty.
        JSONArray array = new JSONArray();
        for (NotificareContent item : this.content) {
            array.put(item.toJSONObject());
        }
        json.put("content", array);
        array = new JSONArray();
        for (NotificareAction item : this.actions) {
            array.put(item.toJSONObject());
        }
        json.put("actions", array);
        array = new JSONArray();
        for (NotificareAttachment item : this.attachments) {
            array.put(item.toJSONObject());
        }
        json.put("attachments", array);

        return json;
    }
    // endregion

    // region Parcelable
    public NotificareNotification(Parcel in) {
        // The class loader lets the Bundle rebuild the Parcelable items in the content, action and
        // attachment lists.
        Bundle data = in.readBundle(NotificareNotification.class.getClassLoader());
        this.notificationId = data.getString(ID_KEY);
        this.type = data.getString(TYPE_KEY);
        this.title = data.getString(TITLE_KEY);
        this.message = data.getString(MESSAGE_KEY);
        this.content = data.getParcelableArrayList(CONTENT_KEY);
        this.actions = data.getParcelableArrayList(ACTIONS_KEY);
        this.attachments = data.getParcelableArrayList(ATTACHMENTS_KEY);
    }

    public static final Parcelable.Creator<NotificareNotification> CREATOR = new Parcelable.Creator<NotificareNotification>() {

        @Override
        public NotificareNotification[] newArray(int size) {
            return new NotificareNotification[size];
        }

        @Override
        public NotificareNotification createFromParcel(Parcel source) {
            return new NotificareNotification(source);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle data = new Bundle();
        // These keys must match the ones read in the Parcel constructor. The order of the puts
        // does not matter, because the Bundle is read back by key.
        data.putString(ID_KEY, this.getNotificationId());
        data.putString(TYPE_KEY, this.getType());
        data.putString(TITLE_KEY, this.getTitle());
        data.putString(MESSAGE_KEY, this.getMessage());
        data.putParcelableArrayList(CONTENT_KEY, this.content);
        data.putParcelableArrayList(ACTIONS_KEY, this.actions);
        data.putParcelableArrayList(ATTACHMENTS_KEY, this.attachments);
        dest.writeBundle(data);
    }
    // endregion
}
