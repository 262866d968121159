/*
 * Pushes the time zone offset and locale of the device to the shared Notificare instance whenever
 * the system reports that either has changed. The intent action picks which update runs, and any
 * other action is ignored. Both updates report back through callbacks that only log the outcome.
 */
package re.notifica.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Locale;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.util.Log;

/**
 * SystemIntentReceiver
 * <p/>
 * This receiver handles time zone and locale changes.
 */
public class SystemIntentReceiver extends BroadcastReceiver {
    private static final String TAG = SystemIntentReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents that lack an action are dropped so the equals checks below cannot fail on null.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        // TIMEZONE CHANGE
        if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
            Log.i(TAG, "Received a timezone change");

            Notificare.shared().updateTimeZoneOffset(
                    new NotificareCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            Log.d(TAG, "Successfully updated time zone");
                        }

                        @Override
                        public void onError(NotificareError error) {
                            Log.e(TAG, "Error updating time zone", error);
                        }
                    });

            // LOCALE CHANGE
        } else if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
            // The logged value is read from the default locale of the process as language plus
            // country, for example en-US for English in the United States.
            Log.i(TAG, "Received a locale change to " + Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());

            Notificare.shared().updateLocale(
                    new NotificareCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            Log.d(TAG, "Successfully updated locale");
                        }

                        @Override
                        public void onError(NotificareError error) {
                            Log.e(TAG, "Error updating locale", error);
                        }
                    });
        }
    }
}
