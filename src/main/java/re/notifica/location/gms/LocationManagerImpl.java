/*
 * Tracks device location and region presence with the Google Play services location APIs and
 * reports both to the Notificare backend. enableLocationUpdates creates the fused location,
 * geofencing and geocoder clients and starts updates. Fixes and geofence transitions are delivered
 * as broadcasts to LocationReceiver, each under its own action. handleLocationUpdate processes a
 * fix: it feeds region sessions, detects polygon entry and exit, and sends the location upstream;
 * a successful send fetches nearby regions, which refreshGeofences registers as geofences.
 * handleRegionEnter and handleRegionExit process geofence transitions. Entered geofence ids,
 * entered regions and tracked regions live in memory and are mirrored to SharedPreferences, while
 * region sessions exist only in memory.
 */
package re.notifica.location.gms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.location.LocationManager;
import re.notifica.model.NotificareRegion;
import re.notifica.model.NotificareRegionSession;
import re.notifica.util.Log;

public class LocationManagerImpl implements LocationManager {

    private static final String TAG = "LocationManagerImpl";

    private static final String SETTINGS_PREFERENCES = "re.notifica.preferences.Settings";
    private static final String SETTINGS_KEY_LOCATION_UPDATES = "locationUpdates";
    /**
     * Minimum distance in metres between backend location reports, checked by
     * shouldUpdateLocation. It is separate from the displacement set on the fused LocationRequest,
     * which comes from Notificare settings.
     */
    public static final int LOCATION_UPDATES_API_UPDATE_SMALLEST_DISPLACEMENT = 250;

    /**
     * Preferences file holding the three JSON-array snapshots below; each key is rewritten whole
     * on every change.
     */
    private static final String SAVED_STATE_PREFERENCES = "re.notifica.preferences.SavedState";
    private static final String SAVED_STATE_KEY_ENTERED_GEOFENCES = "enteredGeofences";
    private static final String SAVED_STATE_KEY_ENTERED_NOTIFICARE_REGIONS = "enteredNotificareRegions";
    private static final String SAVED_STATE_KEY_TRACKED_NOTIFICARE_REGIONS = "trackedNotificareRegions";

    private Context mContext;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    private GeofencingClient mGeofencingClient;

    /**
     * Both PendingIntents target LocationReceiver with request code 0. Their different actions
     * keep them distinct, so FLAG_CANCEL_CURRENT on the second one does not cancel the first.
     */
    private PendingIntent mLocationPendingIntent;
    private PendingIntent mGeofencePendingIntent;

    /**
     * Set only after requestLocationUpdates succeeds. It selects between the initial path and the
     * auth-status refresh path in startLocationUpdates.
     */
    private boolean mLocationUpdatesStarted;
    /**
     * Set as soon as the initial lookup begins and cleared by stopLocationUpdates. The pending
     * lookup checks it so that work started before a disable is dropped.
     */
    private boolean mLocationUpdatesRequested;

    /**
     * Null when the platform has no Geocoder, or after disableLocationUpdates;
     * handleLocationUpdate then sends no country code.
     */
    private Geocoder mGeocoder;

    /**
     * Last fix that passed the range check in handleLocationUpdate; it is set to null when the
     * foreground permission is found missing.
     */
    private Location mLastKnownLocation;
    /**
     * Last fix the backend accepted through updateLocation, used as the origin for the distance
     * check; reset to null after a successful clearLocation.
     */
    private Location mLastUpdatedLocation;

    /**
     * Null until the first refreshGeofences. stopLocationUpdates only empties it, so null marks
     * the very first registration, which first removes everything tied to mGeofencePendingIntent.
     */
    private List<Geofence> mGeofences;
    /**
     * Turned on by refreshGeofences once background permission allows it. While true, a repeated
     * start skips the nearest-geofence fetch.
     */
    private boolean mGeofencingStarted;
    /**
     * Ids of geofences whose enter transition was handled; they stay here until the matching exit
     * or stopLocationUpdates.
     */
    private Set<String> mEnteredGeofenceIds;
    /**
     * Polygon regions the device is inside, judged from fixes; membership relies on the region
     * type's equals and hashCode.
     */
    private Set<NotificareRegion> mEnteredRegions;
    /**
     * Polygon regions whose geofence was entered; handleLocationUpdate tests each fix against each
     * of them.
     */
    private Set<NotificareRegion> mTrackedRegions;

    /**
     * Open sessions keyed by region id. They are not persisted, so they are lost with the process.
     */
    private Map<String, NotificareRegionSession> mRegionSessions = new HashMap<>();

