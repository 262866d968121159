/*
 * Turns two broadcast actions into location manager calls. A location update passes the last
 * location of the batch to handleLocationUpdate. For a geofence transition, each triggering
 * geofence's request id is resolved to a NotificareRegion rebuilt from saved preferences, then
 * handleRegionEnter or handleRegionExit is called. Without a location manager, the broadcast is
 * dropped rather than queued.
 */
package re.notifica.location.gms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationResult;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashMap;
import java.util.Map;

import re.notifica.Notificare;
import re.notifica.location.LocationManager;
import re.notifica.model.NotificareRegion;
import re.notifica.util.Log;

/**
 * Receives the fused provider's location updates and the geofence transitions that
 * LocationManagerImpl registers, and hands them to the location manager.
 */
public class LocationReceiver extends BroadcastReceiver {

    private static final String TAG = LocationReceiver.class.getSimpleName();

    private static final String ACTION_LOCATION_UPDATED = "re.notifica.intent.action.LocationUpdated";
    private static final String ACTION_GEOFENCE_TRANSITION = "re.notifica.intent.action.GeofenceTransition";

    /**
     * The regions are looked up in the saved state, so that a transition that starts the process finds
     * them: the entered and tracked polygon regions first (LocationManagerImpl compares them by
     * equality), then the nearest regions last fetched, which keep the entered ones that left the list.
     */
    private static final String SAVED_STATE_PREFERENCES = "re.notifica.preferences.SavedState";
    private static final String[] SAVED_STATE_REGION_KEYS = {"enteredNotificareRegions", "trackedNotificareRegions", "nearestNotificareRegions"};

    @Override
    public void onReceive(Context context, Intent intent) {
        LocationManager locationManager = Notificare.shared().getLocationManager();
        if (intent == null || locationManager == null) {
            Log.w(TAG, "no location manager to handle " + intent);
            return;
        }

        if (ACTION_LOCATION_UPDATED.equals(intent.getAction())) {
            LocationResult result = LocationResult.extractResult(intent);
            // Only the newest location of a batched result is handled; earlier ones in the batch
            // are ignored.
            if (result != null && result.getLastLocation() != null) {
                locationManager.handleLocationUpdate(result.getLastLocation());
            }
        } else if (ACTION_GEOFENCE_TRANSITION.equals(intent.getAction())) {
            GeofencingEvent event = GeofencingEvent.fromIntent(intent);
            // On any error the whole event is dropped; the error code is logged as null when the
            // intent held no event.
            if (event == null || event.hasError() || event.getTriggeringGeofences() == null) {
                Log.w(TAG, "geofencing error " + (event != null ? event.getErrorCode() : null));
                return;
            }

            Map<String, NotificareRegion> regions = loadRegions(context);
            for (Geofence geofence : event.getTriggeringGeofences()) {
                // The geofence request id is used directly as the region id.
                NotificareRegion region = regions.get(geofence.getRequestId());
                if (region == null) {
                    Log.w(TAG, "unknown region " + geofence.getRequestId());
                } else if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    locationManager.handleRegionEnter(region);
                } else if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    locationManager.handleRegionExit(region);
                }
            }
        }
    }

    private Map<String, NotificareRegion> loadRegions(Context context) {
        SharedPreferences savedState = context.getSharedPreferences(SAVED_STATE_PREFERENCES, Context.MODE_PRIVATE);
        Map<String, NotificareRegion> regions = new HashMap<>();

        for (String key : SAVED_STATE_REGION_KEYS) {
            try {
                // A missing key reads as an empty array, adding no regions.
                JSONArray jsonArray = new JSONArray(savedState.getString(key, "[]"));
                for (int i = 0; i < jsonArray.length(); i++) {
                    NotificareRegion region = new NotificareRegion(jsonArray.getJSONObject(i));
                    // The first key that lists a region wins, which gives the entered and tracked
                    // copies priority over the nearest ones.
                    if (!regions.containsKey(region.getRegionId())) {
                        regions.put(region.getRegionId(), region);
                    }
                }
            } catch (JSONException e) {
                // A parse error stops only the current key; regions already read from it stay in
                // the map and later keys still load.
                Log.e(TAG, "could not load " + key + ": " + e.getMessage());
            }
        }

        return regions;
    }
}
