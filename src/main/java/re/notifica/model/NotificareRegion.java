/*
 * Describes a geofence and answers whether a location lies inside it. The JSON constructor always
 * reads a centre geometry and an optional distance. When advancedGeometry is present, it also
 * reads the polygon ring, which contains then uses instead of the circle. Equality and hashing use
 * only the region id, so two objects with the same id count as one in sets and maps whatever their
 * shape.
 */
package re.notifica.model;

import android.location.Location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Region parsed from JSON, identified by its "_id": a circle of radius "distance" (metres) around
 * its geometry, or a polygon when it has an advanced geometry.
 */
public class NotificareRegion {

    private String regionId;
    private String name;
    private NotificareGeometry geometry;
    private JSONObject advancedGeometry;
    private Double distance;
    // Outer ring of the polygon as [longitude, latitude] pairs.
    private List<double[]> polygon = new ArrayList<>();

    public NotificareRegion(JSONObject json) throws JSONException {
        if (json.isNull("_id") || json.isNull("geometry")) {
            throw new JSONException("invalid region json value");
        }
        this.regionId = json.getString("_id");
        this.name = json.isNull("name") ? null : json.getString("name");
        this.geometry = new NotificareGeometry(json.getJSONObject("geometry"));
        // Distance may be absent, and a circular region without it contains no location.
        this.distance = json.isNull("distance") ? null : json.getDouble("distance");
        if (!json.isNull("advancedGeometry")) {
            this.advancedGeometry = json.getJSONObject("advancedGeometry");
            // Only the first ring of coordinates is read, so contains ignores any later rings. A
            // point with fewer than two numbers makes getDouble throw and fails the parse.
            JSONArray ring = this.advancedGeometry.getJSONArray("coordinates").getJSONArray(0);
            for (int i = 0; i < ring.length(); i++) {
                this.polygon.add(new double[]{ring.getJSONArray(i).getDouble(0), ring.getJSONArray(i).getDouble(1)});
            }
        }
    }

    // region Getters
    public String getRegionId() {
        return this.regionId;
    }

    public String getName() {
        return this.name;
    }

    public NotificareGeometry getGeometry() {
        return this.geometry;
    }

    public Double getDistance() {
        return this.distance;
    }

    public boolean isPolygonRegion() {
        return this.advancedGeometry != null;
    }

    /**
     * Inside the polygon (ray casting), or for a circle within its distance of the centre.
     */
    public boolean contains(Location location) {
        if (!isPolygonRegion()) {
            float[] results = new float[1];
            // distanceBetween writes the distance in metres into results[0].
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), this.geometry.getLatitude(), this.geometry.getLongitude(), results);
            return this.distance != null && results[0] <= this.distance;
        }
        double x = location.getLongitude();
        double y = location.getLatitude();
        boolean inside = false;
        // Ray casting: j trails i by one vertex, starting at the last, so every edge is tested,
        // including the closing one. Each edge crossed by a ray running east from the point flips
        // inside. Example with the square (0,0),(10,0),(10,10),(0,10) and the point (5,5): only
        // the edge from (10,0) to (10,10) crosses y=5 east of x=5, at x=10, so inside ends true.
        // An empty polygon gives false.
        for (int i = 0, j = this.polygon.size() - 1; i < this.polygon.size(); j = i++) {
            double[] a = this.polygon.get(i);
            double[] b = this.polygon.get(j);
            // The first test requires the edge's ends to lie on opposite sides of y. This also
            // keeps b[1] - a[1] from being zero in the division.
            if ((a[1] > y) != (b[1] > y) && x < (b[0] - a[0]) * (y - a[1]) / (b[1] - a[1]) + a[0]) {
                inside = !inside;
            }
        }
        return inside;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("_id", this.getRegionId());
        json.put("name", this.getName());
        json.put("geometry", this.getGeometry().toJSONObject());
        // Null values remove their keys. A circle-only region is written without advancedGeometry,
        // and a missing name or distance is left out.
        json.put("advancedGeometry", this.advancedGeometry);
        json.put("distance", this.getDistance());

        return json;
    }
    // endregion

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof NotificareRegion) {
            // regionId is never null here, because the constructor rejects a missing id.
            return this.regionId.equals(((NotificareRegion) o).regionId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.regionId.hashCode();
    }
}
