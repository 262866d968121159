/*
 * Lets a notification fragment report to its host: that it has finished, whether the action bar
 * should be shown or can be hidden, how an action ended (succeeded, canceled, or failed with an
 * error string), and when progress starts and ends.
 */
package re.notifica.ui;

import re.notifica.model.NotificareNotification;

public interface NotificationActivityCallback {

    void onNotificationFragmentFinished();

    void onNotificationFragmentShouldShowActionBar(NotificareNotification notification);

    void onNotificationFragmentCanHideActionBar(NotificareNotification notification);

    void onNotificationFragmentActionSucceeded(NotificareNotification notification);

    void onNotificationFragmentActionCanceled(NotificareNotification notification);

    void onNotificationFragmentActionFailed(NotificareNotification notification, String error);

    void onNotificationFragmentStartProgress(NotificareNotification notification);

    void onNotificationFragmentEndProgress(NotificareNotification notification);

}
