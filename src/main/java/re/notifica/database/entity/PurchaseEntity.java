/*
 * Maps one purchase to a Room row: when reading, Room builds instances through the no-argument
 * constructor and the setters, and when writing it reads the getters, passing the Date and
 * JSONObject columns through the listed type converters.
 */
package re.notifica.database.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import org.json.JSONObject;

import java.util.Date;

import re.notifica.database.converter.DateConverter;
import re.notifica.database.converter.JSONObjectConverter;

/**
 * A row of the `purchases` table, keyed by `_id`. Every other column may be NULL.
 */
@Entity(tableName = "purchases")
@TypeConverters({DateConverter.class, JSONObjectConverter.class})
public class PurchaseEntity {

    // @NonNull makes this column NOT NULL, so every row needs an id.
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "_id")
    private String id;

    // Stored as one column through JSONObjectConverter rather than as separate columns.
    @ColumnInfo(name = "transaction_json")
    private JSONObject transactionJSON;

    // Stored through DateConverter and may be NULL.
    @ColumnInfo(name = "time")
    private Date time;

    @ColumnInfo(name = "product_id")
    private String productId;

    // Boxed, so a row can hold true, false or NULL, and NULL stays distinct from false.
    @ColumnInfo(name = "verified")
    private Boolean verified;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public JSONObject getTransactionJSON() {
        return transactionJSON;
    }

    public void setTransactionJSON(JSONObject transactionJSON) {
        this.transactionJSON = transactionJSON;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public Boolean getVerified() {
        return verified;
    }

    public void setVerified(Boolean verified) {
        this.verified = verified;
    }
}
