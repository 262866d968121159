/*
 * Base for the fragments that show one notification type. onCreate takes the parent fragment as
 * the callback and reads the notification from the arguments, under the same key the container
 * writes. Subclasses must call super.onCreate before using either field, and must be added as
 * children of a fragment implementing NotificationFragmentCallback.
 */
package re.notifica.ui;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import re.notifica.model.NotificareNotification;

/**
 * Base class of the fragments that show a notification type.
 */
public class NotificationFragment extends Fragment {

    protected NotificationFragmentCallback callback;
    protected NotificareNotification notification;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            callback = (NotificationFragmentCallback) getParentFragment();
        } catch (ClassCastException ex) {
            throw new ClassCastException("parent fragment must implement NotificationFragmentCallback");
        }

        if (getArguments() != null) {
            notification = getArguments().getParcelable("re.notifica.intent.extra.Notification");
        }
    }
}
