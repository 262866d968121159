/*
 * Reacts to three system broadcasts by updating the shared Notificare instance: a connectivity
 * change can start it, a Bluetooth change reports the enabled state, and a notification block
 * change re-registers the device. The intent action decides which branch runs, and any other
 * action passes through without effect. The asynchronous calls only log their results.
 */
package re.notifica.receiver;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.util.Log;

/**
 * SystemEventReceiver
 * <p/>
 * This receiver handles connectivity, bluetooth and notification block state changes.
 */
public class SystemEventReceiver extends BroadcastReceiver {
    private static final String TAG = SystemEventReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without an action cannot be routed, so they are dropped before any string
        // comparison.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        // CONNECTIVITY CHANGE
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Log.i(TAG, "Received a connectivity change");

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm == null) {
                Log.w(TAG, "No ConnectivityManager available");
                return;
            }

            // Failures while reading the active network are caught and logged so the receiver
            // itself does not throw.
            try {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                if (activeNetwork == null) {
                    Log.w(TAG, "No NetworkInfo available");
                    return;
                }

                // do we have a network/data connection?
                boolean isConnected = activeNetwork.isConnected();

                // if we're not started already and have connectivity, start
                if (isConnected && Notificare.shared().getApplicationInfo() == null) {
                    Notificare.shared().start();
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "Error retrieving NetworkInfo: " + e.getMessage());
            }


            // BLUETOOTH CHANGE
        } else if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            Log.i(TAG, "Received a bluetooth state change");

            if (intent.hasExtra(BluetoothAdapter.EXTRA_STATE)) {
                // The default of 0 is never used because the presence of the extra was just
                // checked.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);

                // Transitional states such as turning on or turning off are skipped, so only
                // settled states are reported; for example STATE_ON sends true and STATE_OFF sends
                // false.
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                    Notificare.shared().updateBluetoothEnabled(
                            state == BluetoothAdapter.STATE_ON,
                            new NotificareCallback<Boolean>() {
                                @Override
                                public void onSuccess(Boolean result) {
                                    Log.d(TAG, "Successfully updated bluetooth enabled");
                                }

                                @Override
                                public void onError(NotificareError error) {
                                    Log.e(TAG, "Error updating bluetooth enabled", error);
                                }
                            });
                }
            }
            //  API 28 Broadcast ACTION_APP_BLOCK_STATE_CHANGED
        } else if (intent.getAction().equals(NotificationManager.ACTION_APP_BLOCK_STATE_CHANGED)) {
            Log.i(TAG, "Notification Block State for app change");

            // The device is registered again after the notification block state of the app
            // changes; the log messages treat this as updating the allowed UI.
            Notificare.shared().registerDevice(new NotificareCallback<String>() {

                @Override
                public void onSuccess(String result) {
                    Log.d(TAG, "Successfully updated allowed UI");
                }

                @Override
                public void onError(NotificareError error) {
                    Log.e(TAG, "Error updating allowed UI", error);
                }
            });

        }
    }
}
