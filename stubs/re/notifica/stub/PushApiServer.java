/*
 * A small working stand-in for the push API, for tests and local runs: a JDK HttpServer on 127.0.0.1
 * that keeps everything in memory. It serves the endpoints that the SDK calls, under one base URL
 * (baseUrl()): devices, events, triggers, replies, uploads, notifications, passes, regions, beacons,
 * links, /oauth/token and /user/me. It records every request so that tests can look at them.
 *
 * Alone: mvn -q test-compile exec:java -Dexec.mainClass=re.notifica.stub.PushApiServer -Dexec.classpathScope=test -Dexec.args=8080
 */
package re.notifica.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PushApiServer {

    /** One request as the server saw it. */
    public static final class Call {
        public final String method, path, query;
        public final Headers headers;
        public final byte[] body;

        Call(String method, String path, String query, Headers headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            return headers.getFirst(name);
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** An issued credential pair; expiresAt in milliseconds. */
    public static final class Token {
        public final String accessToken, refreshToken, userID;
        public final long expiresAt;

        Token(String userID, long expiresInSeconds) {
            this.accessToken = UUID.randomUUID().toString();
            this.refreshToken = UUID.randomUUID().toString();
            this.userID = userID;
            this.expiresAt = System.currentTimeMillis() + expiresInSeconds * 1000;
        }
    }

    /** Thrown by a handler to answer {"error": message} with a status. */
    private static final class ApiError extends Exception {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer server;
    private String clientKey, clientSecret;
    private JSONObject application = new JSONObject();
    private final Map<String, JSONObject> devices = new HashMap<>(), notifications = new HashMap<>(), passes = new HashMap<>(),
            regions = new LinkedHashMap<>(), beacons = new LinkedHashMap<>(), users = new HashMap<>();
    private final Map<String, String> links = new HashMap<>(), uploadTypes = new HashMap<>();
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final List<JSONObject> events = new ArrayList<>(), triggers = new ArrayList<>(), replies = new ArrayList<>();
    private final List<Call> requests = new ArrayList<>();
    private final List<Object[]> failures = new ArrayList<>();

    private PushApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static PushApiServer start(int port) throws IOException {
        return new PushApiServer(port);
    }

    public static void main(String[] args) throws IOException, JSONException {
        PushApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        // A user to try the password grant with (any non-empty client key and secret)
        server.putUser(new JSONObject().put("userID", "demo").put("password", "demo"));
        System.out.println(server.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // What tests put in

    /** Only this key/secret pair is then accepted at /oauth/token (by default any non-empty pair). */
    public synchronized void setClient(String key, String secret) {
        clientKey = key;
        clientSecret = secret;
    }

    public synchronized void putApplication(JSONObject application) {
        this.application = application;
    }

    public synchronized void putNotification(JSONObject notification) throws JSONException {
        notifications.put(notification.getString("_id"), notification);
    }

    public synchronized void putPass(JSONObject pass) throws JSONException {
        passes.put(pass.getString("serial"), pass);
    }

    public synchronized void putRegion(JSONObject region) throws JSONException {
        regions.put(region.getString("_id"), region);
    }

    public synchronized void putBeacon(JSONObject beacon) throws JSONException {
        beacons.put(beacon.getString("_id"), beacon);
    }

    public synchronized void putLink(String url, String target) {
        links.put(url, target);
    }

    /** A user {"userID", "password"?, ...}; the password is never served. */
    public synchronized void putUser(JSONObject user) throws JSONException {
        users.put(user.getString("userID"), user);
    }

    /** Issues a token pair for a user, as a login would; a negative expiry gives an expired one. */
    public synchronized Token issueToken(String userID, long expiresInSeconds) {
        Token token = new Token(userID, expiresInSeconds);
        tokens.put(token.accessToken, token);
        return token;
    }

    /** The next request whose path starts with pathPrefix gets this status and {"error": ...}. */
    public synchronized void failNext(String pathPrefix, int status) {
        failures.add(new Object[]{pathPrefix, status});
    }

    // What tests read

    public synchronized JSONObject device(String id) {
        return devices.get(id);
    }

    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    public synchronized List<JSONObject> triggers() {
        return new ArrayList<>(triggers);
    }

    public synchronized List<JSONObject> replies() {
        return new ArrayList<>(replies);
    }

    public synchronized Map<String, byte[]> uploads() {
        return new LinkedHashMap<>(uploads);
    }

    public synchronized List<Call> requests() {
        return new ArrayList<>(requests);
    }

    // Serving

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            Headers headers = new Headers();
            headers.putAll(exchange.getRequestHeaders());
            Call call = new Call(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), headers, exchange.getRequestBody().readAllBytes());
            synchronized (this) {
                requests.add(call);
                for (Object[] failure : failures) {
                    if (call.path.startsWith((String) failure[0])) {
                        failures.remove(failure);
                        throw new ApiError((Integer) failure[1], "forced error " + failure[1]);
                    }
                }
                if (call.method.equals("GET") && call.path.startsWith("/upload/") && uploads.containsKey(call.path.substring(8))) {
                    out = uploads.get(call.path.substring(8));
                    type = uploadTypes.get(call.path.substring(8));
                } else {
                    out = route(call).toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (ApiError e) {
            status = e.status;
            out = error(e.getMessage());
        } catch (JSONException | RuntimeException e) {
            status = 400;
            out = error(String.valueOf(e.getMessage()));
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static byte[] error(String message) {
        try {
            return new JSONObject().put("error", message).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject route(Call call) throws JSONException, ApiError {
        JSONObject ok = new JSONObject();
        String id;
        if (at(call, "GET", "/application/info") != null) {
            return ok.put("application", application);
        } else if (at(call, "POST", "/device") != null) {
            // Upsert: a record under oldDeviceID moves to the new deviceID
            JSONObject body = json(call);
            String deviceId = body.getString("deviceID");
            JSONObject old = devices.remove(body.optString("oldDeviceID", deviceId));
            devices.put(deviceId, merge(devices.containsKey(deviceId) ? devices.get(deviceId) : old != null ? old : new JSONObject(), body));
            return ok;
        } else if ((id = at(call, "GET", "/device/")) != null) {
            return ok.put("device", found(devices, id, "device"));
        } else if ((id = at(call, "PUT", "/device/")) != null) {
            merge(found(devices, id, "device"), json(call));
            return ok;
        } else if (at(call, "POST", "/event") != null) {
            events.add(json(call));
            return ok;
        } else if ((id = at(call, "GET", "/notification/")) != null) {
            return ok.put("notification", found(notifications, id, "notification"));
        } else if ((id = at(call, "POST", "/trigger/")) != null) {
            triggers.add(json(call).put("trigger", id));
            return ok;
        } else if ((id = at(call, "POST", "/reply/")) != null) {
            replies.add(json(call).put("notification", id));
            return ok;
        } else if (at(call, "POST", "/upload/reply") != null) {
            String name = UUID.randomUUID().toString();
            uploads.put(name, call.body);
            uploadTypes.put(name, call.header("Content-Type"));
            return ok.put("filename", name);
        } else if ((id = at(call, "GET", "/region/bylocation/")) != null) {
            String[] latLng = id.split("/");
            return ok.put("regions", nearestRegions(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]), query(call.query).get("limit")));
        } else if ((id = at(call, "GET", "/beacon/forregion/")) != null) {
            JSONArray list = new JSONArray();
            for (JSONObject beacon : beacons.values()) {
                if (id.equals(beacon.optString("region"))) {
                    list.put(beacon);
                }
            }
            return ok.put("beacons", list);
        } else if ((id = at(call, "GET", "/pass/forserial/")) != null) {
            return ok.put("pass", found(passes, id, "pass"));
        } else if (at(call, "GET", "/link") != null) {
            String target = links.get(query(call.query).get("url"));
            if (target == null) {
                throw new ApiError(404, "link not found");
            }
            return ok.put("link", new JSONObject().put("target", target));
        } else if (at(call, "POST", "/oauth/token") != null) {
            return token(call);
        } else if (at(call, "GET", "/user/me") != null) {
            String auth = call.header("Authorization");
            Token token = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
            // An unknown or expired token gets 401 with only a JSON body; a server following the
            // OAuth bearer-token rules would also send a WWW-Authenticate header, which this stub
            // never sets.
            if (token == null || token.expiresAt < System.currentTimeMillis()) {
                throw new ApiError(401, "invalid or expired access token");
            }
            JSONObject user = new JSONObject(found(users, token.userID, "user").toString());
            user.remove("password");
            return ok.put("user", user);
        }
        throw new ApiError(404, call.method + " " + call.path + " not found");
    }

    /** The rest of the path after prefix ("" for an exact path, non-empty after a prefix ending in "/"), or null. */
    private static String at(Call call, String method, String prefix) {
        if (!call.method.equals(method) || !call.path.startsWith(prefix)) {
            return null;
        }
        String rest = call.path.substring(prefix.length());
        return rest.isEmpty() != prefix.endsWith("/") ? rest : null;
    }

    private JSONObject token(Call call) throws JSONException, ApiError {
        String auth = call.header("Authorization");
        String[] client = auth != null && auth.startsWith("Basic ")
                ? new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2) : new String[0];
        // Any non-empty key and secret are accepted here until setClient fixes one pair, whereas
        // an OAuth token endpoint checks the client against the clients it has registered.
        if (client.length != 2 || client[0].isEmpty() || client[1].isEmpty()
                || (clientKey != null && !(clientKey.equals(client[0]) && clientSecret.equals(client[1])))) {
            throw new ApiError(401, "invalid_client");
        }
        Map<String, String> form = query(call.text());
        String userId = null;
        if ("refresh_token".equals(form.get("grant_type"))) {
            for (Iterator<Token> it = tokens.values().iterator(); it.hasNext(); ) {
                Token old = it.next();
                if (old.refreshToken.equals(form.get("refresh_token"))) {
                    userId = old.userID;
                    it.remove();
                    break;
                }
            }
        } else if ("password".equals(form.get("grant_type"))) {
            JSONObject user = users.get(form.get("username"));
            if (user != null && user.optString("password").equals(form.get("password"))) {
                userId = form.get("username");
            }
        } else {
            throw new ApiError(400, "unsupported_grant_type");
        }
        if (userId == null) {
            throw new ApiError(400, "invalid_grant");
        }
        Token token = issueToken(userId, 3600);
        return new JSONObject().put("access_token", token.accessToken).put("token_type", "Bearer")
                .put("expires_in", 3600).put("refresh_token", token.refreshToken);
    }

    /** Regions nearest first, by distance to their centre; "distance" stays the region's radius. */
    private JSONArray nearestRegions(double lat, double lng, String limit) throws JSONException {
        List<JSONObject> list = new ArrayList<>(regions.values());
        list.sort((a, b) -> Double.compare(centreDistance(a, lat, lng), centreDistance(b, lat, lng)));
        JSONArray result = new JSONArray();
        for (int i = 0; i < list.size() && (limit == null || i < Integer.parseInt(limit)); i++) {
            result.put(list.get(i));
        }
        return result;
    }

    private static double centreDistance(JSONObject region, double lat, double lng) {
        JSONArray coordinates = region.optJSONObject("geometry").optJSONArray("coordinates");
        return distance(lat, lng, coordinates.optDouble(1), coordinates.optDouble(0));
    }

    /** Haversine distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static JSONObject found(Map<String, JSONObject> map, String id, String what) throws ApiError {
        JSONObject value = map.get(id);
        if (value == null) {
            throw new ApiError(404, what + " not found");
        }
        return value;
    }

    /** Copies the fields of changes into target; a JSON null removes the field. */
    private static JSONObject merge(JSONObject target, JSONObject changes) throws JSONException {
        for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (changes.isNull(key)) {
                target.remove(key);
            } else {
                target.put(key, changes.get(key));
            }
        }
        return target;
    }

    private static JSONObject json(Call call) throws JSONException {
        return call.body.length == 0 ? new JSONObject() : new JSONObject(call.text());
    }

    private static Map<String, String> query(String query) {
        Map<String, String> values = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }
}
