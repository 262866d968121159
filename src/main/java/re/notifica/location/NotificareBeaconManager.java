/*
 * Keeps a table of beacons per region and tracks which of them are in range, using a low-power BLE
 * scan filtered to iBeacon advertisements. startMonitoring fetches a region's beacons and starts
 * the scan. Each scan result marks matching beacons as seen and announces those that are newly in
 * range. A check on the main looper reposts itself and announces the exit of beacons that have
 * gone unseen too long. stopMonitoring drops a region; once no region has beacons left, it stops
 * the scan, the check and the ongoing notification. All shared state lives in mRegionBeacons and
 * mScanning.
 */
package re.notifica.location;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.R;
import re.notifica.model.NotificareBeacon;
import re.notifica.model.NotificareRegion;
import re.notifica.util.Log;

/**
 * Monitors the beacons of entered regions with the platform's BLE scanner. A sighting of an
 * iBeacon that matches a monitored beacon sends BeaconRegionEnter to the intent receiver; a beacon
 * not seen for BEACON_TIMEOUT, or whose region is no longer monitored, sends BeaconRegionExit.
 */
public class NotificareBeaconManager {

    private static final String TAG = NotificareBeaconManager.class.getSimpleName();

    /**
     * Milliseconds of elapsedRealtime, used both as the exit check's period and as how long a
     * beacon may go unseen; since the check only runs once per period, a beacon exits 30 to 60
     * seconds after its last sighting.
     */
    private static final long BEACON_TIMEOUT = 30000;
    private static final int APPLE_COMPANY_ID = 0x004C;
    private static final String CHANNEL_ID = "re.notifica.channel.BeaconScan";
    private static final int NOTIFICATION_ID = 0x4E42;

