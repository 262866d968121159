/*
 * Records one visit to a region for reporting. The start time is taken at construction, and fixes
 * are appended with addLocation. toJSONObject builds the report with an end time read at the
 * moment it is called, so calling it twice gives two different end times.
 */
package re.notifica.model;

import android.location.Location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A stay inside a region: it starts when made, collects the fixes seen meanwhile and ends when it
 * is logged. Times are milliseconds since the epoch.
 */
public class NotificareRegionSession {

    private String regionId;
    private long start;
    private List<Location> locations = new ArrayList<>();

    public NotificareRegionSession(String regionId) {
        this.regionId = regionId;
        this.start = System.currentTimeMillis();
    }

    public void addLocation(Location location) {
        this.locations.add(location);
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("regionId", this.regionId);
        json.put("start", this.start);
        json.put("end", System.currentTimeMillis());
        JSONArray array = new JSONArray();
        // Fixes are written in the order they were added, duplicates included. Speed is in metres
        // per second, and course is the fix's bearing in degrees.
        for (Location location : this.locations) {
            JSONObject item = new JSONObject();
            item.put("latitude", location.getLatitude());
            item.put("longitude", location.getLongitude());
            item.put("altitude", location.getAltitude());
            item.put("accuracy", location.getAccuracy());
            item.put("speed", location.getSpeed());
            item.put("course", location.getBearing());
            item.put("timestamp", location.getTime());
            array.put(item);
        }
        json.put("locations", array);

        return json;
    }
}
