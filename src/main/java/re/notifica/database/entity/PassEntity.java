/*
 * Describes one stored pass for Room. It holds the serial-number key, the pass payload as a JSON
 * object, a voided flag, relevance, expiry and last-update dates, a maximum distance, and grouping
 * and type strings. Dates and the payload are turned into storable values by the listed
 * converters. An index on expiration_date_timestamp covers queries that filter or sort by expiry.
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
 * A row of the `passes` table, keyed by serial number. Every other column may be NULL.
 */
@Entity(tableName = "passes",
        indices = {@Index(value = "expiration_date_timestamp", name = "expiration_date_timestamp_index")})
@TypeConverters({DateConverter.class, JSONObjectConverter.class})
public class PassEntity {

    // Room requires a non-null primary key, but setSerialNumber does not check, so callers must
    // set a serial number before the entity is inserted; two passes with the same serial number
    // refer to the same row.
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "serial_number")
    private String serialNumber;

    // Whole pass payload kept as one JSONObject and stored through JSONObjectConverter.
    @ColumnInfo(name = "pass_json")
    private JSONObject passJSON;

    // Boxed Boolean, so voided can be true, false or null.
    @ColumnInfo(name = "voided")
    private Boolean voided;

    @ColumnInfo(name = "relevance_date_timestamp")
    private Date relevanceDateTimestamp;

    // Boxed Double, so a pass with no distance holds null, which stays distinct from a distance of
    // 0.
    @ColumnInfo(name = "max_distance")
    private Double maxDistance;

    @ColumnInfo(name = "grouping_identifier")
    private String groupingIdentifier;

    // The field is named type but the column is pass_type, so SQL queries must use the column
    // name.
    @ColumnInfo(name = "pass_type")
    private String type;

    // Indexed column, stored through DateConverter like the other Date fields.
    @ColumnInfo(name = "expiration_date_timestamp")
    private Date expirationDateTimestamp;

    @ColumnInfo(name = "last_updated_timestamp")
    private Date lastUpdatedTimestamp;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public JSONObject getPassJSON() {
        return passJSON;
    }

    public void setPassJSON(JSONObject passJSON) {
        this.passJSON = passJSON;
    }

    public Boolean getVoided() {
        return voided;
    }

    public void setVoided(Boolean voided) {
        this.voided = voided;
    }

    public Date getRelevanceDateTimestamp() {
        return relevanceDateTimestamp;
    }

    public void setRelevanceDateTimestamp(Date relevanceDateTimestamp) {
        this.relevanceDateTimestamp = relevanceDateTimestamp;
    }

    public Double getMaxDistance() {
        return maxDistance;
    }

    public void setMaxDistance(Double maxDistance) {
        this.maxDistance = maxDistance;
    }

    public String getGroupingIdentifier() {
        return groupingIdentifier;
    }

    public void setGroupingIdentifier(String groupingIdentifier) {
        this.groupingIdentifier = groupingIdentifier;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getExpirationDateTimestamp() {
        return expirationDateTimestamp;
    }

    public void setExpirationDateTimestamp(Date expirationDateTimestamp) {
        this.expirationDateTimestamp = expirationDateTimestamp;
    }

    public Date getLastUpdatedTimestamp() {
        return lastUpdatedTimestamp;
    }

    public void setLastUpdatedTimestamp(Date lastUpdatedTimestamp) {
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
    }
}
