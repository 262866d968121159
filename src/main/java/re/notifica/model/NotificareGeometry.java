/*
 * Reads a point's coordinates from GeoJSON and writes them back as a Point.
 */
package re.notifica.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A GeoJSON Point; its coordinates are [longitude, latitude].
 */
public class NotificareGeometry {

    private double latitude;
    private double longitude;

    public NotificareGeometry(JSONObject json) throws JSONException {
        JSONArray coordinates = json.getJSONArray("coordinates");
        // GeoJSON puts longitude first, so [4.9, 52.37] gives longitude 4.9 and latitude 52.37.
        // Fewer than two numbers throw a JSONException, any extra numbers are ignored, and the
        // type is never checked.
        this.longitude = coordinates.getDouble(0);
        this.latitude = coordinates.getDouble(1);
    }

    // region Getters
    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", "Point");
        json.put("coordinates", new JSONArray().put(this.getLongitude()).put(this.getLatitude()));

        return json;
    }
    // endregion
}