    private Context mContext;
    // per monitored region, its beacons and when each was last seen (0 while out of range)
    private Map<String, Map<NotificareBeacon, Long>> mRegionBeacons = new HashMap<>();
    /**
     * True only after startScan returned without a SecurityException; it keeps startScanning from
     * starting a second scan or posting a second exit check.
     */
    private boolean mScanning;
    /**
     * Bound to the main looper, so the exit check always runs on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handleScanResult(result);
        }
    };

    /**
     * Runs once per BEACON_TIMEOUT while scanning. Example: the scan starts at t=0 and a beacon
     * was last seen at t=20000; the check at 30000 finds 10000 ms, the check at 60000 finds 40000
     * > 30000, so it resets the beacon to 0 and sends its exit.
     */
    private Runnable mExitCheck = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.elapsedRealtime();
            for (Map<NotificareBeacon, Long> beacons : mRegionBeacons.values()) {
                for (Map.Entry<NotificareBeacon, Long> beacon : beacons.entrySet()) {
                    // A value of 0 means the beacon is already out of range, so each exit is sent
                    // once; the strict > keeps a beacon seen exactly 30000 ms ago in range.
                    if (beacon.getValue() != 0 && now - beacon.getValue() > BEACON_TIMEOUT) {
                        beacon.setValue(0L);
                        sendBeaconBroadcast(Notificare.INTENT_ACTION_BEACON_REGION_EXIT, beacon.getKey());
                    }
                }
            }
            // Reposts itself, so only removeCallbacks in stopScanning ends the cycle.
            mHandler.postDelayed(this, BEACON_TIMEOUT);
        }
    };

    public NotificareBeaconManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Fetches the region's beacons and scans for them. A region already monitored is left as it is.
     */
    public void startMonitoring(NotificareRegion region) {
        String regionId = region.getRegionId();
        // The empty map put below marks the region at once, so a second call made while the
        // request is pending also returns here.
        if (mRegionBeacons.containsKey(regionId)) {
            return;
        }
        mRegionBeacons.put(regionId, new HashMap<>());

        Notificare.shared().request("GET", "/beacon/forregion/" + regionId, null, new NotificareCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                Map<NotificareBeacon, Long> beacons = mRegionBeacons.get(regionId);
                JSONArray jsonArray = result.optJSONArray("beacons");
                // beacons is null when stopMonitoring removed the region before the reply arrived;
                // in that case nothing is added and no scan starts.
                if (beacons == null || jsonArray == null) {
                    return;
                }
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        // Each beacon starts at 0, meaning out of range. NotificareBeacon does not
                        // override equals or hashCode, so every parsed object is its own key, even
                        // when JSON entries repeat.
                        beacons.put(new NotificareBeacon(jsonArray.getJSONObject(i)), 0L);
                    } catch (JSONException e) {
                        // A malformed entry is skipped and the remaining beacons still load.
                        Log.w(TAG, "could not parse beacon of region " + regionId);
                    }
                }
                Log.d(TAG, "monitoring " + beacons.size() + " beacons of region " + regionId);
                // Called even when the region has no beacons; startScanning does nothing if a scan
                // is already running or Bluetooth is off.
                startScanning();
            }

            @Override
            public void onError(NotificareError error) {
                Log.e(TAG, "Error fetching beacons of region " + regionId, error);
                // Dropping the placeholder lets a later startMonitoring for this region retry the
                // request.
                mRegionBeacons.remove(regionId);
            }
        });
    }

    /**
     * Exits the region's beacons that are in range and stops the scan when nothing is left.
     */
    public void stopMonitoring(NotificareRegion region) {
        Map<NotificareBeacon, Long> beacons = mRegionBeacons.remove(region.getRegionId());
        for (Map.Entry<NotificareBeacon, Long> beacon : beacons != null ? beacons.entrySet() : Collections.<Map.Entry<NotificareBeacon, Long>>emptySet()) {
            // Only beacons currently in range get an exit broadcast; for a region that was never
            // monitored the loop runs over an empty set.
            if (beacon.getValue() != 0) {
                sendBeaconBroadcast(Notificare.INTENT_ACTION_BEACON_REGION_EXIT, beacon.getKey());
            }
        }

        // A region whose beacon request is still pending has an empty map, so it does not keep the
        // scan running.
        for (Map<NotificareBeacon, Long> monitored : mRegionBeacons.values()) {
            if (!monitored.isEmpty()) {
                return;
            }
        }
        stopScanning();
    }

    public void stopScanning() {
        if (mScanning) {
            Log.i(TAG, "Stopping beacon scan");
            BluetoothLeScanner scanner = getScanner();
            if (scanner != null) {
                scanner.stopScan(mScanCallback);
            }
            mScanning = false;
        }
        // These run even when no scan was active, so every call clears a pending exit check and
        // the notification.
        mHandler.removeCallbacks(mExitCheck);
        getNotificationManager().cancel(NOTIFICATION_ID);
    }

    private void startScanning() {
        // scanner is null both when a scan is already running and when Bluetooth is unavailable;
        // either case returns early.
        BluetoothLeScanner scanner = mScanning ? null : getScanner();
        if (scanner == null) {
            return;
        }

        Log.i(TAG, "Starting beacon scan");
        // Passes only Apple manufacturer data that starts with 0x02 0x15 (both bytes masked with
        // 0xFF), the same prefix handleScanResult checks again.
        List<ScanFilter> filters = Collections.singletonList(new ScanFilter.Builder()
                .setManufacturerData(APPLE_COMPANY_ID, new byte[]{0x02, 0x15}, new byte[]{(byte) 0xFF, (byte) 0xFF})
                .build());
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
        try {
            scanner.startScan(filters, settings, mScanCallback);
        } catch (SecurityException e) {
            Log.w(TAG, "no permission to scan for beacons", e);
            // On failure mScanning stays false and no exit check or notification is posted, so a
            // later startScanning, such as one from another region's fetch, tries again.
            return;
        }
        mScanning = true;
        mHandler.postDelayed(mExitCheck, BEACON_TIMEOUT);

        // the scan's notification, whose stop action reaches the intent receiver
        Intent stopIntent = new Intent(Notificare.INTENT_ACTION_BEACON_STOP_FOREGROUND_SCAN).setPackage(mContext.getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(mContext.getString(R.string.notificare_beacon_scan_title))
                .setOngoing(true)
                .addAction(0, mContext.getString(R.string.notificare_beacon_scan_stop),
                        PendingIntent.getBroadcast(mContext, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        getNotificationManager().notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * iBeacon advertisement: Apple's manufacturer data 0x02 0x15, UUID (16 bytes), major, minor, power.
     */
    private void handleScanResult(ScanResult result) {
        byte[] data = result.getScanRecord() != null ? result.getScanRecord().getManufacturerSpecificData(APPLE_COMPANY_ID) : null;
        // 22 bytes cover the prefix, the 16-byte UUID, major and minor; the power byte is never
        // read, so it need not be present.
        if (data == null || data.length < 22 || data[0] != 0x02 || data[1] != 0x15) {
            return;
        }

        // Reads the 20 bytes after the prefix in big-endian order, which is the ByteBuffer
        // default.
        ByteBuffer buffer = ByteBuffer.wrap(data, 2, 20);
        String proximityUUID = new UUID(buffer.getLong(), buffer.getLong()).toString();
        // The mask maps the signed short onto 0 to 65535; for example, bytes 0xFF 0xFE read as -2
        // and become 65534.
        int major = buffer.getShort() & 0xFFFF;
        int minor = buffer.getShort() & 0xFFFF;

        for (Map<NotificareBeacon, Long> beacons : mRegionBeacons.values()) {
            for (Map.Entry<NotificareBeacon, Long> entry : beacons.entrySet()) {
                NotificareBeacon beacon = entry.getKey();
                // A beacon with no proximity UUID matches any UUID, while one with a null major or
                // minor never matches, since Integer.equals(null) is false. Every matching entry
                // in every region is updated.
                if (Integer.valueOf(major).equals(beacon.getMajor()) && Integer.valueOf(minor).equals(beacon.getMinor())
                        && (beacon.getProximityUUID() == null || beacon.getProximityUUID().equalsIgnoreCase(proximityUUID))) {
                    // Enter is sent only when the value moves away from 0; repeated sightings just
                    // refresh the timestamp.
                    if (entry.getValue() == 0) {
                        sendBeaconBroadcast(Notificare.INTENT_ACTION_BEACON_REGION_ENTER, beacon);
                    }
                    entry.setValue(SystemClock.elapsedRealtime());
                }
            }
        }
    }

    private void sendBeaconBroadcast(String action, NotificareBeacon beacon) {
        Notificare.shared().sendIntentReceiverBroadcast(new Intent(action).putExtra(Notificare.INTENT_EXTRA_BEACON, beacon));
    }

    private BluetoothLeScanner getScanner() {
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        if (adapter == null || !adapter.isEnabled()) {
            Log.w(TAG, "bluetooth is not available");
            return null;
        }
        return adapter.getBluetoothLeScanner();
    }

    private NotificationManager getNotificationManager() {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O on, a notification needs a channel, so the low-importance channel is
        // created on first use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    mContext.getString(R.string.notificare_beacon_scan_channel), NotificationManager.IMPORTANCE_LOW));
        }
        return manager;
    }
}
