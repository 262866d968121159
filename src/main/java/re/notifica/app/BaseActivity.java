/*
 * Base activity that listens for SDK service errors only while resumed, shows the SDK's error
 * dialog for user-recoverable ones and hands the matching activity result back to the SDK.
 * Subclasses get helpers that pass notification-opened and dynamic link intents to the SDK.
 */
package re.notifica.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import re.notifica.Notificare;
import re.notifica.model.NotificareNotification;
import re.notifica.util.Log;

public class BaseActivity extends Activity implements Notificare.OnServiceErrorListener {

    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Acts only on the NotificationOpened action with a notification extra present, and passes the
     * whole intent on; the log line is written even when nothing matches.
     */
    protected void handleNotificationOpenedIntent(Intent intent) {

        Log.d(TAG, "activity started with openNotificationIntent");

        if (intent != null && intent.getAction() != null && intent.getAction().equals("re.notifica.intent.action.NotificationOpened")) {

            NotificareNotification notification = intent.getParcelableExtra("re.notifica.intent.extra.Notification");

            if (notification != null) {
                Notificare.shared().openNotification(this, intent);
            }

        }

    }

    protected boolean handleDynamicLinkIntent(Intent intent) {

        return Notificare.shared().handleDynamicLinkIntent(this, intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "activity created with intent action " + this.getIntent().getAction() + " and data " + this.getIntent().getDataString());

        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onResume() {
        Log.d(TAG, "activity started");
        super.onResume();

        // Adding the listener in onResume and removing it in onPause keeps one listener per
        // visible activity, so error dialogs appear only over a foreground activity.
        Notificare.shared().addServiceErrorListener(this);

    }

    @Override
    protected void onPause() {
        Log.d(TAG, "activity stopped");
        super.onPause();

        Notificare.shared().removeServiceErrorListener(this);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results carrying the service error request code go to the SDK's resolution handler. All
        // other codes go to the superclass.
        if (requestCode == Notificare.SERVICE_ERROR_REQUEST_CODE) {
            Notificare.shared().handleServiceErrorResolution(requestCode, resultCode, data);

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onServiceError(int errorCode, int requestCode) {

        // Errors the user cannot resolve are ignored here; the request code is passed to the
        // dialog unchanged.
        if (Notificare.shared().isUserRecoverableError(errorCode)) {
            Dialog dialog = Notificare.shared().getErrorDialog(errorCode, this, requestCode);
            dialog.show();
        }

    }

}
