/*
 * Runs one authenticated JSON API call for a logged-in user and retries it when the inherited
 * Request policy allows. The constructor turns the body into Jackson JSON content. execute builds
 * an OAuth2 bearer Credential whose token refreshes authenticate with buildClientAuthentication
 * and are saved to the SDK's credential data store. Each attempt reloads the stored credential,
 * sends the request with SDK headers and fills a Response with the status code, the parsed body
 * and, for non-success codes, the server's error message. Failures are reported as errors on the
 * returned Response instead of being thrown.
 */
package re.notifica.api;

import android.net.TrafficStats;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.DataStoreCredentialRefreshListener;
import com.google.api.client.http.BasicAuthentication;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.json.JSONException;

import re.notifica.Notificare;
import re.notifica.NotificareError;
import re.notifica.oauth2.OAuth2RequestInitializer;
import re.notifica.util.Log;

public class UserRequest extends Request {

    private static final String TAG = "NotificareApiRequest";

    /**
     * Stays null when no body is given, so buildRequest sends no content; the body is not passed
     * to the superclass, so this field is its only carrier.
     */
    protected JsonHttpContent jsonContent;

    public UserRequest(URL url, String method, Boolean handleResponse, Object body, Callback responseHandler) {

        super(url, method, handleResponse, null, responseHandler);

        if (body != null) {
            this.jsonContent = new JsonHttpContent(new JacksonFactory(), body);
        }

    }

    /**
     * Picks the key pair for the token endpoint. Keys set on the SDK at runtime win when both are
     * non-null. Otherwise the production keys are used only when the production property is
     * exactly the string true, so a missing or differently cased value selects the development
     * pair.
     */
    protected HttpExecuteInterceptor buildClientAuthentication() {

        if (Notificare.shared().getApplicationKey() != null && Notificare.shared().getApplicationSecret() != null) {
            return new BasicAuthentication(Notificare.shared().getApplicationKey(), Notificare.shared().getApplicationSecret());
        }

        Properties properties = Notificare.shared().getProperties();

        if ("true".equals(properties.getProperty("production"))) {
            return new BasicAuthentication(properties.getProperty("productionApplicationKey"), properties.getProperty("productionApplicationSecret"));
        } else {
            return new BasicAuthentication(properties.getProperty("developmentApplicationKey"), properties.getProperty("developmentApplicationSecret"));
        }

    }

    @Override
    public Response execute() {

        // Tags socket traffic from this thread for Android's network usage accounting.
        TrafficStats.setThreadStatsTag(1);

        Response response = new Response();

        try {

            Credential credential = new Credential.Builder(BearerToken.authorizationHeaderAccessMethod())
                    .setJsonFactory(new JacksonFactory())
                    .setClientAuthentication(buildClientAuthentication())
                    .setTransport(new NetHttpTransport())
                    .setTokenServerUrl(new GenericUrl(Notificare.shared().getPushApiBaseUrl() + "/oauth/token"))
                    .addRefreshListener(new DataStoreCredentialRefreshListener("Notificare", Notificare.shared().getCredentialDataStoreFactory()))
                    .setRequestInitializer(new OAuth2RequestInitializer())
                    .build();

            // loop is cleared at the start of each pass and set again only by a retryable status
            // code or a recoverable IOException, so any other outcome ends after one attempt.
            boolean loop = true;

            // attempt is checked before it is incremented, so when attempt equals maxRetries one
            // more attempt still runs.
            while (loop && attempt <= maxRetries) {
                loop = false;

                try {
                    attempt++;

                    Log.d(TAG, "request " + method + " " + url.toString() + ": attempt " + attempt);

                    // The stored credential is reloaded on every attempt; without one, the call
                    // stops with a 401 error and no request is sent.
                    if (!Notificare.shared().loadCredential(credential)) {
                        response.setError(new NotificareError("User not logged in", 401));
                        return response;
                    }

                    // The credential acts as request initializer, so the bearer header is added
                    // when the request executes, not through the headers set below.
                    HttpRequest request = new NetHttpTransport()
                        .createRequestFactory(credential)
                        .buildRequest(method, new GenericUrl(url), this.jsonContent);

                    // Error statuses come back as normal responses instead of exceptions, so their
                    // body can still be parsed for the server's error message.
                    request.setThrowExceptionOnExecuteError(false);
                    request.setSuppressUserAgentSuffix(true);
                    request.setConnectTimeout(connectTimeout);
                    request.setReadTimeout(readTimeout);

                    HttpHeaders headers = new HttpHeaders();

                    headers.setContentType(buildContentTypeHeader());
                    headers.setUserAgent(getUserAgent());
                    headers.set("Accept-Language", Notificare.shared().getCurrentFullLanguage());
                    headers.set("X-Notificare-SDK-Version", Notificare.shared().getSDKVersionName());
                    headers.set("X-Notificare-App-Version", Notificare.shared().getAppVersionName());

                    request.setHeaders(headers);

                    HttpResponse httpResponse = request.execute();

                    try {

                        response.setResponseCode(httpResponse.getStatusCode());

                        // A retryable status skips body parsing, and the finally block still
                        // disconnects before continue starts the next pass. If retries run out
                        // here, the returned response holds only this status code.
                        if (isRetryableResponse(response.getResponseCode())) {
                            Log.d(TAG, "Retrying request after " + response.getResponseCode());
                            loop = true;
                            waitForRetry();
                            continue;
                        }

                        InputStream inputStream = httpResponse.getContent();

                        // With no body, the response keeps just its status code and no error, even
                        // for a failing status.
                        if (inputStream != null) {

                            response.parseInputStream(inputStream);

                            if (!httpResponse.isSuccessStatusCode()) {
                                // A failing status with a body becomes an error carrying the
                                // body's error field and the HTTP status code.
                                response.setError(new NotificareError(response.getResponseData().getString("error"), httpResponse.getStatusCode()));
                            }

                        }

                    } catch (JSONException e) {
                        // Raised by parsing or by reading the error field; the status code set
                        // above is kept alongside this error.
                        response.setError(new NotificareError("Invalid JSON response"));
                    } finally {
                        httpResponse.disconnect();
                    }

                } catch (IOException e) {

                    // Recoverable I/O failures wait and loop again; others end the loop with the
                    // exception message as the error.
                    if (isRecoverableException(e)) {
                        loop = true;
                        waitForRetry();
                    } else {
                        Log.d(TAG, "Network error", e);
                        response.setError(new NotificareError("Network error: " + e.getMessage()));
                    }

                } catch (RuntimeException e) {
                    response.setError(new NotificareError("Error doing network request: " + e.getMessage()));
                }
            }

            return response;
        } catch (IOException e) {
            // Reached when setting up the credential fails, for example when the refresh listener
            // cannot open its data store; no request is attempted.
            response.setError(new NotificareError("Error doing network request: " + e.getMessage()));
        }

        return response;
    }

}
