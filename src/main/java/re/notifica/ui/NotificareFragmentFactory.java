/*
 * Builds NotificationContainerFragment instances whose arguments carry a notification, plus an
 * optional action and inbox item id, under the same extra keys an opened-notification intent uses.
 * Every overload returns a new fragment with fresh arguments; only the intent overload can return
 * null.
 */
package re.notifica.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareInboxItem;
import re.notifica.model.NotificareNotification;

public class NotificareFragmentFactory {

    public static Fragment createFragment(final Intent intent) {

        // Any of these three extras may be absent, in which case the lookup gives null.
        NotificareNotification notification = intent.getParcelableExtra("re.notifica.intent.extra.Notification");

        String inboxItemId = intent.getStringExtra("re.notifica.intent.extra.InboxItemId");

        NotificareAction action = intent.getParcelableExtra("re.notifica.intent.extra.Action");

        // Without a notification extra nothing is built and null is returned, even if an action or
        // inbox item id is present.
        if (notification != null) {

            NotificationContainerFragment fragment = new NotificationContainerFragment();

            Bundle arguments = new Bundle();

            arguments.putParcelable("re.notifica.intent.extra.Notification", notification);

            // The inbox item id and the action are each added only when present, so the fragment
            // sees the key missing rather than mapped to null.
            if (inboxItemId != null) {
                arguments.putString("re.notifica.intent.extra.InboxItemId", inboxItemId);
            }

            if (action != null) {
                arguments.putParcelable("re.notifica.intent.extra.Action", action);
            }

            fragment.setArguments(arguments);

            return fragment;

        } else {

            return null;

        }

    }

    public static Fragment createFragment(final NotificareNotification notification) {

        return createFragment(notification, null);

    }

    /**
     * The notification is stored without a null check, unlike the intent overload.
     */
    public static Fragment createFragment(final NotificareNotification notification, final NotificareAction action) {

        NotificationContainerFragment fragment = new NotificationContainerFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable("re.notifica.intent.extra.Notification", notification);

        if (action != null) {
            arguments.putParcelable("re.notifica.intent.extra.Action", action);
        }

        fragment.setArguments(arguments);

        return fragment;

    }

    public static Fragment createFragment(final NotificareInboxItem inboxItem) {

        NotificationContainerFragment fragment = new NotificationContainerFragment();

        Bundle arguments = new Bundle();
        // Takes both the notification and its item id from the inbox item, so the fragment always
        // gets an inbox id here.
        arguments.putParcelable("re.notifica.intent.extra.Notification", inboxItem.getNotification());
        arguments.putString("re.notifica.intent.extra.InboxItemId", inboxItem.getItemId());

        fragment.setArguments(arguments);

        return fragment;

    }

}
