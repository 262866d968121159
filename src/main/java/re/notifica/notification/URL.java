/*
 * Loads the first URL content entry of a notification into a WebView with JavaScript and DOM
 * storage turned on and the cache wiped. It then hands navigation to a NotificationWebViewClient
 * that shares the fragment's callback and notification.
 */
package re.notifica.notification;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.List;

import re.notifica.R;
import re.notifica.model.NotificareContent;
import re.notifica.ui.NotificationFragment;
import re.notifica.ui.NotificationWebViewClient;

public class URL extends NotificationFragment {

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public URL() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notificare_webview_fragment, container, false);

        WebView web = view.findViewById(R.id.web_view);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // Passing true also removes cached disk files, so pages are fetched fresh.
        web.clearCache(true);
        List<NotificareContent> content = notification.getContent("re.notifica.content.URL");
        // Only the first URL entry is used, and with none the WebView stays blank. The entry's
        // data is cast to a String.
        if (content.size() > 0) {
            NotificareContent url = content.get(0);
            if (url != null) {
                web.loadUrl((String) url.getData());
            }
        }

        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new NotificationWebViewClient(callback, notification));

        return view;
    }
}
