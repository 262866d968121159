/*
 * Adds the SDK version and app version headers to every request it initializes, reading both from
 * the shared Notificare instance each time.
 */
package re.notifica.oauth2;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import re.notifica.Notificare;

/**
 * Sets up the token server's requests with the SDK's headers.
 */
public class OAuth2RequestInitializer implements HttpRequestInitializer {

    @Override
    public void initialize(HttpRequest request) {
        request.getHeaders().set("X-Notificare-SDK-Version", Notificare.shared().getSDKVersionName());
        request.getHeaders().set("X-Notificare-App-Version", Notificare.shared().getAppVersionName());
    }
}
