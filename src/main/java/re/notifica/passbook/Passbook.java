/*
 * Parses a pass into typed values for display while keeping the source JSON untouched. The
 * constructor reads the top-level keys and the optional "data" object. It turns dates and colour
 * strings into Date and ARGB int values, and field arrays into PassbookField lists. Parceling and
 * toJSONObject both work from the stored JSON, so a pass read from a Parcel is rebuilt by running
 * the constructor again.
 */
package re.notifica.passbook;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A pass parsed from JSON, identified by its "serial". Its PKPass-like "data" holds the fields,
 * colours and relevance. The JSON is kept as given, so that it round-trips whole.
 */
public class Passbook implements Parcelable {

    /**
     * Text colour of the back fields when the pass sets its own colours.
     */
    public static final int BACKFIELDS_COLOR = 0xFF333333;

    /**
     * Must match the whole string, with spaces allowed around the numbers. For example, "rgb( 51,
     * 51, 51 )" gives the groups 51, 51 and 51.
     */
    private static final Pattern RGB = Pattern.compile("rgb\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)");

    private static final String JSON_KEY = "json";

    /**
     * The object passed in, kept by reference. It is the source for writeToParcel and
     * toJSONObject.
     */
    private JSONObject json;
    private String serialNumber;
    private String application;
    private String barcode;
    private Date lastUpdated;
    private Double maxDistance;
    private Integer labelColor;
    private Integer foregroundColor;
    private List<PassbookField> primaryFields;
    private List<PassbookField> secondaryFields;
    private List<PassbookField> backFields;
    private List<RelevantLocation> locations = new ArrayList<>();
    private List<RelevantBeacon> beacons = new ArrayList<>();

    public Passbook(JSONObject json) throws JSONException {
        if (json.isNull("serial")) {
            throw new JSONException("invalid pass json value");
        }
        this.json = json;
        this.serialNumber = json.getString("serial");
        this.application = json.isNull("application") ? null : json.getString("application");
        this.barcode = json.isNull("barcode") ? null : json.getString("barcode");
        // An unreadable date gives null rather than failing the pass.
        this.lastUpdated = json.isNull("lastUpdated") ? null : parseDate(json.getString("lastUpdated"));
        // Without a data object, every value derived from it is null and every list is empty.
        JSONObject data = json.isNull("data") ? new JSONObject() : json.getJSONObject("data");
        this.maxDistance = data.isNull("maxDistance") ? null : data.getDouble("maxDistance");
        // Colours hold ARGB ints from parseColor, or null when the value is absent or unreadable.
        this.labelColor = data.isNull("labelColor") ? null : parseColor(data.getString("labelColor"));
        this.foregroundColor = data.isNull("foregroundColor") ? null : parseColor(data.getString("foregroundColor"));
        this.primaryFields = parseFields(data.optJSONArray("primaryFields"));
        this.secondaryFields = parseFields(data.optJSONArray("secondaryFields"));
        this.backFields = parseFields(data.optJSONArray("backFields"));
        JSONArray array = data.optJSONArray("locations");
        for (int i = 0; array != null && i < array.length(); i++) {
            this.locations.add(new RelevantLocation(array.getJSONObject(i)));
        }
        array = data.optJSONArray("beacons");
        for (int i = 0; array != null && i < array.length(); i++) {
            this.beacons.add(new RelevantBeacon(array.getJSONObject(i)));
        }
    }

