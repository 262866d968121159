package re.notifica.ui;

import android.content.Context;

import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificarePendingResult;

/**
 * Base class allowing to process a notification action.
 *
 */
public class NotificationAction {

    /**
     * The context, notification and action are set only in the constructor and have no setters.
     * Subclasses reach them through the getters.
     */
    private Context context;

    private NotificareNotification notification;

    private NotificareAction action;

    /**
     * Creates a new NotificationAction
     *
     * @param context         The context
     * @param notification    The notification.
     * @param action          The action to perform.
     */
    public NotificationAction(final Context context, final NotificareNotification notification, final NotificareAction action) {
        this.context = context;
        this.notification = notification;
        this.action = action;
    }

    /**
     * Gets the context.
     *
     * @return The context.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Gets the notification.
     *
     * @return The notification.
     */
    public NotificareNotification getNotification() {
        return notification;
    }

    /**
     * Gets the action.
     *
     * @return The action.
     */
    public NotificareAction getAction() {
        return action;
    }

    //region Public methods

    /**
     * Handles the action. Base implementation always fails.
     *
     * @param callback The callback for the result.
     * @return true if the handling is done immediately, false if not or an error occurred.
     */
    public Boolean handleAction(final NotificareCallback<NotificarePendingResult> callback) {

        // base implementation always fails
        callback.onError(new NotificareError("unimplemented action handler"));

        // Returning false means no immediate result; the callback has already been given the error
        // above.
        return false;
    }

    //endregion

}
