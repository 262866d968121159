/*
 * Shows a pass as a web page. The URL is built from the web pass base URL plus the pass's
 * application and barcode, and loaded in a WebView created in code and placed in the layout's
 * wrapper. A spinner shows until the page finishes; one second later, a script hides the page's
 * title and button elements, and the WebView takes the spinner's place. The parent fragment must
 * implement PassbookCallback, and a missing pass is reported to it as an error.
 */
package re.notifica.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import java.security.InvalidParameterException;

import re.notifica.Notificare;
import re.notifica.R;
import re.notifica.passbook.Passbook;
import re.notifica.passbook.PassbookCallback;

public class PassbookViewerWebFragment extends Fragment {

    /**
     * Set by newInstance rather than by arguments; a fragment rebuilt with the no-arg constructor
     * gets it back only from saved state.
     */
    private Passbook pass;
    /**
     * Kept across view recreations of the same instance, so the existing WebView is reused instead
     * of built again.
     */
    private WebView webView;
    private ProgressBar spinner;

    public static PassbookViewerWebFragment newInstance(Passbook passbook) {
        PassbookViewerWebFragment fragment = new PassbookViewerWebFragment();
        fragment.pass = passbook;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A saved pass overrides the one given to newInstance.
        if (savedInstanceState != null) {
            Passbook passbook = savedInstanceState.getParcelable("re.notifica.intent.extra.Passbook");
            if (passbook != null) {
                pass = passbook;
            }
        }

        final View view = inflater.inflate(R.layout.notificare_passbook_viewer_web_fragment, container, false);

        PassbookCallback listener;
        try {
            // The parent receives the error callback, so it must implement PassbookCallback.
            listener = (PassbookCallback) getParentFragment();
        } catch (ClassCastException ex) {
            throw new ClassCastException(getParentFragment().toString() + " must implement PassbookCallback");
        }

        if (pass == null) {
            listener.onError(new InvalidParameterException("Notificare.INTENT_EXTRA_PASSBOOK value can not be null."));
        } else {
            spinner = view.findViewById(R.id.progressBar);
            spinner.setVisibility(View.VISIBLE);

            // A reused WebView is hidden again, so only the spinner shows until the reloaded page
            // finishes.
            if (webView == null) {
                initWebView();
            } else {
                webView.setVisibility(View.GONE);
            }

            ViewGroup wrapper = view.findViewById(R.id.webView);
            // handle standard removal from an existent parent
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) parent.removeView(webView);
            wrapper.addView(webView);

            // For application A and barcode B, the URL is the base URL followed by /#/A/B.
            final String url = Notificare.shared().getWebPassBaseUrl()
                    .concat("/#/")
                    .concat(pass.getApplication())
                    .concat("/")
                    .concat(pass.getBarcode());
            webView.loadUrl(url);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("re.notifica.intent.extra.Passbook", pass);
        super.onSaveInstanceState(outState);
    }

    public void initWebView() {
        webView = new WebView(getActivity());
        webView.setVisibility(View.GONE);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // after a short delay, hide the page's title and buttons and show the web view
                new Handler().postDelayed(() -> {
                    // The script calls the page's own $ function, which works only because
                    // JavaScript is enabled in initWebView.
                    webView.loadUrl("javascript:(function() {$('.title, .button').hide();})()");
                    webView.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.GONE);
                }, 1000);
            }
        });

        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // JavaScript is needed for the injected script and the page; DOM storage is enabled for
        // the page's own use.
        webSettings.setDomStorageEnabled(true);
    }
}
