/*
 * Base for SDK tests under Robolectric. Before each test it clears the database singleton and
 * starts a PushApiServer with a test application. It also replaces the static
 * GoogleApiAvailability and FirebaseMessaging getters with Mockito mocks that report Play services
 * as available and return the token "token-1". Tests call launch, which points the SDK at the
 * server through properties and waits for registration, then use waitFor to let the main looper
 * and background requests make progress. The static mocks must be closed after each test, as
 * tearDownSdk does, or the next mockStatic of the same class fails.
 */
package re.notifica;

import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import re.notifica.database.NotificareDatabase;
import re.notifica.stub.PushApiServer;

/**
 * Runs the SDK in Robolectric against the push API stand-in. Play services (availability, FCM
 * token) is stood in for with Mockito; the FCM token is "token-1".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    /**
     * Tests read recorded requests and device records from here, through requests() and
     * device(token).
     */
    protected PushApiServer server;
    protected Application app;
    protected GoogleApiAvailability googleApiAvailability;
    protected FirebaseMessaging firebaseMessaging;
    private MockedStatic<GoogleApiAvailability> availabilityMock;
    private MockedStatic<FirebaseMessaging> messagingMock;

    @Before
    public void setUpSdk() throws Exception {
        // Cleared so each test gets a fresh database instance instead of the previous test's.
        ReflectionHelpers.setStaticField(NotificareDatabase.class, "sInstance", null);
        // The SDK and the upload helper reach the server through baseUrl, not a fixed address.
        server = PushApiServer.start(0);
        // The application served to the SDK enables location services and sets a dynamic links
        // domain.
        server.putApplication(new JSONObject().put("name", "Test")
                .put("dynamicLinksDomain", "test.link")
                .put("services", new JSONObject().put("locationServices", true)));
        app = RuntimeEnvironment.getApplication();
        googleApiAvailability = mock(GoogleApiAvailability.class);
        when(googleApiAvailability.isGooglePlayServicesAvailable(any())).thenReturn(ConnectionResult.SUCCESS);
        availabilityMock = mockStatic(GoogleApiAvailability.class);
        // While the static mock is open, getInstance returns the mock, so the SDK sees Play
        // services as available.
        availabilityMock.when(GoogleApiAvailability::getInstance).thenReturn(googleApiAvailability);
        firebaseMessaging = mock(FirebaseMessaging.class);
        // Tasks.forResult gives an already completed task, so the SDK receives "token-1" without
        // waiting.
        when(firebaseMessaging.getToken()).thenReturn(Tasks.forResult("token-1"));
        messagingMock = mockStatic(FirebaseMessaging.class);
        messagingMock.when(FirebaseMessaging::getInstance).thenReturn(firebaseMessaging);
    }

    @After
    public void tearDownSdk() {
        availabilityMock.close();
        messagingMock.close();
        server.stop();
    }

    protected Properties properties() {
        Properties properties = new Properties();
        // Points the SDK at the local server; production is false, matching the development key
        // and secret given below.
        properties.setProperty("apiBaseUrl", server.baseUrl());
        properties.setProperty("webPassBaseUrl", "http://127.0.0.1/pass");
        properties.setProperty("production", "false");
        properties.setProperty("developmentApplicationKey", "key");
        properties.setProperty("developmentApplicationSecret", "secret");
        return properties;
    }

    /**
     * Launches the SDK and waits until the device is registered on the stand-in.
     */
    protected void launch() {
        Notificare.shared().launch(app, properties());
        // Waits only for the first registration; the onReady one may still be pending, which is
        // why tests also wait for two POST /device requests.
        waitFor(() -> server.device("token-1") != null);
    }

    public static Location location(double latitude, double longitude) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    protected static byte[] image(String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 4 by 3 RGB image, encoded in the given ImageIO format, such as "png".
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    /** Stores a PNG in the stand-in's upload store; returns its URL there. */
    protected String upload() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/upload/reply").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "image/png");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(image("png"));
        }
        // The JSON reply names the stored file; reading the input stream also completes the
        // request.
        return server.baseUrl() + "/upload/" + new JSONObject(new String(connection.getInputStream().readAllBytes())).getString("filename");
    }

    protected Intent nextStartedActivity() {
        // peek leaves the intent queued, so getNextStartedActivity can still take it; waiting
        // first covers activities started asynchronously.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Runs the main looper until the condition holds (background requests answer meanwhile).
     */
    protected static void waitFor(BooleanSupplier condition) {
        // Ten-second limit. Each round idles the main looper, then sleeps 10 ms so background
        // threads can deliver responses.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag rather than dropping it.
                Thread.currentThread().interrupt();
            }
        }
        // A final idle runs tasks posted by the step that made the condition true, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
