package re.notifica.support.v7.app;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import re.notifica.Notificare;
import re.notifica.util.Log;

/**
 * Convenience class that handles Notificare lifecycle bits of an activity.
 *
 */
public class ActionBarBaseActivity extends AppCompatActivity implements Notificare.OnServiceErrorListener {

    private static final String TAG = ActionBarBaseActivity.class.getSimpleName();

    //region ActionBarActivity

    /*
     * Opens the notification carried by a notification opened intent.
     * Override to handle notification opens yourself.
     *
     */
    protected void handleNotificationOpenedIntent(final Intent openNotificationIntent) {
        Log.d(TAG, "activity started with openNotificationIntent");

        // A null intent is ignored. So is one whose action is not NotificationOpened or that
        // carries no notification extra.
        if (openNotificationIntent == null

                // handle only intents that are pertinent to the notificare sdk
                || openNotificationIntent.getAction() == null
                || !openNotificationIntent.getAction().equals("re.notifica.intent.action.NotificationOpened")

                // only handle user notification opens
                || openNotificationIntent.getParcelableExtra("re.notifica.intent.extra.Notification") == null) {

            // ignore
            return;

        }

        Notificare.shared().openNotification(this, openNotificationIntent);
    }

    /*
     * Override to handle dynamic links yourself.
     *
     *  @returns true if handled by Notificare, false otherwise.
     */
    protected boolean handleDynamicLinkIntent(final Intent dynamicLinkIntent) {
        return Notificare.shared().handleDynamicLinkIntent(this, dynamicLinkIntent);
    }

    //endregion

    //region Activity

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.d(TAG, "activity created with intent action " + this.getIntent().getAction() + " and data " + this.getIntent().getDataString());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "activity started");

        // The listener is added here and removed in onPause, so only a resumed activity gets
        // service errors and shows their dialogs.
        super.onResume();

        // adding this listener allow the user to be prompted to resolve
        // play services errors.
        Notificare.shared().addServiceErrorListener(this);
    }

    @Override
    protected void onPause() {

        Log.d(TAG, "activity stopped");

        super.onPause();

        Notificare.shared().removeServiceErrorListener(this);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // The service error request code is the one checked in handleServiceErrorResolution. Other
        // request codes go to the default handling.
        if (requestCode == Notificare.SERVICE_ERROR_REQUEST_CODE) {
            Notificare.shared().handleServiceErrorResolution(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //endregion

    //region OnServiceErrorListener

    @Override
    public void onServiceError(final int errorCode, final int requestCode) {

        // Errors the user cannot resolve show no dialog and are otherwise dropped.
        if (Notificare.shared().isUserRecoverableError(errorCode)) {
            final Dialog dialog = Notificare.shared().getErrorDialog(errorCode, this, requestCode);
            dialog.show();
        }
    }

    //endregion
}
