/*
 * Holds one inbox entry, either given field by field or derived from a received remote message.
 */
package re.notifica.model;

import java.util.Date;

/**
 * Inbox entry of a received notification, identified by its inbox item id.
 */
public class NotificareInboxItem {

    private String itemId;
    private NotificareNotification notification;
    private boolean status;
    private Date timestamp;
    private Boolean visible;
    private Date expires;

    public NotificareInboxItem(String itemId, NotificareNotification notification, boolean status, Date timestamp, Boolean visible, Date expires) {
        this.itemId = itemId;
        this.notification = notification;
        this.status = status;
        this.timestamp = timestamp;
        this.visible = visible;
        this.expires = expires;
    }

    /**
     * An unopened item holding the notification as far as the message tells it.
     */
    public NotificareInboxItem(NotificareRemoteMessage message) {
        // The item starts unopened. Date takes the sent time and expiry as milliseconds since the
        // epoch; an expiry of 0 or less means there is none, so getExpires returns null, while any
        // positive value becomes a Date.
        this(message.getInboxItemId(), new NotificareNotification(message), false, new Date(message.getSentTime()),
                message.getVisible(), message.getExpires() > 0 ? new Date(message.getExpires()) : null);
    }

    // region Getters
    public String getItemId() {
        return this.itemId;
    }

    public NotificareNotification getNotification() {
        return this.notification;
    }

    /**
     * True once the item was opened.
     */
    public boolean getStatus() {
        return this.status;
    }

    public Date getTimestamp() {
        return this.timestamp;
    }

    public Boolean getVisible() {
        return this.visible;
    }

    public Date getExpires() {
        return this.expires;
    }
    // endregion
}
