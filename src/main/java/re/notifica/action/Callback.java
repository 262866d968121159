/*
 * Handles a reply action on a notification. handleAction returns false when the reply was sent to
 * the API straight away; the callback then gets null or the API's error. It returns true when a
 * pending result was handed back for the reply screen to complete. For camera actions, that
 * pending result carries a fresh file URI where the photo is to be stored.
 */
package re.notifica.action;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificarePendingResult;
import re.notifica.ui.NotificationAction;

/**
 * Sends a reply to the notification. When the action asks for a message and/or a photo and no
 * reply text was given, the answer is a pending result that the reply screen completes.
 */
public class Callback extends NotificationAction {

    /**
     * When set, it is sent as the message and the reply screen is skipped, even for keyboard or
     * camera actions.
     */
    private CharSequence replyText;

    public Callback(final Context context, final NotificareNotification notification, final NotificareAction action) {
        super(context, notification, action);
    }

    public void setReplyText(final CharSequence replyText) {
        this.replyText = replyText;
    }

    @Override
    public Boolean handleAction(final NotificareCallback<NotificarePendingResult> callback) {

        if (replyText != null || (!getAction().getKeyboard() && !getAction().getCamera())) {

            HashMap<String, Object> data = new HashMap<>();
            if (replyText != null) {
                data.put("message", replyText.toString());
            }

            // The action's label identifies the reply; data stays empty when no text was given.
            Notificare.shared().createReply(getNotification().getNotificationId(), getAction().getLabel(), data, new NotificareCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    callback.onSuccess(null);
                }

                @Override
                public void onError(NotificareError error) {
                    callback.onError(error);
                }
            });

            // Returned before the API answers; the outcome arrives later through the callback.
            return false;
        }

        // 100: camera, 200: camera and keyboard, 300: keyboard
        Uri imageUri = null;
        int requestCode = 300;
        if (getAction().getCamera()) {
            requestCode = getAction().getKeyboard() ? 200 : 100;
            // The context given to the handler may be null, so the app's context is used, as the
            // reply screen does when it reads the photo back.
            File file = new File(Notificare.shared().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    "reply_" + System.currentTimeMillis() + ".jpg");
            imageUri = Uri.fromFile(file);
        }

        // Nothing is sent to the API on this path; only the pending result is delivered.
        callback.onSuccess(new NotificarePendingResult(requestCode, imageUri, getNotification(), getAction()));

        return true;
    }
}
