/*
 * Attached to a notification fragment's WebView, it turns each page load into a start and end
 * progress pair on the fragment callback, so the activity's progress view follows loading. Links
 * with an http or https scheme stay in the WebView. Every other scheme is passed to the system
 * through the callback as an ACTION_VIEW intent. The notification is kept only to name it in the
 * log.
 */
package re.notifica.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import re.notifica.model.NotificareNotification;
import re.notifica.util.Log;

/**
 * Reports page loads as progress and hands links that are not web pages to other apps.
 */
public class NotificationWebViewClient extends WebViewClient {

    private static final String TAG = NotificationWebViewClient.class.getSimpleName();

    private NotificationFragmentCallback callback;
    private NotificareNotification notification;

    public NotificationWebViewClient(NotificationFragmentCallback callback, NotificareNotification notification) {
        this.callback = callback;
        this.notification = notification;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        callback.onNotificationFragmentStartProgress();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        callback.onNotificationFragmentEndProgress();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            // false lets the WebView load the web link itself.
            return false;
        }
        try {
            callback.onNotificationFragmentStartActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no app opens " + url + " of notification " + notification.getNotificationId());
        }
        // true is returned even when no app could open the link, so the WebView never tries to
        // load a non-web scheme itself.
        return true;
    }
}
