/*
 * Integration tests for device registration. Each test launches the SDK against the PushApiServer
 * and checks which device requests arrive and what they carry. Counting requests by method and
 * path shows that repeated events cause no extra calls. The tests rely on launch producing two
 * POST /device requests, and they wait for both before acting, so later counts start from a known
 * state.
 */
package re.notifica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Locale;
import java.util.TimeZone;

import re.notifica.push.fcm.PushService;
import re.notifica.receiver.SystemEventReceiver;
import re.notifica.receiver.SystemIntentReceiver;

public class NotificareTest extends SdkTestCase {

    private long count(String method, String path) {
        // Counts every recorded request with exactly this method and path, for example POST and
        // /device.
        return server.requests().stream().filter(c -> c.method.equals(method) && c.path.equals(path)).count();
    }

    @Test
    public void launchRegistersTheDeviceAndGetsReady() throws Exception {
        launch();

        assertEquals("Android", server.device("token-1").getString("platform"));
        assertEquals("GCM", server.device("token-1").getString("transport"));
        // DefaultIntentReceiver.onReady enables notifications, which registers the allowed UI
        waitFor(() -> Notificare.shared().isNotificationsEnabled() && count("POST", "/device") == 2);
        assertTrue(server.device("token-1").getBoolean("allowedUI"));
    }

    @Test
    public void newTokenRegistersOnceAndTheSameTokenNothing() throws Exception {
        launch();
        waitFor(() -> count("POST", "/device") == 2);
        // The service is created through Robolectric, so onNewToken runs on a real service
        // instance.
        PushService service = Robolectric.setupService(PushService.class);

        service.onNewToken("token-2");
        waitFor(() -> server.device("token-2") != null);
        assertEquals("token-2", Notificare.shared().getDeviceId());

        service.onNewToken("token-2");
        // A repeated token must not register again; the sleep and an idle pass give any stray
        // request time to arrive before counting. Three is the two launch posts plus one for
        // token-2.
        Thread.sleep(200);
        waitFor(() -> true);
        assertEquals(3, count("POST", "/device"));
    }

    @Test
    public void systemEventsUpdateTheDevice() throws Exception {
        launch();
        // onReady's registration sends the adapter's own state; it is let through first
        waitFor(() -> count("POST", "/device") == 2);
        SystemEventReceiver events = new SystemEventReceiver();
        SystemIntentReceiver intents = new SystemIntentReceiver();

        // A null intent must be ignored without throwing.
        events.onReceive(app, null);
        events.onReceive(app, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
        intents.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        events.onReceive(app, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Turning on, screen on and on together must produce exactly one PUT.
        waitFor(() -> count("PUT", "/device/token-1") == 1);
        assertTrue(server.device("token-1").getBoolean("bluetoothEnabled"));

        TimeZone zone = TimeZone.getDefault();
        // GMT+05:30 is 5.5 hours, the value expected in the device's timeZoneOffset.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        try {
            intents.onReceive(app, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            waitFor(() -> server.device("token-1").optDouble("timeZoneOffset") == 5.5);
        } finally {
            // Restoring the default keeps the change from leaking into later tests.
            TimeZone.setDefault(zone);
        }

        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("pt", "PT"));
        try {
            intents.onReceive(app, new Intent(Intent.ACTION_LOCALE_CHANGED));
            waitFor(() -> "pt".equals(server.device("token-1").optString("language")));
        } finally {
            Locale.setDefault(locale);
        }
        // The region comes from the same locale update as the language.
        assertEquals("PT", server.device("token-1").getString("region"));
        // One PUT each for bluetooth, time zone and locale.
        assertEquals(3, count("PUT", "/device/token-1"));

        events.onReceive(app, new Intent(NotificationManager.ACTION_APP_BLOCK_STATE_CHANGED));
        // A block-state change registers again with a POST rather than a PUT, which makes the
        // third POST.
        waitFor(() -> count("POST", "/device") == 3);
    }
}