    /**
     * Always returns a list, empty for a null array. An element without a key makes PassbookField
     * throw, which fails the whole pass.
     */
    private static List<PassbookField> parseFields(JSONArray array) throws JSONException {
        List<PassbookField> fields = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            fields.add(new PassbookField(array.getJSONObject(i)));
        }
        return fields;
    }

    /**
     * ISO 8601 in UTC, e.g. "2024-05-01T10:00:00.000Z"; fractions of a second are dropped. Null
     * when unreadable.
     */
    private static Date parseDate(String value) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // parse(String) reads from the start and stops after the seconds. Any suffix, such as
            // an offset like "+02:00", is not read, and the time is taken as UTC. A shorter value
            // such as "2024-05-01" throws ParseException and gives null.
            return format.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * "rgb(r, g, b)" or "#rrggbb"; null when unreadable.
     */
    private static Integer parseColor(String value) {
        Matcher matcher = RGB.matcher(value);
        if (matcher.matches()) {
            // Color.rgb gives an opaque colour. For example, rgb(51, 51, 51) becomes 0xFF333333,
            // the same value as BACKFIELDS_COLOR.
            return Color.rgb(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)));
        }
        try {
            // Handles "#rrggbb" and the other forms Color.parseColor accepts, such as "#aarrggbb".
            // Anything else throws IllegalArgumentException, which becomes null.
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // region Getters
    public String getSerialNumber() {
        return this.serialNumber;
    }

    public String getApplication() {
        return this.application;
    }

    public String getBarcode() {
        return this.barcode;
    }

    public Date getLastUpdated() {
        return this.lastUpdated;
    }

    /**
     * Metres within which the pass's locations make it relevant, or null.
     */
    public Double getMaxDistance() {
        return this.maxDistance;
    }

    public Integer getLabelColor() {
        return this.labelColor;
    }

    public Integer getForegroundColor() {
        return this.foregroundColor;
    }

    public List<PassbookField> getPrimaryFields() {
        return this.primaryFields;
    }

    public List<PassbookField> getSecondaryFields() {
        return this.secondaryFields;
    }

    public List<PassbookField> getBackFields() {
        return this.backFields;
    }

    public List<RelevantLocation> getLocations() {
        return this.locations;
    }

    public List<RelevantBeacon> getBeacons() {
        return this.beacons;
    }

    public JSONObject toJSONObject() throws JSONException {
        // Copies through a string round trip, so changes to the returned object do not reach the
        // stored JSON.
        return new JSONObject(this.json.toString());
    }
    // endregion

    /**
     * A place near which the pass is relevant.
     */
    public static class RelevantLocation {

        private double latitude;
        private double longitude;
        private String relevantText;

        public RelevantLocation(JSONObject json) throws JSONException {
            // Latitude and longitude are required. getDouble throws JSONException when either is
            // missing or not convertible to a number, which fails the whole pass.
            this.latitude = json.getDouble("latitude");
            this.longitude = json.getDouble("longitude");
            this.relevantText = json.isNull("relevantText") ? null : json.getString("relevantText");
        }

        public double getLatitude() {
            return this.latitude;
        }

        public double getLongitude() {
            return this.longitude;
        }

        public String getRelevantText() {
            return this.relevantText;
        }
    }

    /**
     * A beacon near which the pass is relevant; a null major or minor matches any.
     */
    public static class RelevantBeacon {

        private String proximityUUID;
        private Integer major;
        private Integer minor;
        private String relevantText;

        public RelevantBeacon(JSONObject json) throws JSONException {
            // proximityUUID is required, so a beacon without it fails the whole pass.
            this.proximityUUID = json.getString("proximityUUID");
            this.major = json.isNull("major") ? null : json.getInt("major");
            this.minor = json.isNull("minor") ? null : json.getInt("minor");
            this.relevantText = json.isNull("relevantText") ? null : json.getString("relevantText");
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

        public String getRelevantText() {
            return this.relevantText;
        }
    }

    // region Parcelable
    public static final Parcelable.Creator<Passbook> CREATOR = new Parcelable.Creator<Passbook>() {

        @Override
        public Passbook[] newArray(int size) {
            return new Passbook[size];
        }

        @Override
        public Passbook createFromParcel(Parcel source) {
            // The pass travels as its JSON string.
            Bundle data = source.readBundle(Passbook.class.getClassLoader());
            try {
                // Re-parsing recomputes every derived value. A JSONException is rethrown as
                // IllegalStateException, because createFromParcel cannot throw a checked
                // exception.
                return new Passbook(new JSONObject(data.getString(JSON_KEY)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle data = new Bundle();
        // Only the JSON string is written, so the parcel's size grows with the pass's full JSON.
        data.putString(JSON_KEY, this.json.toString());
        dest.writeBundle(data);
    }
    // endregion
}
