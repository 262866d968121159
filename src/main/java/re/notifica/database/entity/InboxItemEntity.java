/*
 * Describes one inbox entry stored by Room. It holds the key and notification id as text, the
 * notification payload, two dates turned into storable values by the listed converters, and two
 * nullable flags. An index on item_id covers queries that filter by notification id.
 */
package re.notifica.database.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import org.json.JSONObject;

import java.util.Date;

import re.notifica.database.converter.DateConverter;
import re.notifica.database.converter.JSONObjectConverter;

/**
 * A row of the `inbox` table: `_id` is the inbox item id, `item_id` the notification id. Every
 * column but the key may be NULL.
 */
@Entity(tableName = "inbox",
        indices = {@Index(value = "item_id", name = "item_id_index")})
@TypeConverters({DateConverter.class, JSONObjectConverter.class})
public class InboxItemEntity {

    // Room requires a non-null primary key, but setId does not check, so callers must set a
    // non-null id before the entity is inserted.
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "_id")
    private String id;

    @ColumnInfo(name = "item_id")
    private String itemId;

    // Whole notification payload kept as one JSONObject and stored through JSONObjectConverter.
    @ColumnInfo(name = "notification_json")
    private JSONObject notificationJSON;

    // Boxed Boolean, so status can be true, false or null; the same holds for visible.
    @ColumnInfo(name = "status")
    private Boolean status;

    // Stored through DateConverter, as expires is.
    @ColumnInfo(name = "timestamp")
    private Date timestamp;

    @ColumnInfo(name = "expires")
    private Date expires;

    @ColumnInfo(name = "visible")
    private Boolean visible;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public JSONObject getNotificationJSON() {
        return notificationJSON;
    }

    public void setNotificationJSON(JSONObject notificationJSON) {
        this.notificationJSON = notificationJSON;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Date getExpires() {
        return expires;
    }

    public void setExpires(Date expires) {
        this.expires = expires;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }
}
