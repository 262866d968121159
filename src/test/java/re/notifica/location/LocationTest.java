/*
 * Exercises the SDK's location features: fixes and geofence transitions delivered to
 * LocationReceiver, geofence registration, polygon regions, beacon monitoring over Robolectric's
 * BLE scanner, and the choice of service manager. setUpLocation replaces LocationServices
 * statically, so the SDK receives mocked fused and geofencing clients whose calls succeed at once.
 * It then seeds two regions and one beacon on the server and launches. tearDownLocation must close
 * the static mock, or it stays active on the thread for later tests. Tests feed intents straight
 * into the receiver, then wait for device updates, geofence calls and triggers recorded by the
 * server.
 */
package re.notifica.location;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;

import re.notifica.Notificare;
import re.notifica.SdkTestCase;
import re.notifica.location.gms.LocationManagerImpl;
import re.notifica.location.gms.LocationReceiver;
import re.notifica.model.NotificareRegion;
import re.notifica.service.ServiceManager;
import re.notifica.service.ServiceManagerFactory;
import re.notifica.service.ServiceManagerPolicy;
import re.notifica.service.gms.ServiceManagerImpl;

/**
 * Location updates, geofences and beacons against the stand-in; the fused provider and the
 * geofencing client are Mockito stand-ins, the radio is Robolectric's BLE scanner shadow.
 */
public class LocationTest extends SdkTestCase {

    /**
     * Lenient JSON with unquoted keys for a circle with distance 500. GeoJSON puts longitude
     * first, so the centre is latitude 38.705, longitude -9.135. The same JSON later builds the
     * region passed to startMonitoringBeacons.
     */
    private static final String CIRCLE = "{_id:circle,name:Circle,distance:500,geometry:{type:Point,coordinates:[-9.135,38.705]}}";
    /**
     * Shared by the server's door beacon and the advertisement built in the beacon test, so the
     * sighting matches that beacon.
     */
    private static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    /**
     * A single receiver instance takes both LocationUpdated and GeofenceTransition intents, as the
     * SDK's pending intents would deliver them.
     */
    private final LocationReceiver receiver = new LocationReceiver();
    private FusedLocationProviderClient fused;
    private GeofencingClient geofencing;
    private MockedStatic<LocationServices> locationServices;

    @Before
    public void setUpLocation() throws Exception {
        fused = mock(FusedLocationProviderClient.class);
        geofencing = mock(GeofencingClient.class);
        locationServices = mockStatic(LocationServices.class);
        locationServices.when(() -> LocationServices.getFusedLocationProviderClient(any(Context.class))).thenReturn(fused);
        locationServices.when(() -> LocationServices.getGeofencingClient(any(Context.class))).thenReturn(geofencing);
        // thenAnswer builds a new Location on each call, so every enable sees a cached fix at
        // 38.7, -9.14.
        when(fused.getLastLocation()).thenAnswer(invocation -> Tasks.forResult(location(38.7, -9.14)));
        // Every client call returns an already completed task, so success listeners run without
        // waiting on Play services.
        when(fused.requestLocationUpdates(any(LocationRequest.class), any(PendingIntent.class))).thenReturn(Tasks.forResult(null));
        when(geofencing.removeGeofences(any(PendingIntent.class))).thenReturn(Tasks.forResult(null));
        when(geofencing.removeGeofences(anyList())).thenReturn(Tasks.forResult(null));
        when(geofencing.addGeofences(any(), any())).thenReturn(Tasks.forResult(null));
        // Declares the location system feature for the SDK's feature checks.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);

        server.putRegion(new JSONObject(CIRCLE));
        // The polygon's box spans latitude 38.708–38.712 and longitude -9.132 to -9.128. Its point
        // centre (38.71, -9.13) lies inside, while the cached fix at 38.7, -9.14 lies outside.
        server.putRegion(new JSONObject("{_id:polygon,name:Polygon,distance:500,geometry:{type:Point,coordinates:[-9.13,38.71]},advancedGeometry:{type:Polygon,"
                + "coordinates:[[[-9.132,38.708],[-9.128,38.708],[-9.128,38.712],[-9.132,38.712],[-9.132,38.708]]]}}"));
        // The door beacon belongs to region circle and has triggers on, so its sightings and exits
        // are reported.
        server.putBeacon(new JSONObject("{_id:door,name:Door,major:1,minor:2,proximityUUID:'" + UUID + "',region:circle,triggers:true}"));
        launch();
        // the intent receiver's onReady enables notifications (and location updates when they were on)
        waitFor(Notificare.shared()::isNotificationsEnabled);
    }

    @After
    public void tearDownLocation() {
        locationServices.close();
    }

