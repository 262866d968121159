/*
 * Holds one beacon parsed from JSON and passes it between components as a Bundle inside a Parcel,
 * for example as the beacon extra of NotificareBeaconManager's broadcasts. Major and minor are
 * boxed, so a missing value stays null on both paths. It defines no equals or hashCode of its own,
 * so maps keyed by it compare beacons by identity.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Beacon of a region, parsed from JSON and identified by its "_id". A sighting matches it by
 * proximity UUID, major and minor.
 */
public class NotificareBeacon implements Parcelable {

    private String beaconId;
    private String name;
    private String proximityUUID;
    private Integer major;
    private Integer minor;
    private String regionId;

    /**
     * The Bundle keys differ from the JSON names: "id" holds what JSON calls "_id",
     * "proximity_uuid" holds "proximityUUID", and "region_id" holds "region".
     */
    private static final String ID_KEY = "id";
    private static final String NAME_KEY = "name";
    private static final String PROXIMITY_UUID_KEY = "proximity_uuid";
    private static final String MAJOR_KEY = "major";
    private static final String MINOR_KEY = "minor";
    private static final String REGION_ID_KEY = "region_id";

    public NotificareBeacon(JSONObject json) throws JSONException {
        // Only _id is required; isNull also covers a missing key.
        if (json.isNull("_id")) {
            throw new JSONException("invalid beacon json value");
        }
        this.beaconId = json.getString("_id");
        this.name = json.isNull("name") ? null : json.getString("name");
        this.proximityUUID = json.isNull("proximityUUID") ? null : json.getString("proximityUUID");
        // getInt rejects the whole beacon with a JSONException for a non-numeric value, while a
        // numeric string such as "7" is coerced to 7.
        this.major = json.isNull("major") ? null : json.getInt("major");
        this.minor = json.isNull("minor") ? null : json.getInt("minor");
        this.regionId = json.isNull("region") ? null : json.getString("region");
    }

    // region Getters
    public String getBeaconId() {
        return this.beaconId;
    }

    public String getName() {
        return this.name;
    }

    public String getProximityUUID() {
        return this.proximityUUID;
    }

    public Integer getMajor() {
        return this.major;
    }

    public Integer getMinor() {
        return this.minor;
    }

    public String getRegionId() {
        return this.regionId;
    }
    // endregion

    // region Parcelable
    public NotificareBeacon(Parcel in) {
        Bundle data = in.readBundle(NotificareBeacon.class.getClassLoader());
        this.beaconId = data.getString(ID_KEY);
        this.name = data.getString(NAME_KEY);
        this.proximityUUID = data.getString(PROXIMITY_UUID_KEY);
        // containsKey tells a written 0 apart from an absent value; getInt alone would turn a
        // missing major into 0.
        this.major = data.containsKey(MAJOR_KEY) ? data.getInt(MAJOR_KEY) : null;
        this.minor = data.containsKey(MINOR_KEY) ? data.getInt(MINOR_KEY) : null;
        this.regionId = data.getString(REGION_ID_KEY);
    }

    public static final Parcelable.Creator<NotificareBeacon> CREATOR = new Parcelable.Creator<NotificareBeacon>() {

        @Override
        public NotificareBeacon[] newArray(int size) {
            return new NotificareBeacon[size];
        }

        @Override
        public NotificareBeacon createFromParcel(Parcel source) {
            return new NotificareBeacon(source);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null major or minor is left out and reads back as null.
        Bundle data = new Bundle();
        data.putString(ID_KEY, this.getBeaconId());
        data.putString(NAME_KEY, this.getName());
        data.putString(PROXIMITY_UUID_KEY, this.getProximityUUID());
        if (this.getMajor() != null) {
            data.putInt(MAJOR_KEY, this.getMajor());
        }
        if (this.getMinor() != null) {
            data.putInt(MINOR_KEY, this.getMinor());
        }
        data.putString(REGION_ID_KEY, this.getRegionId());
        dest.writeBundle(data);
    }
    // endregion
}
