package re.notifica;

import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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

import java.util.Properties;
import java.util.function.BooleanSupplier;

import re.notifica.database.NotificareDatabase;
import re.notifica.stub.PushApiServer;

/**
 * Runs the SDK in Robolectric against the push API stand-in. Play services (availability, FCM
 * token) is stood in for with Mockito; the FCM token is "token-1".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    protected PushApiServer server;
    protected Application app;
    protected GoogleApiAvailability googleApiAvailability;
    protected FirebaseMessaging firebaseMessaging;
    private MockedStatic<GoogleApiAvailability> availabilityMock;
    private MockedStatic<FirebaseMessaging> messagingMock;

    @Before
    public void setUpSdk() throws Exception {
        ReflectionHelpers.setStaticField(NotificareDatabase.class, "sInstance", null);
        server = PushApiServer.start(0);
        server.putApplication(new JSONObject().put("name", "Test")
                .put("dynamicLinksDomain", "test.link")
                .put("services", new JSONObject().put("locationServices", true)));
        app = RuntimeEnvironment.getApplication();
        googleApiAvailability = mock(GoogleApiAvailability.class);
        when(googleApiAvailability.isGooglePlayServicesAvailable(any())).thenReturn(ConnectionResult.SUCCESS);
        availabilityMock = mockStatic(GoogleApiAvailability.class);
        availabilityMock.when(GoogleApiAvailability::getInstance).thenReturn(googleApiAvailability);
        firebaseMessaging = mock(FirebaseMessaging.class);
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
        waitFor(() -> server.device("token-1") != null);
    }

    /**
     * Runs the main looper until the condition holds (background requests answer meanwhile).
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