    /**
     * Builds both broadcast PendingIntents and restores the three persisted sets. The Play
     * services clients are not created until enableLocationUpdates, so location calls made before
     * it find null clients.
     */
    public LocationManagerImpl(Context context) {
        mContext = context;

        Intent locationIntent = new Intent(mContext, LocationReceiver.class);
        locationIntent.setAction("re.notifica.intent.action.LocationUpdated");
        mLocationPendingIntent = PendingIntent.getBroadcast(mContext, 0, locationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent geofenceIntent = new Intent(mContext, LocationReceiver.class);
        geofenceIntent.setAction("re.notifica.intent.action.GeofenceTransition");
        mGeofencePendingIntent = PendingIntent.getBroadcast(mContext, 0, geofenceIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

        mEnteredGeofenceIds = loadEnteredGeofences();
        mEnteredRegions = loadEnteredRegions();
        mTrackedRegions = loadTrackedRegions();
    }

    public SharedPreferences getSavedState() {
        return mContext.getSharedPreferences(SAVED_STATE_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * A JSONArray built from a set of strings is a plain string array. apply commits to the
     * in-memory preferences at once and writes to disk in the background.
     */
    private void storeEnteredGeofences(Set<String> enteredGeofenceIds) {
        JSONArray jsonArray = new JSONArray(enteredGeofenceIds);

        SharedPreferences.Editor editor = getSavedState().edit();
        editor.putString(SAVED_STATE_KEY_ENTERED_GEOFENCES, jsonArray.toString());
        editor.apply();
    }

    /**
     * A region whose toJSONObject throws is logged and left out, so it is missing after the next
     * reload even though it stays in memory.
     */
    private void storeEnteredRegions(Set<NotificareRegion> enteredRegions) {
        JSONArray jsonArray = new JSONArray();

        for (NotificareRegion region : enteredRegions) {
            try {
                jsonArray.put(region.toJSONObject());
            } catch (JSONException e) {
                Log.w(TAG, "error serializing region " + region.getRegionId());
            }
        }

        SharedPreferences.Editor editor = getSavedState().edit();
        editor.putString(SAVED_STATE_KEY_ENTERED_NOTIFICARE_REGIONS, jsonArray.toString());
        editor.apply();
    }

    private void storeTrackedRegions(Set<NotificareRegion> trackedRegions) {
        JSONArray jsonArray = new JSONArray();

        for (NotificareRegion region : trackedRegions) {
            try {
                jsonArray.put(region.toJSONObject());
            } catch (JSONException e) {
                Log.w(TAG, "error serializing region " + region.getRegionId());
            }
        }

        SharedPreferences.Editor editor = getSavedState().edit();
        editor.putString(SAVED_STATE_KEY_TRACKED_NOTIFICARE_REGIONS, jsonArray.toString());
        editor.apply();
    }

    /**
     * Returns an empty set when nothing is stored. On malformed JSON, ids read before the failure
     * are kept and the rest are dropped.
     */
    private Set<String> loadEnteredGeofences() {
        String geofences = getSavedState().getString(SAVED_STATE_KEY_ENTERED_GEOFENCES, null);

        Set<String> enteredGeofenceIds = new HashSet<>();

        if (geofences != null) {
            try {
                JSONArray jsonArray = new JSONArray(geofences);

                for (int i = 0; i < jsonArray.length(); i++) {
                    enteredGeofenceIds.add(jsonArray.getString(i));
                }
            } catch (JSONException e) {
                Log.e(TAG, "could not load entered geofences");
            }
        }

        return enteredGeofenceIds;
    }

    /**
     * Behaves like loadEnteredGeofences, including the partial result on a JSON error; the raw
     * stored string is logged at verbose level.
     */
    private Set<NotificareRegion> loadEnteredRegions() {
        String regions = getSavedState().getString(SAVED_STATE_KEY_ENTERED_NOTIFICARE_REGIONS, null);
        Log.v(TAG, "loaded entered regions: " + regions);

        Set<NotificareRegion> enteredRegions = new HashSet<>();

        if (regions != null) {
            try {
                JSONArray jsonArray = new JSONArray(regions);

                for (int i = 0; i < jsonArray.length(); i++) {
                    enteredRegions.add(new NotificareRegion(jsonArray.getJSONObject(i)));
                }
            } catch (JSONException e) {
                Log.e(TAG, "could not load entered regions: " + e.getMessage());
            }
        }

        return enteredRegions;
    }

    /**
     * Same load pattern as loadEnteredRegions, reading the tracked-regions key.
     */
    private Set<NotificareRegion> loadTrackedRegions() {
        String regions = getSavedState().getString(SAVED_STATE_KEY_TRACKED_NOTIFICARE_REGIONS, null);
        Log.v(TAG, "loaded tracked regions: " + regions);

        Set<NotificareRegion> trackedRegions = new HashSet<>();

        if (regions != null) {
            try {
                JSONArray jsonArray = new JSONArray(regions);

                for (int i = 0; i < jsonArray.length(); i++) {
                    trackedRegions.add(new NotificareRegion(jsonArray.getJSONObject(i)));
                }
            } catch (JSONException e) {
                Log.e(TAG, "could not load tracked regions: " + e.getMessage());
            }
        }

        return trackedRegions;
    }

    /**
     * Geofence state is keyed by the region id string, while the region sets below hold region
     * objects.
     */
    public boolean isInsideGeofence(NotificareRegion region) {
        return mEnteredGeofenceIds.contains(region.getRegionId());
    }

    /**
     * Each setter changes its set and then persists the whole set; adding an id already present,
     * or removing one that is absent, still rewrites the stored value.
     */
    public void setInsideGeofence(NotificareRegion region) {
        mEnteredGeofenceIds.add(region.getRegionId());
        storeEnteredGeofences(mEnteredGeofenceIds);
    }

    public void setOutsideGeofence(NotificareRegion region) {
        mEnteredGeofenceIds.remove(region.getRegionId());
        storeEnteredGeofences(mEnteredGeofenceIds);
    }

    public boolean isInsideRegion(NotificareRegion region) {
        return mEnteredRegions.contains(region);
    }

    public void setInsideRegion(NotificareRegion region) {
        mEnteredRegions.add(region);
        storeEnteredRegions(mEnteredRegions);
    }

    public void setOutsideRegion(NotificareRegion region) {
        mEnteredRegions.remove(region);
        storeEnteredRegions(mEnteredRegions);
    }

    public void trackRegion(NotificareRegion region) {
        mTrackedRegions.add(region);
        storeTrackedRegions(mTrackedRegions);
    }

    public void untrackRegion(NotificareRegion region) {
        mTrackedRegions.remove(region);
        storeTrackedRegions(mTrackedRegions);
    }

    /**
     * With no prior accepted update it returns true, so the first fix after a start or a clear is
     * always reported. Example: a fix 300 m from mLastUpdatedLocation gives true; a fix 250 m away
     * or closer gives false. A null fix gives false.
     */
    public boolean shouldUpdateLocation(Location location) {
        if (location == null) {
            return false;
        }

        if (mLastUpdatedLocation == null) {
            return true;
        }

        return location.distanceTo(mLastUpdatedLocation) > LOCATION_UPDATES_API_UPDATE_SMALLEST_DISPLACEMENT;
    }

    //region Region Session

    public void startRegionSession(NotificareRegion region) {
        // Delegates by id, so sessions for the same region id share one map slot.
        startRegionSession(region.getRegionId());
    }

    /**
     * A new session replaces any open one for the same id without logging it. The starting fix is
     * added asynchronously from the fused client's cached location, so it may land after fixes
     * from updateRegionSessions; with no client yet, the session starts empty.
     */
    public void startRegionSession(String regionId) {
        NotificareRegionSession session = new NotificareRegionSession(regionId);
        if (getCurrentLocation() != null) {
            getCurrentLocation().addOnSuccessListener(location -> {
                if (location != null) {
                    session.addLocation(location);
                }
            });
        }
        mRegionSessions.put(regionId, session);
    }

    /**
     * Appends the same fix to every open session. handleLocationUpdate calls this before its
     * polygon checks, so a session opened during those checks does not receive this fix.
     */
    public void updateRegionSessions(Location location) {
        for (NotificareRegionSession session : mRegionSessions.values()) {
            session.addLocation(location);
        }
    }

    public void endRegionSession(NotificareRegion region) {
        endRegionSession(region.getRegionId());
    }

    /**
     * Logs the session through the event logger and then drops it; an unknown id does nothing, so
     * repeated exits log only once.
     */
    public void endRegionSession(String regionId) {
        if (mRegionSessions.containsKey(regionId)) {
            Notificare.shared().getEventLogger().logRegionSession(mRegionSessions.get(regionId));
            mRegionSessions.remove(regionId);
        }
    }

    //endregion

    @Override
    public void enableLocationUpdates() {
        // Guards run in order: application info, location hardware, the locationServices service
        // flag, then foreground permission. Without permission it forgets the last known fix and
        // asks the backend to clear the stored location; mLastUpdatedLocation is reset on success
        // so the next accepted fix is sent.
        if (Notificare.shared().getApplicationInfo() == null) {
            Log.w(TAG, "enableLocationUpdates was called before applicationInfo was loaded");
            return;
        }

        if (!checkLocationSupport()) {
            Log.w(TAG, "enabling location has no effect on this device");
            return;
        }

        if (!Notificare.shared().hasServiceEnabled("locationServices")) {
            Log.w(TAG, "location service not enabled");
            return;
        }

        if (!Notificare.shared().hasForegroundLocationPermissionGranted()) {
            // location updates are enabled but there is no permission - clear the location from the backend
            Log.w(TAG, "location permission denied by user");
            mLastKnownLocation = null;
            Notificare.shared().clearLocation(new NotificareCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    Log.d(TAG, "cleared location because location permission was denied");
                    mLastUpdatedLocation = null;
                }

                @Override
                public void onError(NotificareError e) {
                    Log.e(TAG, "error clearing location");
                }
            });
            return;
        }

        // Clients are created once and reused. Later calls go straight to startLocationUpdates,
        // whose flags decide whether this is a fresh start.
        if ( mFusedLocationProviderClient == null) {
            Log.i(TAG, "Enabling location updates");
            Log.i(TAG, "start new fused location client");
            mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext);
            if (Geocoder.isPresent()) {
                Log.i(TAG, "start new geocoder");
                mGeocoder = new Geocoder(mContext);
            }
            Log.i(TAG, "start new geofencing client");
            mGeofencingClient = LocationServices.getGeofencingClient(mContext);
        }
        startLocationUpdates();
    }

    @Override
    public void disableLocationUpdates() {
        Log.i(TAG, "Disabling location updates");
        // Stopping applies once updates were requested, also while the initial lookup is still
        // pending. The geocoder is dropped in either case, which turns off reverse geocoding in
        // handleLocationUpdate.
        if(mLocationUpdatesRequested) {
            stopLocationUpdates();
        }
        mGeocoder = null;
    }

    /**
     * Does nothing when no fused client exists. The first call, or the first after
     * stopLocationUpdates, takes the initial path. Once updates are running, a repeated call
     * refreshes the permission status on the backend and, if geofencing has not begun, fetches
     * nearby regions around the last known fix.
     */
    private void startLocationUpdates() {
        Log.i(TAG, "Starting location updates");
        if (mFusedLocationProviderClient != null) {
            if (!mLocationUpdatesStarted) {
                // send the cached last location as an update first, then request regular updates
                Log.i(TAG, "Getting initial location");
                // The cached fix is wrapped in a LocationResult under the extra key that fused
                // updates use, and it is sent through mLocationPendingIntent. LocationReceiver
                // then handles it like any regular update. Regular updates are requested only
                // after this lookup finishes, whether or not a fix was found, unless updates were
                // disabled meanwhile.
                mLocationUpdatesRequested = true;
                mFusedLocationProviderClient.getLastLocation().addOnSuccessListener(location -> {
                    // Updates were disabled while the lookup was pending, so no intent is sent and
                    // no updates are requested.
                    if (!mLocationUpdatesRequested) {
                        return;
                    }
                    if (location != null) {
                        Intent intent = new Intent();
                        List<Location> locations = new ArrayList<>(1);
                        locations.add(location);
                        intent.putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(locations));
                        try {
                            Log.i(TAG, "Sending current location as an update intent");
                            // The intent passed to send fills in the extra on top of the broadcast
                            // built in the constructor.
                            mLocationPendingIntent.send(mContext, 0, intent);
                        } catch (PendingIntent.CanceledException e) {
                            Log.e(TAG, "Error sending location update broadcast", e);
                        }
                    } else {
                        Log.w(TAG, "no location found yet");
                    }

                    // Interval, fastest interval and displacement are read from Notificare
                    // settings on each start; balanced power accuracy is fixed here.
                    LocationRequest locationRequest = LocationRequest.create();
                    locationRequest.setInterval(Notificare.shared().getLocationUpdatesInterval());
                    locationRequest.setFastestInterval(Notificare.shared().getLocationUpdatesFastestInterval());
                    locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                    locationRequest.setSmallestDisplacement(Notificare.shared().getLocationUpdatesSmallestDisplacement());

                    // A failure is only logged and leaves mLocationUpdatesStarted false, so the
                    // next start takes the initial path again.
                    mFusedLocationProviderClient.requestLocationUpdates(locationRequest, mLocationPendingIntent)
                            .addOnSuccessListener(result -> {
                                Log.i(TAG, "location updates started");
                                // The flag turns true only here, so a call made before this
                                // succeeds takes the initial path again. A disable made meanwhile
                                // has already removed the updates and keeps it false.
                                mLocationUpdatesStarted = mLocationUpdatesRequested;
                            })
                            .addOnFailureListener(e -> Log.w(TAG, "location updates could not be started: " + e.getMessage()));
                });
            } else {
                Notificare.shared().updateLocationServicesAuthStatus(new NotificareCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        Log.i(TAG, "Location services auth status updated");
                        // Geofences need background permission. refreshGeofences checks it again,
                        // while this check avoids the network fetch.
                        if (Notificare.shared().hasBackgroundLocationPermissionGranted()) {
                            if (!mGeofencingStarted) {
                                Notificare.shared().fetchNearestGeofences(getLastKnownLocation(), new NotificareCallback<List<NotificareRegion>>() {
                                    @Override
                                    public void onSuccess(List<NotificareRegion> regions) {
                                        Log.i(TAG, "Nearest geofences fetched");
                                        refreshGeofences(regions);
                                    }

                                    @Override
                                    public void onError(NotificareError e) {
                                        Log.e(TAG, "Error fetching geofences", e);
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onError(NotificareError e) {
                        Log.e(TAG, "Error updating device", e);
                    }
                });
            }
        }
    }

    /**
     * Clears the backend location, the in-memory geofence list, the entered IDs (stored too), and
     * both registrations. It then resets the flags so the next start takes the initial path.
     */
    private void stopLocationUpdates() {
        Log.i(TAG, "Stopping location updates");
        Notificare.shared().clearLocation(new NotificareCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                Log.i(TAG, "Cleared location");
                mLastUpdatedLocation = null;
            }

            @Override
            public void onError(NotificareError e) {
                Log.e(TAG, "Error clearing location: " + e.getMessage(), e);
            }
        });

        if(mGeofences != null){
            mGeofences.clear();
        }

        // Only the entered geofence ids are reset here; the entered and tracked region sets keep
        // their contents.
        if (mEnteredGeofenceIds != null) {
            mEnteredGeofenceIds.clear();
            storeEnteredGeofences(mEnteredGeofenceIds);
        }

        // Removing by PendingIntent drops every geofence registered through it. mGeofences is
        // already empty or null at this point, so the success listener adds nothing back.
        if (mGeofencingClient != null) {
            mGeofencingClient
                    .removeGeofences(mGeofencePendingIntent)
                    .addOnSuccessListener(new OnRemoveGeofencesSuccessListener())
                    .addOnFailureListener(new OnRemoveGeofencesFailureListener());
        }

        if (mFusedLocationProviderClient != null) {
            // The Task returned by the removal is not observed.
            mFusedLocationProviderClient.removeLocationUpdates(mLocationPendingIntent);
        }

        mLocationUpdatesStarted = false;
        mLocationUpdatesRequested = false;
        mGeofencingStarted = false;
    }

    /**
     * Requires the FEATURE_LOCATION system feature; enableLocationUpdates stops early when it is
     * missing.
     */
    public boolean checkLocationSupport() {
        //check if the device has the facility for locations
        PackageManager packageManager = mContext.getPackageManager();
        if(!packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)){
            Log.w(TAG, "location support requires location hardware");
            return false;
        }
        return true;
    }

    /**
     * Returns null before the first valid fix and after a missing permission was detected.
     */
    @Override
    public Location getLastKnownLocation() {
        return mLastKnownLocation;
    }

    /**
     * Null before enableLocationUpdates creates the client. Otherwise it is a Task whose result
     * may itself be null when no cached fix exists, so callers check both.
     */
    private Task<Location> getCurrentLocation() {
        if (mFusedLocationProviderClient != null) {
            return mFusedLocationProviderClient.getLastLocation();
        }

        return null;
    }

    @Override
    public Geocoder getGeocoder() {
        return mGeocoder;
    }

    /**
     * Turns fetched regions into enter and exit geofences centred on each region's geometry, with
     * its distance as the radius and no expiry, and registers them. Without background permission
     * it returns before touching mGeofencingStarted or mGeofences.
     */
    private void refreshGeofences(List<NotificareRegion> regions) {

        if (!Notificare.shared().hasBackgroundLocationPermissionGranted()) {
            Log.d(TAG, "Background location permission not granted, not adding geofences");
            return;
        }

        Log.d(TAG, "Adding regions");
        // Set before the client calls complete; a failed add does not reset it.
        mGeofencingStarted = true;

        // Keyed by region id, so a duplicate id in the fetched list keeps only the last geofence.
        Map<String, Geofence> geofenceMap = new HashMap<>();
        for (NotificareRegion region : regions) {
            Geofence geofence = new Geofence.Builder()
                    .setCircularRegion(region.getGeometry().getLatitude(), region.getGeometry().getLongitude(), region.getDistance().floatValue())
                    .setRequestId(region.getRegionId())
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setNotificationResponsiveness(Notificare.shared().getGeofenceResponsiveness())
                    .build();

            geofenceMap.put(geofence.getRequestId(), geofence);
        }

        // Example: registered {A,B,C}, fetched {B,C,D}. If A is not entered, A is removed and the
        // remove success listener then adds B, C and D. If A is entered, it stays registered so
        // its exit can still arrive, and B, C and D are added directly; re-adding an existing
        // request id replaces that geofence.
        if (mGeofences != null) {

            // geofences that are no longer nearby and not currently entered
            List<String> geofenceIdsToDelete = new ArrayList<>();

            for (Geofence geofence : mGeofences) {
                if (!geofenceMap.containsKey(geofence.getRequestId())) {
                    if (!mEnteredGeofenceIds.contains(geofence.getRequestId())) {
                        geofenceIdsToDelete.add(geofence.getRequestId());
                    }
                }
            }

            // Replaced before the client calls, because the remove success listener reads
            // mGeofences when it runs.
            mGeofences = new ArrayList<>(geofenceMap.values());
            if (mGeofencingClient != null) {
                if (geofenceIdsToDelete.isEmpty()) {
                    // An empty fetch with nothing to delete makes no client call.
                    if (!mGeofences.isEmpty()) {
                        Log.d(TAG, "Adding new regions");
                        GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
                                .addGeofences(mGeofences)
                                .setInitialTrigger(Notificare.shared().getGeofenceInitialTrigger())
                                .build();

                        mGeofencingClient
                                .addGeofences(geofencingRequest, mGeofencePendingIntent)
                                .addOnSuccessListener(new OnAddGeofencesSuccessListener())
                                .addOnFailureListener(new OnAddGeofencesFailureListener());
                    }
                } else {
                    Log.d(TAG, "Removing old regions");
                    mGeofencingClient
                            .removeGeofences(geofenceIdsToDelete)
                            .addOnSuccessListener(new OnRemoveGeofencesSuccessListener())
                            .addOnFailureListener(new OnRemoveGeofencesFailureListener());
                }
            }
        } else {
            // First registration clears everything bound to the PendingIntent, including geofences
            // registered by an earlier process, and the remove success listener then adds the new
            // list.
            mGeofences = new ArrayList<>(geofenceMap.values());
            if (mGeofencingClient != null) {
                mGeofencingClient
                        .removeGeofences(mGeofencePendingIntent)
                        .addOnSuccessListener(new OnRemoveGeofencesSuccessListener())
                        .addOnFailureListener(new OnRemoveGeofencesFailureListener());
            }
        }
    }

    /**
     * Steps run in order: range check, caching, session update, polygon transitions, backend
     * report, pass relevance. Example: latitude 91 or longitude -181 is dropped before any state
     * changes.
     */
    @Override
    public void handleLocationUpdate(Location location) {
        Log.i(TAG, "location update received, accuracy is " + location.getAccuracy());
        Log.d(TAG, "new location is " + location.getLatitude() + "," + location.getLongitude());

        if (location.getLatitude() > 90 || location.getLatitude() < -90 ||
                location.getLongitude() > 180 || location.getLongitude() < -180) {
            Log.w(TAG, "received an invalid location " + location.getLatitude() + "," + location.getLongitude());
            return;
        }

        mLastKnownLocation = location;

        // Update sessions
        updateRegionSessions(location);

        // check if we entered / exited a tracked region with a polygon
        for (NotificareRegion trackedRegion : mTrackedRegions) {
            // wasInside comes from the persisted entered set, so a transition fires once per
            // crossing, even across process restarts.
            boolean currentlyInside = trackedRegion.contains(location);
            boolean wasInside = isInsideRegion(trackedRegion);
            Log.d(TAG, "checking tracked region " + trackedRegion.getName() + ", inside = " + currentlyInside + ", entered = " + wasInside);

            if (currentlyInside && !wasInside) {
                // we entered region polygon
                Log.d(TAG, "tracked region " + trackedRegion.getName() + " now entered polygon");
                setInsideRegion(trackedRegion);

                startRegionSession(trackedRegion);

                Notificare.shared().trigger("re.notifica.trigger.region.Enter", trackedRegion.getRegionId(), new NotificareCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        Log.i(TAG, "Triggered polygon region enter");

                    }

                    @Override
                    public void onError(NotificareError e) {
                        Log.e(TAG, "Error triggering region enter", e);
                    }
                });

                // Beacons for a polygon region start only when the polygon itself is entered, not
                // when its geofence is.
                Notificare.shared().startMonitoringBeacons(trackedRegion);

            } else if (!currentlyInside && wasInside) {
                // we exited region polygon
                Log.d(TAG, "tracked region " + trackedRegion.getName() + " now exited polygon");
                setOutsideRegion(trackedRegion);

                endRegionSession(trackedRegion);

                Notificare.shared().trigger("re.notifica.trigger.region.Exit", trackedRegion.getRegionId(), new NotificareCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        Log.i(TAG, "Triggered polygon region exit");

                    }

                    @Override
                    public void onError(NotificareError e) {
                        Log.e(TAG, "Error triggering region exit", e);
                    }
                });

