/*
 * Makes one HTTP call to the push API with HttpURLConnection. It retries on throttling, gateway
 * errors and passing network failures, waiting longer after each attempt. execute works
 * synchronously and returns a Response holding the status, parsed body and any error. run does the
 * same on a shared cached thread pool and posts the Response to the callback on the main thread.
 * Headers come from the shared SDK instance: Basic credentials, user agent, language and version
 * names.
 */
package re.notifica.api;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import re.notifica.Notificare;
import re.notifica.NotificareError;
import re.notifica.util.Log;

/**
 * A request to the push API, authenticated with the app's key and secret. The body is a JSON
 * object (sent as JSON) or raw bytes (sent with the given content type).
 */
public class Request {

    private static final String TAG = Request.class.getSimpleName();

    /**
     * A cached pool gives each run its own thread, reused when idle, so one slow request does not
     * hold up the others.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    protected URL url;
    protected String method;
    /**
     * When false, a successful body is neither read nor parsed; error bodies are always parsed to
     * find the message.
     */
    protected Boolean handleResponse;
    protected Object body;
    protected Callback responseHandler;
    protected String contentType = "application/json; charset=utf-8";
    /**
     * Counted on the object and never reset, so one Request instance serves one execute.
     */
    protected int attempt = 0;
    /**
     * Allows at most maxRetries + 1 attempts, so four with the default.
     */
    protected int maxRetries = 3;
    protected int connectTimeout = 15000;
    protected int readTimeout = 30000;
    /**
     * Base delay in milliseconds. The wait is retryDelay times attempt: 1 s, 2 s and 3 s after
     * attempts 1 to 3.
     */
    protected long retryDelay = 1000;

    public Request(URL url, String method, Boolean handleResponse, Object body, Callback responseHandler) {
        this.url = url;
        this.method = method;
        this.handleResponse = handleResponse;
        this.body = body;
        this.responseHandler = responseHandler;
    }

    public Request setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    /**
     * Executes in the background and hands the response to the handler on the main thread.
     */
    public void run() {
        // Built here so the response always goes to the main thread, whichever thread calls run.
        final Handler handler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            final Response response = execute();
            // With no handler the request still runs, and its result is dropped.
            if (responseHandler != null) {
                handler.post(() -> responseHandler.onResponse(response));
            }
        });
    }

    public Response execute() {
        // One Response is shared by all attempts, so a status from an earlier attempt remains if a
        // later attempt fails before getting one.
        Response response = new Response();
        // Only a retry decision sets loop, so any other outcome ends the while after this pass.
        boolean loop = true;

        while (loop && attempt <= maxRetries) {
            loop = false;
            attempt++;
            Log.d(TAG, "request " + method + " " + url + ": attempt " + attempt);

            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(connectTimeout);
                connection.setReadTimeout(readTimeout);
                connection.setRequestProperty("Authorization", buildAuthorizationHeader());
                connection.setRequestProperty("User-Agent", getUserAgent());
                connection.setRequestProperty("Accept-Language", Notificare.shared().getCurrentFullLanguage());
                connection.setRequestProperty("X-Notificare-SDK-Version", Notificare.shared().getSDKVersionName());
                connection.setRequestProperty("X-Notificare-App-Version", Notificare.shared().getAppVersionName());

                if (body != null) {
                    // Raw bytes are sent unchanged; anything else is sent as its toString in
                    // UTF-8, which for a JSONObject is its JSON text.
                    byte[] data = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", buildContentTypeHeader());
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(data);
                    }
                }

                response.setResponseCode(connection.getResponseCode());

                // A retryable status before the last attempt skips reading the body, and finally
                // still disconnects. On the last attempt the same status is handled as an ordinary
                // error.
                if (isRetryableResponse(response.getResponseCode()) && attempt <= maxRetries) {
                    Log.d(TAG, "Retrying request after " + response.getResponseCode());
                    loop = true;
                    waitForRetry();
                    continue;
                }

                boolean success = response.getResponseCode() < 400;
                InputStream inputStream = success ? connection.getInputStream() : connection.getErrorStream();

                // The stream may be null when the server sent no body, and then nothing is parsed.
                if (inputStream != null && (handleResponse || !success)) {
                    response.parseInputStream(inputStream);
                }

                if (!success) {
                    // The API's error field is preferred; a 404 without a JSON body gives Request
                    // failed with status 404.
                    String message = response.getResponseData() != null ? response.getResponseData().optString("error", null) : null;
                    response.setError(new NotificareError(message != null ? message : "Request failed with status " + response.getResponseCode(), response.getResponseCode()));
                }
            } catch (JSONException e) {
                // A body that is not valid JSON becomes an error with the status already read, and
                // is not retried.
                response.setError(new NotificareError("Invalid JSON response", response.getResponseCode()));
            } catch (IOException e) {
                // Timeouts, refused connections and socket errors are retried, as retryable
                // statuses are. Other IO errors, or any IO error on the last attempt, end with a
                // network error.
                if (isRecoverableException(e) && attempt <= maxRetries) {
                    loop = true;
                    waitForRetry();
                } else {
                    Log.d(TAG, "Network error", e);
                    response.setError(new NotificareError("Network error: " + e.getMessage()));
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        return response;
    }

    /**
     * Key and secret set on the SDK win; else the properties of the environment that
     * "production" names.
     */
    protected String buildAuthorizationHeader() {
        String key = Notificare.shared().getApplicationKey();
        String secret = Notificare.shared().getApplicationSecret();
        if (key == null || secret == null) {
            // Only the exact string true selects production, which reads productionApplicationKey
            // and productionApplicationSecret; any other value or no property means development.
            String environment = "true".equals(Notificare.shared().getProperties().getProperty("production")) ? "production" : "development";
            key = Notificare.shared().getProperties().getProperty(environment + "ApplicationKey");
            secret = Notificare.shared().getProperties().getProperty(environment + "ApplicationSecret");
        }
        String credentials = key + ":" + secret;
        // NO_WRAP keeps the encoded value on one line, as a header value needs.
        return "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    protected String buildContentTypeHeader() {
        return contentType;
    }

    protected String getUserAgent() {
        return "re.notifica/" + Notificare.shared().getSDKVersionName() + " (Android " + Build.VERSION.RELEASE + ")";
    }

    protected boolean isRetryableResponse(int statusCode) {
        // Only 429 and the 502–504 gateway statuses are retried; other statuses such as 500 come
        // back as errors at once.
        return statusCode == 429 || statusCode == 502 || statusCode == 503 || statusCode == 504;
    }

    protected boolean isRecoverableException(IOException e) {
        // InterruptedIOException covers socket timeouts.
        return e instanceof InterruptedIOException || e instanceof ConnectException || e instanceof SocketException;
    }

    protected void waitForRetry() {
        try {
            Thread.sleep(retryDelay * attempt);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread can still see it; the next attempt
            // then goes ahead without waiting.
            Thread.currentThread().interrupt();
        }
    }
}