    private static Intent fix(double latitude, double longitude) {
        // Builds a LocationUpdated intent carrying one location under the extra that
        // LocationResult reads.
        return new Intent("re.notifica.intent.action.LocationUpdated").putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                LocationResult.create(Collections.singletonList(location(latitude, longitude))));
    }

    /** The intent that Play services sends for a transition (GeofencingEvent.fromIntent reads it). */
    private static Intent transition(int transition, String regionId) {
        // The Geofence is parcelled and marshalled because the geofence list extra holds
        // marshalled parcels. The parcel is recycled once marshall() has copied its bytes out.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) new Geofence.Builder().setRequestId(regionId).setCircularRegion(38.7, -9.14, 100)
                .setTransitionTypes(transition).setExpirationDuration(Geofence.NEVER_EXPIRE).build()).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>(Collections.singletonList(parcel.marshall()));
        parcel.recycle();
        return new Intent("re.notifica.intent.action.GeofenceTransition")
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
    }

    private long calls(Object mock, String method) {
        // Counts invocations by method name whatever the arguments, so both removeGeofences
        // overloads add to the same count.
        return mockingDetails(mock).getInvocations().stream().filter(i -> i.getMethod().getName().equals(method)).count();
    }

    private String trigger(int index) throws Exception {
        JSONObject trigger = server.triggers().get(index);
        // Formats a recorded trigger as its type and target, for example
        // "re.notifica.trigger.region.Enter polygon". The region id is used when present, the
        // beacon id otherwise.
        return trigger.getString("trigger") + " " + trigger.optString("region", trigger.optString("beacon"));
    }

    @Test
    public void fixesUpdateTheDeviceAndEnterTrackedPolygons() throws Exception {
        // Both permissions are granted, so enabling goes on to request updates and register
        // geofences.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        Notificare.shared().enableLocationUpdates();

        // the cached fix reaches the receiver: device location, then the nearest regions as geofences
        waitFor(() -> calls(geofencing, "addGeofences") == 1);
        verify(fused).requestLocationUpdates(any(LocationRequest.class), any(PendingIntent.class));
        // The cached latitude reached the device record on the server.
        assertEquals(38.7, server.device("token-1").getDouble("latitude"), 0);
        ArgumentCaptor<GeofencingRequest> request = ArgumentCaptor.forClass(GeofencingRequest.class);
        verify(geofencing).addGeofences(request.capture(), any());
        // Both seeded regions lie near the cached fix, and both become geofences in the single
        // request.
        assertEquals(2, request.getValue().getGeofences().size());

        // the polygon's geofence is entered outside the polygon: tracked until a fix lies inside
        receiver.onReceive(app, transition(Geofence.GEOFENCE_TRANSITION_ENTER, "polygon"));
        waitFor(() -> true);
        // The enter alone must produce no trigger, since the fix lies outside the polygon.
        assertTrue(server.triggers().isEmpty());
        // 38.7105, -9.1305 lies inside the polygon's box, so this fix completes the tracked enter
        // and produces the only trigger.
        receiver.onReceive(app, fix(38.7105, -9.1305));
        waitFor(() -> server.triggers().size() == 1);
        assertEquals("re.notifica.trigger.region.Enter polygon", trigger(0));
    }

    @Test
    public void anInvalidFixChangesNothing() throws Exception {
        // Latitude 91 is outside the valid range of plus or minus 90. The fix is dropped, so
        // neither the manager nor the device record learns a location.
        receiver.onReceive(app, fix(91, -9.14));
        // The sleep gives any asynchronous handling time to run before asserting that nothing
        // changed.
        Thread.sleep(200);
        waitFor(() -> true);

        assertNull(Notificare.shared().getLocationManager().getLastKnownLocation());
        assertFalse(server.device("token-1").has("latitude"));
    }

    @Test
    public void withoutPermissionTheLocationIsCleared() throws Exception {
        // A fix reaches the device record even though no location permission was granted.
        receiver.onReceive(app, fix(38.7, -9.14));
        waitFor(() -> server.device("token-1").has("latitude"));

        // Enabling with no permission clears the location on the server and reports the auth
        // status none. The fused client is never touched.
        Notificare.shared().enableLocationUpdates();
        waitFor(() -> !server.device("token-1").has("latitude"));
        assertEquals("none", server.device("token-1").getString("locationServicesAuthStatus"));
        verifyNoInteractions(fused);
    }

    @Test
    public void circularGeofenceTransitionsTriggerAndLogTheSession() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        Notificare.shared().enableLocationUpdates();
        waitFor(() -> calls(geofencing, "addGeofences") == 1);

        receiver.onReceive(app, transition(Geofence.GEOFENCE_TRANSITION_ENTER, "circle"));
        // the device moves on: ten nearer regions push the entered circle out of the nearest list
        for (int i = 0; i < 10; i++) {
            // Each has distance 100 at 38.74, -9.14, right at the next fix, so these ten rank
            // nearer than the circle.
            server.putRegion(new JSONObject("{_id:near" + i + ",name:Near,distance:100,geometry:{type:Point,coordinates:[-9.14,38.74]}}"));
        }
        receiver.onReceive(app, fix(38.74, -9.14));
        // Refreshing the geofences for the new fix brings the removeGeofences count to two.
        waitFor(() -> calls(geofencing, "removeGeofences") == 2);
        // The exit still reaches the circle although it is no longer monitored. It closes the
        // session, giving an Enter and an Exit trigger and a region Session event.
        receiver.onReceive(app, transition(Geofence.GEOFENCE_TRANSITION_EXIT, "circle"));
        waitFor(() -> server.triggers().size() == 2 && server.events().stream().anyMatch(e -> e.optString("type").equals("re.notifica.event.region.Session")));

        assertEquals("re.notifica.trigger.region.Enter circle", trigger(0));
        assertEquals("re.notifica.trigger.region.Exit circle", trigger(1));
    }

    @Test
    public void aRegionEnteredBeforeDisablingIsEnteredAgainAfterARestart() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        Notificare.shared().enableLocationUpdates();
        waitFor(() -> calls(geofencing, "addGeofences") == 1);
        receiver.onReceive(app, transition(Geofence.GEOFENCE_TRANSITION_ENTER, "circle"));
        waitFor(() -> server.triggers().size() == 1);
        // Disabling after the enter leaves the entered state saved.
        Notificare.shared().disableLocationUpdates();

        // a new process: a new location manager reads the saved state
        launch();
        Notificare.shared().enableLocationUpdates();
        waitFor(() -> calls(geofencing, "addGeofences") == 2);
        // After the relaunch the same enter is reported as a second trigger, not dropped as a
        // repeat.
        receiver.onReceive(app, transition(Geofence.GEOFENCE_TRANSITION_ENTER, "circle"));
        waitFor(() -> server.triggers().size() == 2);
        assertEquals("re.notifica.trigger.region.Enter circle", trigger(1));
    }

    @Test
    public void disablingWhileTheFirstFixIsLookedUpStartsNoUpdates() {
        // Only fine location is granted.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // The last-location lookup is left pending, so the disable call runs before it completes.
        TaskCompletionSource<android.location.Location> lookup = new TaskCompletionSource<>();
        when(fused.getLastLocation()).thenReturn(lookup.getTask());
        Notificare.shared().enableLocationUpdates();
        Notificare.shared().disableLocationUpdates();

        // Completing the lookup after disabling must not start updates.
        lookup.setResult(location(38.7, -9.14));
        waitFor(() -> true);
        verify(fused, never()).requestLocationUpdates(any(LocationRequest.class), any(PendingIntent.class));
    }

    @Test
    public void aSightingEntersTheBeaconAndTheStopActionStopsTheScan() throws Exception {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // flags, then Apple's iBeacon manufacturer data: 02 15, UUID, major 1, minor 2, power
        byte[] advertisement = new byte[30];
        System.arraycopy(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 0x15}, 0, advertisement, 0, 9);
        java.util.UUID uuid = java.util.UUID.fromString(UUID);
        // Fills the 21 bytes after the header, ending exactly at the array's end.
        ByteBuffer.wrap(advertisement, 9, 21).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) 1).putShort((short) 2).put((byte) -59);
        // the shadow scanner hands its results to a scan whose filters match them
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // A scan result for one device with RSSI -60 and timestamp 0.
        scanner.addScanResult(new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(advertisement), -60, 0));

        NotificareRegion region = new NotificareRegion(new JSONObject(CIRCLE));
        // Monitoring the circle scans for its beacons. The sighting of door yields one beacon
        // Enter trigger.
        Notificare.shared().startMonitoringBeacons(region);
        waitFor(() -> server.triggers().size() == 1);
        assertEquals("re.notifica.trigger.beacon.Enter door", trigger(0));

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The first action of the first posted notification stops the scan. The test waits until
        // the scanner holds no callbacks, and the notification is removed as well.
        shadowOf(notifications).getAllNotifications().get(0).actions[0].actionIntent.send();
        waitFor(() -> scanner.getScanCallbacks().isEmpty());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // Stopping monitoring reports an Exit for the door beacon.
        Notificare.shared().stopMonitoringBeacons(region);
        waitFor(() -> server.triggers().size() == 2);
        assertEquals("re.notifica.trigger.beacon.Exit door", trigger(1));
    }

    @Test
    public void serviceManagerFactoryPrefersGmsFallsBackAndAnswersNullWithoutServices() {
        // With Play services available by default, the factory returns the GMS manager and its
        // location manager.
        ServiceManager manager = ServiceManagerFactory.createServiceManager(app);
        assertTrue(manager instanceof ServiceManagerImpl);
        assertTrue(manager.getLocationManager() instanceof LocationManagerImpl);
        // the HMS manager is absent: preferring it falls back to GMS
        assertTrue(ServiceManagerFactory.createServiceManager(app, new ServiceManagerPolicy.Builder().setPreferHms().build()) instanceof ServiceManagerImpl);

        // With Play services reported missing, the factory returns null.
        when(googleApiAvailability.isGooglePlayServicesAvailable(any())).thenReturn(ConnectionResult.SERVICE_MISSING);
        assertNull(ServiceManagerFactory.createServiceManager(app));
    }
}