                Notificare.shared().stopMonitoringBeacons(trackedRegion);
            }
        }

        // check if we need to add the device location on the backend
        if(Notificare.shared().getDeviceId() != null && shouldUpdateLocation(location)) {
            // Reverse geocoding runs inline and only after the distance check passes. With
            // maxResults 1, the country code of the first address is sent; it stays null when no
            // address is found, on IOException, or without a geocoder.
            String possibleCountry = null;
            if(mGeocoder != null) {
                try {
                    List<Address> possibleCountryAddresses = mGeocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (possibleCountryAddresses != null && possibleCountryAddresses.size() > 0) {
                        possibleCountry = possibleCountryAddresses.get(0).getCountryCode();
                    }
                } catch (IOException e) {
                    Log.w(TAG, "could not reverse geocode the location");
                }
            }

            Notificare.shared().updateLocation(location, possibleCountry, new NotificareCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    // Set on any successful call, even when result is false, so the next report
                    // needs another move of more than 250 m. Nearest geofences are fetched again
                    // only when result is true.
                    mLastUpdatedLocation = location;
                    if (result) {
                        Log.i(TAG, "Successfully updated location");
                        // Fetch nearest geofences
                        Notificare.shared().fetchNearestGeofences(location, new NotificareCallback<List<NotificareRegion>>() {
                            @Override
                            public void onSuccess(List<NotificareRegion> regions) {
                                Log.i(TAG, "Nearest geofences fetched");
                                refreshGeofences(regions);
                            }

                            @Override
                            public void onError(NotificareError e) {
                                Log.e(TAG, "Error fetching geofences", e);
                            }
                        });
                    } else {
                        Log.i(TAG, "No need to update location");
                    }
                }

                @Override
                public void onError(NotificareError e) {
                    Log.e(TAG, "Error updating location", e);
                }
            });
        }

        // Passes are updated for every fix in range, whether or not the distance check passed.
        if (Notificare.shared().getPassbookManager() != null) {
            Notificare.shared().getPassbookManager().updateRelevantPasses(location);
        }

    }

    /**
     * For a polygon region, the geofence circle is built from the region's geometry and distance,
     * so entering it does not mean being inside the polygon. The polygon enter fires only when the
     * current fix lies in the polygon; otherwise the region is tracked and handleLocationUpdate
     * detects entry later. For a circular region, the geofence is the region itself.
     */
    @Override
    public void handleRegionEnter(NotificareRegion region) {
        if (region.isPolygonRegion()) {
            Log.d(TAG, "onRegionEnter called for polygon region " + region.getRegionId() + "(" + region.getName() + ")");

            // process the entry of a geofence attached to a polygon region
            if (!isInsideGeofence(region) && !isInsideRegion(region)) {
                Log.d(TAG, "onRegionEnter: set inside geofence: " + region.getRegionId());
                setInsideGeofence(region);

                // are we inside the polygon?
                if (getCurrentLocation() != null) {
                    // The polygon test uses the fused client's cached fix, which may be old; a
                    // null fix counts as outside, so the region is only tracked.
                    getCurrentLocation().addOnSuccessListener(location -> {
                        if (location != null && region.contains(location)) {
                            // yes! we entered the polygon
                            Log.d(TAG, "polygon entered, tracking region " + region.getRegionId());
                            this.trackRegion(region);
                            this.setInsideRegion(region);

                            startRegionSession(region);

                            Notificare.shared().trigger("re.notifica.trigger.region.Enter", region.getRegionId(), new NotificareCallback<Boolean>() {
                                @Override
                                public void onSuccess(Boolean result) {
                                    Log.i(TAG, "Triggered polygon region enter");

                                }

                                @Override
                                public void onError(NotificareError e) {
                                    Log.e(TAG, "Error triggering region enter", e);
                                }
                            });

                            Notificare.shared().startMonitoringBeacons(region);
                        } else {
                            // no, add this region to tracked regions and wait for device location updates
                            trackRegion(region);
                            Log.d(TAG, "geofence entered, tracking for polygon entry");
                        }
                    });
                }
            } else {
                // already inside the polygon, so monitor beacons for it
                if (isInsideRegion(region)) {
                    // A repeated geofence enter while inside the polygon only restarts beacon
                    // monitoring; if only the geofence is marked entered, nothing happens here.
                    Notificare.shared().startMonitoringBeacons(region);
                }
            }
        } else {
            Log.d(TAG, "onRegionEnter called for circular region " + region.getRegionId() + "(" + region.getName() + ")");

            if (!isInsideGeofence(region)) {
                setInsideGeofence(region);

                // Duplicate enter transitions open a session and fire the trigger only once,
                // because the id stays in the entered set until the exit; beacons start on every
                // enter event.
                startRegionSession(region);

                Notificare.shared().trigger("re.notifica.trigger.region.Enter", region.getRegionId(), new NotificareCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        Log.i(TAG, "Triggered circular region enter");

                    }

                    @Override
                    public void onError(NotificareError e) {
                        Log.e(TAG, "Error triggering region enter", e);
                    }
                });
            }

            // start monitoring beacons for this one too
            Notificare.shared().startMonitoringBeacons(region);
        }
    }

    /**
     * A polygon region is always untracked and its beacons stopped. The exit trigger and the end
     * of the session happen only when both the geofence and the polygon were marked entered.
     * Example: a region that was tracked but never entered as a polygon is just untracked, with no
     * trigger.
     */
    @Override
    public void handleRegionExit(NotificareRegion region) {
        if (region.isPolygonRegion()) {
            Log.d(TAG, "onRegionExit called for polygon region " + region.getRegionId() + "(" + region.getName() + ")");
            // process the exit of a geofence attached to a polygon region

            // remove that region from tracked regions
            Log.d(TAG, "onRegionExit: untrack region " + region.getRegionId());
            untrackRegion(region);

            if (isInsideGeofence(region)) {
                Log.d(TAG, "onRegionExit: set outside geofence " + region.getRegionId());
                setOutsideGeofence(region);

                if (isInsideRegion(region)) {
                    Log.d(TAG, "onRegionExit: set outside region " + region.getRegionId());
                    setOutsideRegion(region);

                    endRegionSession(region);

                    Notificare.shared().trigger("re.notifica.trigger.region.Exit", region.getRegionId(), new NotificareCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            Log.i(TAG, "Triggered polygon region exit");

                        }

                        @Override
                        public void onError(NotificareError e) {
                            Log.e(TAG, "Error triggering region exit", e);
                        }
                    });
                }
            }

            // stop monitoring the beacons for that region
            Notificare.shared().stopMonitoringBeacons(region);
        } else {
            Log.d(TAG, "onRegionExit called for circular region " + region.getRegionId() + "(" + region.getName() + ")");

            // unmark as inside
            if (isInsideGeofence(region)) {
                // An exit for a circular region not marked entered, for example after
                // stopLocationUpdates cleared the ids, sends no trigger but still stops beacons.
                setOutsideGeofence(region);

                endRegionSession(region);

                Notificare.shared().trigger("re.notifica.trigger.region.Exit", region.getRegionId(), new NotificareCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        Log.i(TAG, "Triggered circular region exit");

                    }

                    @Override
                    public void onError(NotificareError e) {
                        Log.e(TAG, "Error triggering region exit", e);
                    }
                });
            }

            // stop monitoring the beacons for that region
            Notificare.shared().stopMonitoringBeacons(region);
        }
    }

    /**
     * Failure listeners and the add success listener only log; they are static because they touch
     * no instance state.
     */
    private static class OnAddGeofencesFailureListener implements OnFailureListener {

        @Override
        public void onFailure(Exception e) {
            Log.e(TAG, "Error adding geofences: " + e.getMessage());
        }
    }

    private static class OnAddGeofencesSuccessListener implements OnSuccessListener<Void> {

        @Override
        public void onSuccess(Void aVoid) {
            Log.i(TAG, "Geofences added");
        }
    }

    private static class OnRemoveGeofencesFailureListener implements OnFailureListener {

        @Override
        public void onFailure(Exception e) {
            Log.e(TAG, "Error removing geofences: " + e.getMessage());
        }
    }

    /**
     * Non-static because it reads mGeofences and mGeofencingClient when the removal completes.
     * This listener registers the new list after a first-time or partial removal; after
     * stopLocationUpdates the list is empty, so nothing is added back.
     */
    private class OnRemoveGeofencesSuccessListener implements OnSuccessListener<Void> {

        @Override
        public void onSuccess(Void aVoid) {
            Log.i(TAG, "Geofences removed");

            if (mGeofences != null && mGeofences.size() > 0) {
                if (mGeofencingClient != null) {
                    Log.d(TAG, "Adding new geofences");
                    GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
                            .addGeofences(mGeofences)
                            .setInitialTrigger(Notificare.shared().getGeofenceInitialTrigger())
                            .build();

                    mGeofencingClient
                            .addGeofences(geofencingRequest, mGeofencePendingIntent)
                            .addOnSuccessListener(new OnAddGeofencesSuccessListener())
                            .addOnFailureListener(new OnAddGeofencesFailureListener());
                }
            }
        }
    }
}
