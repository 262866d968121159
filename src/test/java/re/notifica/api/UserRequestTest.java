/*
 * Drives UserRequest against a local push API server. Each test seeds a user and client keys,
 * launches the SDK and writes an OAuth credential into the SDK's own credential data store. It
 * then executes one request and checks both the Response and the calls the server recorded. The
 * store is shared with the code under test: what login writes is what UserRequest reads, and what
 * a token refresh writes back is read here afterwards.
 */
package re.notifica.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.util.store.DataStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import re.notifica.Notificare;
import re.notifica.SdkTestCase;
import re.notifica.stub.PushApiServer;

public class UserRequestTest extends SdkTestCase {

    /**
     * The default StoredCredential store from the SDK's factory. It is cleared in setUp, so a
     * credential left by an earlier test cannot reach withoutCredentialFailsWithoutRequest.
     */
    private DataStore<StoredCredential> store;

    @Before
    public void setUp() throws Exception {
        server.setClient("key", "secret");
        server.putUser(new JSONObject().put("userID", "u1").put("userName", "Ann"));
        Notificare.shared().setApplicationKeys(null, null);
        launch();
        store = StoredCredential.getDefaultDataStore(Notificare.shared().getCredentialDataStoreFactory());
        // Clearing happens after launch(), so even a credential present at launch is gone before
        // each test starts.
        store.clear();
    }

    /**
     * Issues a token pair on the server for u1 and stores it under "Notificare", the key
     * refreshesAnExpiredTokenAndStoresIt reads back. A negative expiresInSeconds gives an expiry
     * already past: -10 puts expiresAt ten seconds before issue.
     */
    private PushApiServer.Token login(long expiresInSeconds) throws Exception {
        PushApiServer.Token token = server.issueToken("u1", expiresInSeconds);
        store.set("Notificare", new StoredCredential().setAccessToken(token.accessToken)
                .setRefreshToken(token.refreshToken).setExpirationTimeMilliseconds(token.expiresAt));
        return token;
    }

    /**
     * Builds a UserRequest for the method and the server-relative path and runs execute() on the
     * calling thread. The third argument is always true and the last always null in these tests.
     */
    private Response execute(String method, String path, Object body) throws Exception {
        return new UserRequest(new URL(server.baseUrl() + path), method, true, body, null).execute();
    }

    /**
     * Keeps the server's recorded calls whose path matches exactly, in recorded order, so get(0)
     * is the first call to that path.
     */
    private List<PushApiServer.Call> calls(String path) {
        return server.requests().stream().filter(c -> c.path.equals(path)).collect(Collectors.toList());
    }

    @Test
    public void sendsTheBearerTokenAndTheAppHeaders() throws Exception {
        PushApiServer.Token token = login(3600);
        Response response = execute("GET", "/user/me", null);

        assertNull(response.getError());
        assertEquals(200, response.getResponseCode());
        assertEquals("Ann", response.getResponseData().getJSONObject("user").getString("userName"));
        PushApiServer.Call call = calls("/user/me").get(0);
        assertEquals("Bearer " + token.accessToken, call.header("Authorization"));
        assertEquals(Notificare.shared().getCurrentFullLanguage(), call.header("Accept-Language"));
        assertEquals(Notificare.shared().getSDKVersionName(), call.header("X-Notificare-SDK-Version"));
        assertEquals(Notificare.shared().getAppVersionName(), call.header("X-Notificare-App-Version"));
    }

    @Test
    public void refreshesAnExpiredTokenAndStoresIt() throws Exception {
        // Ten seconds expired, so the request must go through /oauth/token first, and exactly one
        // refresh is expected.
        PushApiServer.Token old = login(-10);
        Response response = execute("GET", "/user/me", null);

        assertNull(response.getError());
        assertEquals(1, calls("/oauth/token").size());
        String stored = store.get("Notificare").getAccessToken();
        // The refreshed access token must differ from the old one, be written back to the store
        // and be the one sent on the user call.
        assertNotEquals(old.accessToken, stored);
        assertEquals("Bearer " + stored, calls("/user/me").get(0).header("Authorization"));
    }

    @Test
    public void sendsTheBodyAsJson() throws Exception {
        login(3600);
        Response response = execute("POST", "/event", Map.of("type", "custom.Event", "deviceID", "token-1"));

        assertNull(response.getError());
        assertTrue(calls("/event").get(0).header("Content-Type").startsWith("application/json"));
        assertEquals("custom.Event", server.events().get(server.events().size() - 1).getString("type"));
    }

    @Test
    public void withoutCredentialFailsWithoutRequest() throws Exception {
        // No login, so the store cleared in setUp holds no credential.
        Response response = execute("GET", "/user/me", null);

        assertEquals("User not logged in", response.getError().getMessage());
        assertEquals(401, response.getError().getCode());
        // The 401 error is produced before any network call, so the server records nothing on
        // /user/me.
        assertTrue(calls("/user/me").isEmpty());
    }

    @Test
    public void apiErrorGivesTheBodysMessage() throws Exception {
        login(3600);
        // The server answers this path with 404, and the error message is taken from the response
        // body, not from the status line.
        Response response = execute("GET", "/notification/none", null);

        assertEquals("notification not found", response.getError().getMessage());
        assertEquals(404, response.getError().getCode());
    }

    @Test
    public void retriesARetryableStatus() throws Exception {
        login(3600);
        // The first /user/me call answers 503. The request repeats it once and the second call
        // succeeds, which gives two recorded calls and a 200 response.
        server.failNext("/user/me", 503);
        Response response = execute("GET", "/user/me", null);

        assertNull(response.getError());
        assertEquals(200, response.getResponseCode());
        assertEquals(2, calls("/user/me").size());
    }
}
