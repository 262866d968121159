/*
 * Base for transport-specific push messages. A subclass's constructor fills the protected fields
 * from its own payload, and the getters expose them to the rest of the SDK, such as the
 * NotificareNotification constructor that takes a message. Parceling is shared here: all fields go
 * into one Bundle and are read back in the protected Parcel constructor. Each concrete subclass
 * supplies its own CREATOR that calls that constructor.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A push message as the SDK reads it, whatever transport brought it. It carries enough to post a
 * notification and add an inbox item before the full notification is fetched.
 */
public abstract class NotificareRemoteMessage implements Parcelable {

    protected String id;
    protected String inboxItemId;
    protected long sentTime;
    protected Boolean visible;
    protected long expires;
    protected boolean notify;
    protected String type;
    protected String title;
    protected String message;
    protected NotificareAttachment attachment;

    private static final String ID_KEY = "id";
    private static final String INBOX_ITEM_ID_KEY = "inbox_item_id";
    private static final String SENT_TIME_KEY = "sent_time";
    private static final String VISIBLE_KEY = "visible";
    private static final String EXPIRES_KEY = "expires";
    private static final String NOTIFY_KEY = "notify";
    private static final String TYPE_KEY = "type";
    private static final String TITLE_KEY = "title";
    private static final String MESSAGE_KEY = "message";
    private static final String ATTACHMENT_KEY = "attachment";

    /**
     * For subclasses that fill the fields themselves. Every field starts at its Java default:
     * null, 0 or false.
     */
    protected NotificareRemoteMessage() {
    }

    // region Getters
    /**
     * The notification id.
     */
    public String getId() {
        return this.id;
    }

    public String getInboxItemId() {
        return this.inboxItemId;
    }

    public long getSentTime() {
        return this.sentTime;
    }

    public Boolean getVisible() {
        return this.visible;
    }

    /**
     * Expiry of the inbox item in milliseconds since the epoch, 0 for none.
     */
    public long getExpires() {
        return this.expires;
    }

    public boolean shouldNotify() {
        return this.notify;
    }

    public String getType() {
        return this.type;
    }

    public String getTitle() {
        return this.title;
    }

    public String getMessage() {
        return this.message;
    }

    public NotificareAttachment getAttachment() {
        return this.attachment;
    }
    // endregion

    // region Parcelable
    protected NotificareRemoteMessage(Parcel in) {
        // Missing keys read as null for the strings and the attachment, 0 for the times and false
        // for the flags.
        Bundle data = in.readBundle(NotificareRemoteMessage.class.getClassLoader());
        this.id = data.getString(ID_KEY);
        this.inboxItemId = data.getString(INBOX_ITEM_ID_KEY);
        this.sentTime = data.getLong(SENT_TIME_KEY);
        // The primitive boolean read here is boxed, so after unparcelling visible is never null.
        this.visible = data.getBoolean(VISIBLE_KEY);
        this.expires = data.getLong(EXPIRES_KEY);
        this.notify = data.getBoolean(NOTIFY_KEY);
        this.type = data.getString(TYPE_KEY);
        this.title = data.getString(TITLE_KEY);
        this.message = data.getString(MESSAGE_KEY);
        this.attachment = data.getParcelable(ATTACHMENT_KEY);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The keys must match those read in the Parcel constructor, so a new field needs a put
        // here and a get there.
        Bundle data = new Bundle();
        data.putString(ID_KEY, this.getId());
        data.putString(INBOX_ITEM_ID_KEY, this.getInboxItemId());
        data.putLong(SENT_TIME_KEY, this.getSentTime());
        data.putBoolean(VISIBLE_KEY, this.getVisible());
        data.putLong(EXPIRES_KEY, this.getExpires());
        data.putBoolean(NOTIFY_KEY, this.shouldNotify());
        data.putString(TYPE_KEY, this.getType());
        data.putString(TITLE_KEY, this.getTitle());
        data.putString(MESSAGE_KEY, this.getMessage());
        data.putParcelable(ATTACHMENT_KEY, this.getAttachment());
        dest.writeBundle(data);
    }
    // endregion
}
