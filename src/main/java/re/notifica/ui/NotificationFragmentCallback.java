/*
 * Implemented by NotificationContainerFragment, which forwards each event to the activity with its
 * notification attached. The exception is the start-activity event, which the container handles
 * itself. Start and end progress are expected in pairs, as NotificationWebViewClient sends them.
 */
package re.notifica.ui;

import android.content.Intent;

/**
 * Callbacks from a notification fragment to its parent, the container fragment, which knows the
 * notification and passes them on to the activity.
 */
public interface NotificationFragmentCallback {

    void onNotificationFragmentFinished();

    void onNotificationFragmentStartActivity(Intent intent);

    void onNotificationFragmentShouldShowActionBar();

    void onNotificationFragmentStartProgress();

    void onNotificationFragmentEndProgress();

    void onNotificationFragmentActionSucceeded();

    void onNotificationFragmentActionFailed(String message);

}
